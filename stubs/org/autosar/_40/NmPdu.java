// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * NM-PDU with its I-signal mappings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class NmPdu extends Pdu {

	@XmlElementWrapper(name = "I-SIGNAL-TO-I-PDU-MAPPINGS")
	@XmlElement(name = "I-SIGNAL-TO-I-PDU-MAPPING")
	protected List<ISignalToIPduMapping> iSignalToIPduMappings;

	@Override
	public List<ISignalToIPduMapping> getISignalToIPduMappings() {
		if (iSignalToIPduMappings == null) {
			iSignalToIPduMappings = new ArrayList<ISignalToIPduMapping>();
		}
		return iSignalToIPduMappings;
	}
}
