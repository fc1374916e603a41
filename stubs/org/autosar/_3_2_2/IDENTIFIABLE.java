// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the elements that carry a SHORT-NAME and so have an AUTOSAR path.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class IDENTIFIABLE {

	@XmlElement(name = "SHORT-NAME")
	protected String shortname;

	public String getSHORTNAME() {
		return shortname;
	}
}
