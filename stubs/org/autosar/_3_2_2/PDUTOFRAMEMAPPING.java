// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * PDU-TO-FRAME-MAPPING: one PDU placed in a frame.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class PDUTOFRAMEMAPPING extends IDENTIFIABLE {

	@XmlElement(name = "PDU-REF")
	protected PDUTOFRAMEMAPPING.PDUREF pduref;

	public PDUTOFRAMEMAPPING.PDUREF getPDUREF() {
		return pduref;
	}

	/**
	 * PDU-REF: path of the PDU, its DEST names the PDU kind.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class PDUREF {

		@XmlValue
		protected String value;

		@XmlAttribute(name = "DEST")
		protected PDUSUBTYPESENUM dest;

		public String getValue() {
			return value;
		}

		public PDUSUBTYPESENUM getDEST() {
			return dest;
		}
	}
}
