// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * PDU-TO-FRAME-MAPPING: one PDU placed in a frame.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class PduToFrameMapping extends Identifiable {

	@XmlElement(name = "PDU-REF")
	protected Reference<Pdu> pduRef;

	public Reference<Pdu> getPduRef() {
		return pduRef;
	}
}
