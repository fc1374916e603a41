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
 * fx:INPUT-PORT or fx:OUTPUT-PORT of a connector, referring to a frame triggering.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECU-PORT-TYPE")
public class ECUPORTTYPE {

	@XmlAttribute(name = "ID", required = true)
	@XmlID
	protected String id;

	@XmlElement(name = "FRAME-TRIGGERING-REF")
	protected ECUPORTTYPE.FRAMETRIGGERINGREF frametriggeringref;

	public ECUPORTTYPE.FRAMETRIGGERINGREF getFRAMETRIGGERINGREF() {
		return frametriggeringref;
	}

	/**
	 * fx:FRAME-TRIGGERING-REF: ID-REF resolves to the frame triggering object.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class FRAMETRIGGERINGREF {

		@XmlAttribute(name = "ID-REF", required = true)
		@XmlIDREF
		protected Object idref;

		public Object getIDREF() {
			return idref;
		}
	}
}
