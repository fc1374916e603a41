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
 * ECU-INSTANCE with its communication connectors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class EcuInstance extends Identifiable {

	@XmlElementWrapper(name = "CONNECTORS")
	@XmlElements({
		// The four connector kinds share one class here, unlike the schema, so a connector does
		// not keep which bus kind it was.
		@XmlElement(name = "CAN-COMMUNICATION-CONNECTOR", type = Connector.class),
		@XmlElement(name = "LIN-COMMUNICATION-CONNECTOR", type = Connector.class),
		@XmlElement(name = "FLEXRAY-COMMUNICATION-CONNECTOR", type = Connector.class),
		@XmlElement(name = "ETHERNET-COMMUNICATION-CONNECTOR", type = Connector.class)
	})
	protected List<Connector> connectors;

	public List<Connector> getConnectors() {
		if (connectors == null) {
			connectors = new ArrayList<Connector>();
		}
		return connectors;
	}
}
