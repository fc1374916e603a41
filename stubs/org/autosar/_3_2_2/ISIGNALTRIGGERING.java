// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * I-SIGNAL-TRIGGERING referring to its I-signal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class ISIGNALTRIGGERING extends IDENTIFIABLE {

	@XmlElement(name = "SIGNAL-REF")
	protected ISIGNALTRIGGERING.SIGNALREF signalref;

	public ISIGNALTRIGGERING.SIGNALREF getSIGNALREF() {
		return signalref;
	}

	/**
	 * Reference to an element by its AUTOSAR path.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class SIGNALREF extends REF {
	}
}
