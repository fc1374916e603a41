// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * COMM-CONNECTORS of a physical channel: the connectors of the ECUs attached to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class CommConnectors {

	@XmlElement(name = "COMMUNICATION-CONNECTOR-REF-CONDITIONAL")
	protected List<CommConnectors.Conditional> conditionals;

	/**
	 * @return the connector references of all conditionals, in document order
	 */
	public List<Reference<Connector>> getCommunicationConnectorRefs() {
		List<Reference<Connector>> refs = new ArrayList<Reference<Connector>>();
		if (conditionals != null) {
			for (CommConnectors.Conditional conditional : conditionals) {
				if (conditional.communicationConnectorRef != null) {
					refs.add(conditional.communicationConnectorRef);
				}
			}
		}
		return refs;
	}

	/**
	 * COMMUNICATION-CONNECTOR-REF-CONDITIONAL: one connector reference.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Conditional {

		@XmlElement(name = "COMMUNICATION-CONNECTOR-REF")
		protected Reference<Connector> communicationConnectorRef;
	}
}
