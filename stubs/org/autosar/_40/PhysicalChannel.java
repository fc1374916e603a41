// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Physical channel of a cluster with its connectors, frame triggerings and PDU triggerings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class PhysicalChannel extends Identifiable {

	@XmlElement(name = "COMM-CONNECTORS")
	protected CommConnectors commConnectors;

	@XmlElement(name = "CHANNEL-NAME")
	protected ChannelName channelName;

	@XmlElementWrapper(name = "FRAME-TRIGGERINGS")
	@XmlElements({
		// The four triggering kinds share one class here, unlike the schema, so a triggering does
		// not keep its bus kind.
		@XmlElement(name = "CAN-FRAME-TRIGGERING", type = FrameTriggering.class),
		@XmlElement(name = "LIN-FRAME-TRIGGERING", type = FrameTriggering.class),
		@XmlElement(name = "FLEXRAY-FRAME-TRIGGERING", type = FrameTriggering.class),
		@XmlElement(name = "ETHERNET-FRAME-TRIGGERING", type = FrameTriggering.class)
	})
	protected List<FrameTriggering> frameTriggerings;

	@XmlElementWrapper(name = "PDU-TRIGGERINGS")
	@XmlElement(name = "PDU-TRIGGERING")
	protected List<PduTriggering> pduTriggerings;

	public CommConnectors getCommConnectors() {
		return commConnectors;
	}

	public ChannelName getChannelName() {
		return channelName;
	}

	public List<FrameTriggering> getFrameTriggerings() {
		if (frameTriggerings == null) {
			frameTriggerings = new ArrayList<FrameTriggering>();
		}
		return frameTriggerings;
	}

	public List<PduTriggering> getPduTriggerings() {
		if (pduTriggerings == null) {
			pduTriggerings = new ArrayList<PduTriggering>();
		}
		return pduTriggerings;
	}
}
