// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * PDU--SUBTYPES-ENUM: the DEST values of a PDU reference.
 */
@XmlType(name = "PDU--SUBTYPES-ENUM")
@XmlEnum
public enum PDUSUBTYPESENUM {

	@XmlEnumValue("DCM-I-PDU")
	DCM_I_PDU,
	@XmlEnumValue("I-PDU")
	I_PDU,
	@XmlEnumValue("MULTIPLEXED-I-PDU")
	MULTIPLEXED_I_PDU,
	@XmlEnumValue("N-PDU")
	N_PDU,
	@XmlEnumValue("NM-PDU")
	NM_PDU,
	@XmlEnumValue("SIGNAL-I-PDU")
	SIGNAL_I_PDU,
	@XmlEnumValue("XCP-PDU")
	XCP_PDU
}
