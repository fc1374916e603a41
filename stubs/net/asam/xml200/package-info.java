// Stand-in for the JAXB classes of the published ASAM FIBEX 2.0 schema (only what the bus-mapping parsers use).
/**
 * FIBEX 2.0 elements: the fx namespace is the default of this package, the ho elements name
 * their namespace themselves.
 */
@XmlSchema(namespace = "http://www.asam.net/xml/fbx", elementFormDefault = XmlNsForm.QUALIFIED)
package net.asam.xml200;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
