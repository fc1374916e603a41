// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SECURED-I-PDU: protects the payload PDU reached through its payload triggering.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class SecuredIPdu extends Pdu {

	@XmlElement(name = "PAYLOAD-REF")
	protected Reference<PduTriggering> payloadRef;

	public Reference<PduTriggering> getPayLoadRef() {
		return payloadRef;
	}
}
