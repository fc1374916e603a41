// Stand-in for the JAXB class of the published ASAM FIBEX 3.1 schema (only what the bus-mapping parsers use).
package net.asam.xml310;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * ho:LONG-NAME: a text in one language.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LONG-NAME")
public class LONGNAME {

	@XmlValue
	protected String value;

	public String getValue() {
		return value;
	}
}
