// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Frame (CAN-FRAME, LIN-UNCONDITIONAL-FRAME, FLEXRAY-FRAME and the like) with the mappings of its PDUs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Frame extends Identifiable {

	@XmlElementWrapper(name = "PDU-TO-FRAME-MAPPINGS")
	@XmlElement(name = "PDU-TO-FRAME-MAPPING")
	protected List<PduToFrameMapping> pduToFrameMappings;

	public List<PduToFrameMapping> getPduToFrameMappings() {
		if (pduToFrameMappings == null) {
			pduToFrameMappings = new ArrayList<PduToFrameMapping>();
		}
		return pduToFrameMappings;
	}
}
