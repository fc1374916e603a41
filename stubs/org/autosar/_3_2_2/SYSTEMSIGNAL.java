// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * SYSTEM-SIGNAL: the signal as seen by the system, named by its SHORT-NAME.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class SYSTEMSIGNAL extends IDENTIFIABLE {
}
