// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * COMMUNICATION-DIRECTION-TYPE of a port: IN receives, OUT sends.
 */
@XmlType(name = "COMMUNICATION-DIRECTION-TYPE")
@XmlEnum
public enum COMMUNICATIONDIRECTIONTYPE {

	IN,
	OUT
}
