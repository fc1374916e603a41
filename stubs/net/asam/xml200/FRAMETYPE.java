// Stand-in for the JAXB class of the published ASAM FIBEX 2.0 schema (only what the bus-mapping parsers use).
package net.asam.xml200;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

/**
 * fx:FRAME with its signal instances.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FRAME-TYPE")
public class FRAMETYPE {

	/**
	 * Unlike the xjc-generated class, this stub has no setters and no getter for the ID, so
	 * callers have no method to set or read these values; JAXB fills the fields directly through
	 * field access.
	 */
	@XmlAttribute(name = "ID", required = true)
	@XmlID
	protected String id;

	@XmlElement(name = "SHORT-NAME", namespace = "http://www.asam.net/xml")
	protected String shortname;

	@XmlElement(name = "LONG-NAME", namespace = "http://www.asam.net/xml")
	protected List<LONGNAME> longname;

	@XmlElement(name = "BYTE-LENGTH")
	protected int bytelength;

	@XmlElement(name = "FRAME-TYPE")
	protected String frametype;

	@XmlElement(name = "SIGNAL-INSTANCES")
	protected FRAMETYPE.SIGNALINSTANCES signalinstances;

	public String getSHORTNAME() {
		return shortname;
	}

	public List<LONGNAME> getLONGNAME() {
		if (longname == null) {
			longname = new ArrayList<LONGNAME>();
		}
		return longname;
	}

	public int getBYTELENGTH() {
		return bytelength;
	}

	public String getFRAMETYPE() {
		return frametype;
	}

	public FRAMETYPE.SIGNALINSTANCES getSIGNALINSTANCES() {
		return signalinstances;
	}

	/**
	 * fx:SIGNAL-INSTANCES of a frame.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class SIGNALINSTANCES {

		@XmlElement(name = "SIGNAL-INSTANCE")
		protected List<SIGNALINSTANCETYPE> signalinstance;

		public List<SIGNALINSTANCETYPE> getSIGNALINSTANCE() {
			if (signalinstance == null) {
				signalinstance = new ArrayList<SIGNALINSTANCETYPE>();
			}
			return signalinstance;
		}
	}
}
