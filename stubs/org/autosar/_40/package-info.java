// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
/**
 * AUTOSAR 4.0 elements, all in the schema's namespace.
 */
@XmlSchema(namespace = "http://autosar.org/schema/r4.0", elementFormDefault = XmlNsForm.QUALIFIED)
package org.autosar._40;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
