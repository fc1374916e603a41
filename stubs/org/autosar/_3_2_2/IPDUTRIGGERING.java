// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * I-PDU-TRIGGERING with the I-signal triggerings of the PDU.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class IPDUTRIGGERING extends IDENTIFIABLE {

	@XmlElement(name = "I-SIGNAL-TRIGGERING-REFS")
	protected IPDUTRIGGERING.ISIGNALTRIGGERINGREFS isignaltriggeringrefs;

	public IPDUTRIGGERING.ISIGNALTRIGGERINGREFS getISIGNALTRIGGERINGREFS() {
		return isignaltriggeringrefs;
	}

	/**
	 * I-SIGNAL-TRIGGERING-REFS of an I-PDU triggering.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class ISIGNALTRIGGERINGREFS {

		@XmlElement(name = "I-SIGNAL-TRIGGERING-REF")
		protected List<IPDUTRIGGERING.ISIGNALTRIGGERINGREFS.ISIGNALTRIGGERINGREF> isignaltriggeringreves;

		public List<IPDUTRIGGERING.ISIGNALTRIGGERINGREFS.ISIGNALTRIGGERINGREF> getISIGNALTRIGGERINGREVES() {
			if (isignaltriggeringreves == null) {
				isignaltriggeringreves = new ArrayList<IPDUTRIGGERING.ISIGNALTRIGGERINGREFS.ISIGNALTRIGGERINGREF>();
			}
			return isignaltriggeringreves;
		}

		/**
		 * Reference to an element by its AUTOSAR path.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class ISIGNALTRIGGERINGREF extends REF {
		}
	}
}
