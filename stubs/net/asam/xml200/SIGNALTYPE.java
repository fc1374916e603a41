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
import javax.xml.bind.annotation.XmlValue;

/**
 * fx:SIGNAL with its descriptions and default value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SIGNAL-TYPE")
public class SIGNALTYPE {

	@XmlAttribute(name = "ID", required = true)
	@XmlID
	protected String id;

	@XmlElement(name = "SHORT-NAME", namespace = "http://www.asam.net/xml")
	protected String shortname;

	@XmlElement(name = "DESC", namespace = "http://www.asam.net/xml")
	protected List<DESC> desc;

	@XmlElement(name = "DEFAULT-VALUE")
	protected SIGNALTYPE.DEFAULTVALUE defaultvalue;

	public String getSHORTNAME() {
		return shortname;
	}

	public List<DESC> getDESC() {
		if (desc == null) {
			desc = new ArrayList<DESC>();
		}
		return desc;
	}

	public SIGNALTYPE.DEFAULTVALUE getDEFAULTVALUE() {
		return defaultvalue;
	}

	/**
	 * fx:DEFAULT-VALUE: the signal's value before any frame was received.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class DEFAULTVALUE {

		@XmlValue
		protected String value;

		public String getValue() {
			return value;
		}
	}
}
