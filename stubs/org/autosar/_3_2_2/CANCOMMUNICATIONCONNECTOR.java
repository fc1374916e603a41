// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * CAN-COMMUNICATION-CONNECTOR: channel and ports of an ECU on a CAN channel.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class CANCOMMUNICATIONCONNECTOR extends IDENTIFIABLE {

	@XmlElement(name = "CHANNEL-REF")
	protected FLEXRAYCOMMUNICATIONCONNECTOR.CHANNELREF channelref;

	@XmlElement(name = "ECU-COMM-PORT-INSTANCES")
	protected FLEXRAYCOMMUNICATIONCONNECTOR.ECUCOMMPORTINSTANCES ecucommportinstances;

	public FLEXRAYCOMMUNICATIONCONNECTOR.CHANNELREF getCHANNELREF() {
		return channelref;
	}

	public FLEXRAYCOMMUNICATIONCONNECTOR.ECUCOMMPORTINSTANCES getECUCOMMPORTINSTANCES() {
		return ecucommportinstances;
	}
}
