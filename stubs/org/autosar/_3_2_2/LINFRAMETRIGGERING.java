// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * LIN-FRAME-TRIGGERING: frame, I-PDU triggerings and LIN identifier.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class LINFRAMETRIGGERING extends IDENTIFIABLE {

	@XmlElement(name = "FRAME-REF")
	protected LINFRAMETRIGGERING.FRAMEREF frameref;

	@XmlElement(name = "I-PDU-TRIGGERING-REFS")
	protected LINFRAMETRIGGERING.IPDUTRIGGERINGREFS ipdutriggeringrefs;

	@XmlElement(name = "IDENTIFIER")
	protected BigInteger identifier;

	public LINFRAMETRIGGERING.FRAMEREF getFRAMEREF() {
		return frameref;
	}

	public LINFRAMETRIGGERING.IPDUTRIGGERINGREFS getIPDUTRIGGERINGREFS() {
		return ipdutriggeringrefs;
	}

	public BigInteger getIDENTIFIER() {
		return identifier;
	}

	/**
	 * Reference to an element by its AUTOSAR path.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class FRAMEREF extends REF {
	}

	/**
	 * I-PDU-TRIGGERING-REFS of a frame triggering.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class IPDUTRIGGERINGREFS {

		@XmlElement(name = "I-PDU-TRIGGERING-REF")
		protected List<LINFRAMETRIGGERING.IPDUTRIGGERINGREFS.IPDUTRIGGERINGREF> ipdutriggeringreves;

		public List<LINFRAMETRIGGERING.IPDUTRIGGERINGREFS.IPDUTRIGGERINGREF> getIPDUTRIGGERINGREVES() {
			if (ipdutriggeringreves == null) {
				ipdutriggeringreves = new ArrayList<LINFRAMETRIGGERING.IPDUTRIGGERINGREFS.IPDUTRIGGERINGREF>();
			}
			return ipdutriggeringreves;
		}

		/**
		 * Reference to an element by its AUTOSAR path.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class IPDUTRIGGERINGREF extends REF {
		}
	}
}
