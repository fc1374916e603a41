// Stand-in for the JAXB class of the published ASAM FIBEX 2.0 schema (only what the bus-mapping parsers use).
package net.asam.xml200;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

/**
 * fx:SIGNAL-INSTANCE of a frame, referring to the signal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SIGNAL-INSTANCE-TYPE")
public class SIGNALINSTANCETYPE {

	@XmlAttribute(name = "ID", required = true)
	@XmlID
	protected String id;

	@XmlElement(name = "SIGNAL-REF")
	protected SIGNALINSTANCETYPE.SIGNALREF signalref;

	public SIGNALINSTANCETYPE.SIGNALREF getSIGNALREF() {
		return signalref;
	}

	/**
	 * fx:SIGNAL-REF: ID-REF resolves to the signal object.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class SIGNALREF {

		@XmlAttribute(name = "ID-REF", required = true)
		@XmlIDREF
		protected Object idref;

		public Object getIDREF() {
			return idref;
		}
	}
}
