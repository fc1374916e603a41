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
 * Cluster conditional (CAN-CLUSTER-CONDITIONAL and the like) holding the physical channels.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class ClusterConditional {

	@XmlElementWrapper(name = "PHYSICAL-CHANNELS")
	@XmlElements({
		// Any conditional here accepts all four channel elements as one class, while the schema
		// allows only the cluster's own channel kind.
		@XmlElement(name = "CAN-PHYSICAL-CHANNEL", type = PhysicalChannel.class),
		@XmlElement(name = "LIN-PHYSICAL-CHANNEL", type = PhysicalChannel.class),
		@XmlElement(name = "FLEXRAY-PHYSICAL-CHANNEL", type = PhysicalChannel.class),
		@XmlElement(name = "ETHERNET-PHYSICAL-CHANNEL", type = PhysicalChannel.class)
	})
	protected List<PhysicalChannel> physicalChannels;

	public List<PhysicalChannel> getPhysicalChannels() {
		if (physicalChannels == null) {
			physicalChannels = new ArrayList<PhysicalChannel>();
		}
		return physicalChannels;
	}
}
