// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FRAME with the mappings of its PDUs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class FRAME extends IDENTIFIABLE {

	@XmlElement(name = "PDU-TO-FRAME-MAPPINGS")
	protected FRAME.PDUTOFRAMEMAPPINGS pdutoframemappings;

	public FRAME.PDUTOFRAMEMAPPINGS getPDUTOFRAMEMAPPINGS() {
		return pdutoframemappings;
	}

	/**
	 * PDU-TO-FRAME-MAPPINGS of a frame.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class PDUTOFRAMEMAPPINGS {

		@XmlElement(name = "PDU-TO-FRAME-MAPPING")
		protected List<PDUTOFRAMEMAPPING> pdutoframemappings;

		public List<PDUTOFRAMEMAPPING> getPDUTOFRAMEMAPPINGS() {
			if (pdutoframemappings == null) {
				pdutoframemappings = new ArrayList<PDUTOFRAMEMAPPING>();
			}
			return pdutoframemappings;
		}
	}
}
