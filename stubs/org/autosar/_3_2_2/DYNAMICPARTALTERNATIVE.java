// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DYNAMIC-PART-ALTERNATIVE: the I-PDU sent with one selector field code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class DYNAMICPARTALTERNATIVE {

	@XmlElement(name = "I-PDU-REF")
	protected DYNAMICPARTALTERNATIVE.IPDUREF ipduref;

	@XmlElement(name = "SELECTOR-FIELD-CODE")
	protected BigInteger selectorfieldcode;

	public DYNAMICPARTALTERNATIVE.IPDUREF getIPDUREF() {
		return ipduref;
	}

	public BigInteger getSELECTORFIELDCODE() {
		return selectorfieldcode;
	}

	/**
	 * Reference to an element by its AUTOSAR path.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class IPDUREF extends REF {
	}
}
