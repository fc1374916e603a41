// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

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
public class ARPACKAGE extends IDENTIFIABLE {

	/**
	 * This stub binds only nine element kinds under ELEMENTS, unlike the schema class, which
	 * covers many more; any other element met there is skipped when unmarshalling.
	 */
	@XmlElementWrapper(name = "ELEMENTS")
	@XmlElements({
		@XmlElement(name = "CAN-CLUSTER", type = CANCLUSTER.class),
		@XmlElement(name = "LIN-CLUSTER", type = LINCLUSTER.class),
		@XmlElement(name = "ECU-INSTANCE", type = ECUINSTANCE.class),
		@XmlElement(name = "FRAME", type = FRAME.class),
		@XmlElement(name = "SIGNAL-I-PDU", type = SIGNALIPDU.class),
		@XmlElement(name = "NM-PDU", type = NMPDU.class),
		@XmlElement(name = "MULTIPLEXED-I-PDU", type = MULTIPLEXEDIPDU.class),
		@XmlElement(name = "I-SIGNAL", type = ISIGNAL.class),
		@XmlElement(name = "SYSTEM-SIGNAL", type = SYSTEMSIGNAL.class)
	})
	protected List<Object> elements;

	@XmlElementWrapper(name = "SUB-PACKAGES")
	@XmlElement(name = "AR-PACKAGE")
	protected List<ARPACKAGE> subpackages;

	public List<Object> getELEMENTS() {
		if (elements == null) {
			elements = new ArrayList<Object>();
		}
		return elements;
	}

	public List<ARPACKAGE> getSUBPACKAGES() {
		if (subpackages == null) {
			subpackages = new ArrayList<ARPACKAGE>();
		}
		return subpackages;
	}
}
