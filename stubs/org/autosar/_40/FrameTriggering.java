// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Frame triggering of a channel: the frame and, on CAN and LIN, its identifier.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class FrameTriggering extends Identifiable {

	@XmlElement(name = "IDENTIFIER")
	protected String identifier;

	@XmlElement(name = "FRAME-REF")
	protected Reference<Frame> frameRef;

	public String getIdentifier() {
		return identifier;
	}

	public Reference<Frame> getFrameRef() {
		return frameRef;
	}
}
