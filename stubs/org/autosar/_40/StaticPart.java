// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * STATIC-PART of a multiplexed I-PDU: the I-PDU sent with every selector code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class StaticPart extends Identifiable {

	@XmlElement(name = "I-PDU-REF")
	protected Reference<Pdu> iPduRef;

	public Reference<Pdu> getIPduRef() {
		return iPduRef;
	}
}
