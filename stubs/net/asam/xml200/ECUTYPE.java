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
 * fx:ECU with its connectors.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECU-TYPE")
public class ECUTYPE {

	/**
	 * The ID has no getter in this stub, while an xjc-generated class provides getID.
	 */
	@XmlAttribute(name = "ID", required = true)
	@XmlID
	protected String id;

	@XmlElement(name = "SHORT-NAME", namespace = "http://www.asam.net/xml")
	protected String shortname;

	@XmlElement(name = "CONNECTORS")
	protected ECUTYPE.CONNECTORS connectors;

	public String getSHORTNAME() {
		return shortname;
	}

	public ECUTYPE.CONNECTORS getCONNECTORS() {
		return connectors;
	}

	/**
	 * fx:CONNECTORS of an ECU.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class CONNECTORS {

		@XmlElement(name = "CONNECTOR")
		protected List<CONNECTORTYPE> connector;

		public List<CONNECTORTYPE> getCONNECTOR() {
			if (connector == null) {
				connector = new ArrayList<CONNECTORTYPE>();
			}
			return connector;
		}
	}
}
