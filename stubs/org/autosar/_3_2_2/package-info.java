// Stand-in for the JAXB classes of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
/**
 * AUTOSAR 3.2.2 elements, all in the schema's namespace.
 */
@XmlSchema(namespace = "http://autosar.org/3.2.2", elementFormDefault = XmlNsForm.QUALIFIED)
package org.autosar._3_2_2;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
