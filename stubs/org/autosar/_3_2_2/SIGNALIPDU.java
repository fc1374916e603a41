// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * SIGNAL-I-PDU with its I-signal mappings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class SIGNALIPDU extends IDENTIFIABLE {

	@XmlElement(name = "SIGNAL-TO-PDU-MAPPINGS")
	protected NMPDU.ISIGNALTOIPDUMAPPINGS signaltopdumappings;

	public NMPDU.ISIGNALTOIPDUMAPPINGS getSIGNALTOPDUMAPPINGS() {
		return signaltopdumappings;
	}
}
