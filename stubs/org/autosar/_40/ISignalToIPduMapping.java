// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * I-SIGNAL-TO-I-PDU-MAPPING: an I-signal placed at a start bit of a PDU.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class ISignalToIPduMapping extends Identifiable {

	@XmlElement(name = "I-SIGNAL-REF")
	protected Reference<ISignal> iSignalRef;

	@XmlElement(name = "START-POSITION")
	protected String startPosition;

	public Reference<ISignal> getISignalRef() {
		return iSignalRef;
	}

	public String getStartPosition() {
		return startPosition;
	}
}
