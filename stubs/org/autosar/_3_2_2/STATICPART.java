// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * STATIC-PART of a multiplexed I-PDU: the I-PDU sent with every selector code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class STATICPART {

	@XmlElement(name = "I-PDU-REF")
	protected STATICPART.IPDUREF ipduref;

	public STATICPART.IPDUREF getIPDUREF() {
		return ipduref;
	}

	/**
	 * Reference to an element by its AUTOSAR path.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class IPDUREF extends REF {
	}
}
