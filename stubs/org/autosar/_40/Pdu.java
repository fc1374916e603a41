// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A PDU. This class stands for the PDU kinds whose content the import does not read (DCM-I-PDU,
 * N-PDU, XCP-PDU and the like); the subclasses stand for the kinds that carry signals.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Pdu extends Identifiable {

	/**
	 * @return the I-signal mappings of this PDU; none for the kinds that carry no I-signals
	 */
	public List<ISignalToIPduMapping> getISignalToIPduMappings() {
		return Collections.emptyList();
	}
}
