// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * PHYSICAL-CHANNEL of a cluster with its frame, I-PDU and I-signal triggerings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class PHYSICALCHANNEL extends IDENTIFIABLE {

	@XmlElement(name = "FRAME-TRIGGERINGSS")
	protected PHYSICALCHANNEL.FRAMETRIGGERINGSS frametriggeringss;

	@XmlElementWrapper(name = "I-PDU-TRIGGERINGS")
	@XmlElement(name = "I-PDU-TRIGGERING")
	protected List<IPDUTRIGGERING> ipdutriggerings;

	@XmlElementWrapper(name = "I-SIGNAL-TRIGGERINGS")
	@XmlElement(name = "I-SIGNAL-TRIGGERING")
	protected List<ISIGNALTRIGGERING> isignaltriggerings;

	public PHYSICALCHANNEL.FRAMETRIGGERINGSS getFRAMETRIGGERINGSS() {
		return frametriggeringss;
	}

	public List<IPDUTRIGGERING> getIPDUTRIGGERINGS() {
		if (ipdutriggerings == null) {
			ipdutriggerings = new ArrayList<IPDUTRIGGERING>();
		}
		return ipdutriggerings;
	}

	public List<ISIGNALTRIGGERING> getISIGNALTRIGGERINGS() {
		if (isignaltriggerings == null) {
			isignaltriggerings = new ArrayList<ISIGNALTRIGGERING>();
		}
		return isignaltriggerings;
	}

	/**
	 * FRAME-TRIGGERINGSS: the CAN, FlexRay and LIN frame triggerings of the channel.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class FRAMETRIGGERINGSS {

		/**
		 * This stub maps only CAN and LIN frame triggerings, so FLEXRAY-FRAME-TRIGGERING elements
		 * never reach this list, unlike the generated class, which maps all three kinds.
		 */
		@XmlElements({
			@XmlElement(name = "CAN-FRAME-TRIGGERING", type = CANFRAMETRIGGERING.class),
			@XmlElement(name = "LIN-FRAME-TRIGGERING", type = LINFRAMETRIGGERING.class)
		})
		protected List<Object> cANFRAMETRIGGERINGSAndFLEXRAYFRAMETRIGGERINGSAndLINFRAMETRIGGERINGS;

		public List<Object> getCANFRAMETRIGGERINGSAndFLEXRAYFRAMETRIGGERINGSAndLINFRAMETRIGGERINGS() {
			if (cANFRAMETRIGGERINGSAndFLEXRAYFRAMETRIGGERINGSAndLINFRAMETRIGGERINGS == null) {
				cANFRAMETRIGGERINGSAndFLEXRAYFRAMETRIGGERINGSAndLINFRAMETRIGGERINGS = new ArrayList<Object>();
			}
			return cANFRAMETRIGGERINGSAndFLEXRAYFRAMETRIGGERINGSAndLINFRAMETRIGGERINGS;
		}
	}
}
