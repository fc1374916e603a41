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
 * AR-PACKAGE with the elements the bus-mapping import reads and its sub packages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class ArPackage extends Identifiable {

	@XmlElementWrapper(name = "ELEMENTS")
	@XmlElements({
		// Only these element kinds are mapped here, unlike the AUTOSAR 4.0 schema, whose ELEMENTS
		// allows many more. Several cluster, frame and PDU kinds also share one class, so an
		// element does not keep which of those kinds it was.
		@XmlElement(name = "CAN-CLUSTER", type = Cluster.class),
		@XmlElement(name = "LIN-CLUSTER", type = Cluster.class),
		@XmlElement(name = "FLEXRAY-CLUSTER", type = Cluster.class),
		@XmlElement(name = "ETHERNET-CLUSTER", type = Cluster.class),
		@XmlElement(name = "ECU-INSTANCE", type = EcuInstance.class),
		@XmlElement(name = "CAN-FRAME", type = Frame.class),
		@XmlElement(name = "LIN-UNCONDITIONAL-FRAME", type = Frame.class),
		@XmlElement(name = "LIN-EVENT-TRIGGERED-FRAME", type = Frame.class),
		@XmlElement(name = "LIN-SPORADIC-FRAME", type = Frame.class),
		@XmlElement(name = "FLEXRAY-FRAME", type = Frame.class),
		@XmlElement(name = "GENERIC-ETHERNET-FRAME", type = Frame.class),
		@XmlElement(name = "I-SIGNAL-I-PDU", type = ISignalIPdu.class),
		@XmlElement(name = "NM-PDU", type = NmPdu.class),
		@XmlElement(name = "MULTIPLEXED-I-PDU", type = MultiplexedIPdu.class),
		@XmlElement(name = "SECURED-I-PDU", type = SecuredIPdu.class),
		@XmlElement(name = "CONTAINER-I-PDU", type = Pdu.class),
		@XmlElement(name = "DCM-I-PDU", type = Pdu.class),
		@XmlElement(name = "GENERAL-PURPOSE-I-PDU", type = Pdu.class),
		@XmlElement(name = "GENERAL-PURPOSE-PDU", type = Pdu.class),
		@XmlElement(name = "N-PDU", type = Pdu.class),
		@XmlElement(name = "USER-DEFINED-I-PDU", type = Pdu.class),
		@XmlElement(name = "USER-DEFINED-PDU", type = Pdu.class),
		@XmlElement(name = "XCP-PDU", type = Pdu.class),
		@XmlElement(name = "I-SIGNAL", type = ISignal.class),
		@XmlElement(name = "SYSTEM-SIGNAL", type = SystemSignal.class)
	})
	protected List<Identifiable> elements;

	@XmlElementWrapper(name = "AR-PACKAGES")
	@XmlElement(name = "AR-PACKAGE")
	protected List<ArPackage> arPackages;

	public List<Identifiable> getElements() {
		if (elements == null) {
			elements = new ArrayList<Identifiable>();
		}
		return elements;
	}

	public List<ArPackage> getArPackages() {
		if (arPackages == null) {
			arPackages = new ArrayList<ArPackage>();
		}
		return arPackages;
	}
}
