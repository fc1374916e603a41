// Stand-in for the JAXB class of the published ASAM FIBEX 3.1 schema (only what the bus-mapping parsers use).
package net.asam.xml310.fbx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

import net.asam.xml310.LONGNAME;

/**
 * fx:PDU with its signal instances and multiplexer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PDU-TYPE")
public class PDUTYPE {

	/**
	 * Unlike the xjc-generated class, this stub has no setters, so callers have no method to set
	 * these fields; JAXB fills them directly through field access when it unmarshals a document.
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

	@XmlElement(name = "PDU-TYPE")
	protected String pdutype;

	@XmlElement(name = "SIGNAL-INSTANCES")
	protected PDUTYPE.SIGNALINSTANCES signalinstances;

	@XmlElement(name = "MULTIPLEXER")
	protected List<MULTIPLEXERTYPE> multiplexer;

	public String getID() {
		return id;
	}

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

	public String getPDUTYPE() {
		return pdutype;
	}

	public PDUTYPE.SIGNALINSTANCES getSIGNALINSTANCES() {
		return signalinstances;
	}

	public List<MULTIPLEXERTYPE> getMULTIPLEXER() {
		if (multiplexer == null) {
			multiplexer = new ArrayList<MULTIPLEXERTYPE>();
		}
		return multiplexer;
	}

	/**
	 * fx:SIGNAL-INSTANCES of a PDU.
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
