// Stand-in for the JAXB class of the published ASAM FIBEX 3.1 schema (only what the bus-mapping parsers use).
package net.asam.xml310.fbx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

/**
 * fx:SIGNAL-INSTANCE of a PDU, referring to the signal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SIGNAL-INSTANCE-TYPE")
public class SIGNALINSTANCETYPE {

	@XmlAttribute(name = "ID", required = true)
	@XmlID
	protected String id;

	@XmlElement(name = "SIGNAL-REF")
	protected SIGNALREF signalref;

	public SIGNALREF getSIGNALREF() {
		return signalref;
	}
}
