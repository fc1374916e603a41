// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * CAN-FRAME-TRIGGERING: frame, I-PDU triggerings and CAN identifier.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class CANFRAMETRIGGERING extends IDENTIFIABLE {

	@XmlElement(name = "FRAME-REF")
	protected LINFRAMETRIGGERING.FRAMEREF frameref;

	@XmlElement(name = "I-PDU-TRIGGERING-REFS")
	protected LINFRAMETRIGGERING.IPDUTRIGGERINGREFS ipdutriggeringrefs;

	@XmlElement(name = "IDENTIFIER")
	protected BigInteger identifier;

	public LINFRAMETRIGGERING.FRAMEREF getFRAMEREF() {
		return frameref;
	}

	public LINFRAMETRIGGERING.IPDUTRIGGERINGREFS getIPDUTRIGGERINGREFS() {
		return ipdutriggeringrefs;
	}

	public BigInteger getIDENTIFIER() {
		return identifier;
	}
}
