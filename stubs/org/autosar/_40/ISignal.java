// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * I-SIGNAL referring to its system signal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class ISignal extends Identifiable {

	@XmlElement(name = "SYSTEM-SIGNAL-REF")
	protected Reference<SystemSignal> systemSignalRef;

	public Reference<SystemSignal> getSystemSignalRef() {
		return systemSignalRef;
	}
}
