// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * Base of the *-REF elements: the AUTOSAR path of the referred element.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class REF {

	@XmlValue
	protected String value;

	public String getValue() {
		return value;
	}
}
