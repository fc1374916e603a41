// Stand-in for the JAXB class of the published ASAM FIBEX 3.1 schema (only what the bus-mapping parsers use).
package net.asam.xml310.fbx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

/**
 * fx:PDU-REF: ID-REF resolves to the pdu object.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class PDUREF {

	@XmlAttribute(name = "ID-REF", required = true)
	@XmlIDREF
	protected Object idref;

	public Object getIDREF() {
		return idref;
	}
}
