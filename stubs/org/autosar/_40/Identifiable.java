// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the elements that carry a SHORT-NAME (and so an AUTOSAR path) and a UUID.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Identifiable {

	/**
	 * Only SHORT-NAME and UUID are mapped in this stub. The schema's LONG-NAME, DESC, CATEGORY and
	 * ADMIN-DATA are not kept.
	 */
	@XmlElement(name = "SHORT-NAME")
	protected String shortName;

	@XmlAttribute(name = "UUID")
	protected String uuid;

	public String getShortName() {
		return shortName;
	}

	public String getUuid() {
		return uuid;
	}
}
