// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * FLEXRAY-COMMUNICATION-CONNECTOR of an ECU on a FlexRay channel (its content is not read); holds
 * the reference and port types that the CAN and LIN connectors use.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class FLEXRAYCOMMUNICATIONCONNECTOR extends IDENTIFIABLE {

	/**
	 * Reference to an element by its AUTOSAR path.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class CHANNELREF extends REF {
	}

	/**
	 * ECU-COMM-PORT-INSTANCES: frame, I-PDU and signal ports of a connector.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class ECUCOMMPORTINSTANCES {

		/**
		 * Only FRAME-PORT is mapped here, so I-PDU and signal ports never reach this list, unlike
		 * the generated class, which maps all three.
		 */
		@XmlElements({
			@XmlElement(name = "FRAME-PORT", type = FRAMEPORT.class)
		})
		protected List<Object> fRAMEPORTSAndIPDUPORTSAndSIGNALPORTS;

		public List<Object> getFRAMEPORTSAndIPDUPORTSAndSIGNALPORTS() {
			if (fRAMEPORTSAndIPDUPORTSAndSIGNALPORTS == null) {
				fRAMEPORTSAndIPDUPORTSAndSIGNALPORTS = new ArrayList<Object>();
			}
			return fRAMEPORTSAndIPDUPORTSAndSIGNALPORTS;
		}
	}
}
