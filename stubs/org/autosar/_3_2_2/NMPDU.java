// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * NM-PDU with its I-signal mappings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class NMPDU extends IDENTIFIABLE {

	@XmlElement(name = "I-SIGNAL-TO-I-PDU-MAPPINGS")
	protected NMPDU.ISIGNALTOIPDUMAPPINGS isignaltoipdumappings;

	public NMPDU.ISIGNALTOIPDUMAPPINGS getISIGNALTOIPDUMAPPINGS() {
		return isignaltoipdumappings;
	}

	/**
	 * The I-SIGNAL-TO-I-PDU-MAPPING list of a PDU.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class ISIGNALTOIPDUMAPPINGS {

		@XmlElement(name = "I-SIGNAL-TO-I-PDU-MAPPING")
		protected List<ISIGNALTOIPDUMAPPING> isignaltoipdumappings;

		public List<ISIGNALTOIPDUMAPPING> getISIGNALTOIPDUMAPPINGS() {
			if (isignaltoipdumappings == null) {
				isignaltoipdumappings = new ArrayList<ISIGNALTOIPDUMAPPING>();
			}
			return isignaltoipdumappings;
		}
	}
}
