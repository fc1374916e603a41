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
 * fx:FRAME-TRIGGERING of a channel, referring to the triggered frame.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FRAME-TRIGGERING-TYPE")
public class FRAMETRIGGERINGTYPE {

	@XmlAttribute(name = "ID", required = true)
	@XmlID
	protected String id;

	@XmlElement(name = "FRAME-REF")
	protected FRAMETRIGGERINGTYPE.FRAMEREF frameref;

	public FRAMETRIGGERINGTYPE.FRAMEREF getFRAMEREF() {
		return frameref;
	}

	/**
	 * fx:FRAME-REF: ID-REF resolves to the frame object.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class FRAMEREF {

		@XmlAttribute(name = "ID-REF", required = true)
		@XmlIDREF
		protected Object idref;

		public Object getIDREF() {
			return idref;
		}
	}
}
