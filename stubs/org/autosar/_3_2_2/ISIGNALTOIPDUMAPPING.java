// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * I-SIGNAL-TO-I-PDU-MAPPING: a signal placed at a start bit of a PDU.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class ISIGNALTOIPDUMAPPING extends IDENTIFIABLE {

	@XmlElement(name = "START-POSITION")
	protected BigInteger startposition;

	public BigInteger getSTARTPOSITION() {
		return startposition;
	}
}
