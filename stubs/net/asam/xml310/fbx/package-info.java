// Stand-in for the JAXB classes of the published ASAM FIBEX 3.1 schema (only what the bus-mapping parsers use).
/**
 * FIBEX 3.1 fx elements.
 */
@XmlSchema(namespace = "http://www.asam.net/xml/fbx", elementFormDefault = XmlNsForm.QUALIFIED)
package net.asam.xml310.fbx;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
