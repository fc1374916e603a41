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
 * ECU-INSTANCE with its communication connectors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class ECUINSTANCE extends IDENTIFIABLE {

	/**
	 * This stub binds only CONNECTORS of an ECU-INSTANCE, unlike the schema class, which also maps
	 * other children such as COMM-CONTROLLERS; those are skipped here when unmarshalling.
	 */
	@XmlElement(name = "CONNECTORS")
	protected ECUINSTANCE.CONNECTORS connectors;

	public ECUINSTANCE.CONNECTORS getCONNECTORS() {
		return connectors;
	}

	/**
	 * CONNECTORS of an ECU instance.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class CONNECTORS {

		@XmlElements({
			@XmlElement(name = "CAN-COMMUNICATION-CONNECTOR", type = CANCOMMUNICATIONCONNECTOR.class),
			@XmlElement(name = "COMMUNICATION-CONNECTOR", type = COMMUNICATIONCONNECTOR.class),
			@XmlElement(name = "FLEXRAY-COMMUNICATION-CONNECTOR", type = FLEXRAYCOMMUNICATIONCONNECTOR.class)
		})
		protected List<Object> cANCOMMUNICATIONCONNECTORSAndCOMMUNICATIONCONNECTORSAndFLEXRAYCOMMUNICATIONCONNECTORS;

		public List<Object> getCANCOMMUNICATIONCONNECTORSAndCOMMUNICATIONCONNECTORSAndFLEXRAYCOMMUNICATIONCONNECTORS() {
			if (cANCOMMUNICATIONCONNECTORSAndCOMMUNICATIONCONNECTORSAndFLEXRAYCOMMUNICATIONCONNECTORS == null) {
				cANCOMMUNICATIONCONNECTORSAndCOMMUNICATIONCONNECTORSAndFLEXRAYCOMMUNICATIONCONNECTORS = new ArrayList<Object>();
			}
			return cANCOMMUNICATIONCONNECTORSAndCOMMUNICATIONCONNECTORSAndFLEXRAYCOMMUNICATIONCONNECTORS;
		}
	}
}
