// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * MULTIPLEXED-I-PDU with its dynamic and static parts and the position of its selector field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class MultiplexedIPdu extends Pdu {

	@XmlElementWrapper(name = "DYNAMIC-PARTS")
	@XmlElement(name = "DYNAMIC-PART")
	protected List<DynamicPart> dynamicParts;

	@XmlElementWrapper(name = "STATIC-PARTS")
	@XmlElement(name = "STATIC-PART")
	protected List<StaticPart> staticParts;

	@XmlElement(name = "SELECTOR-FIELD-START-POSITION")
	protected String selectorFieldStartPosition;

	public List<DynamicPart> getDynamicParts() {
		if (dynamicParts == null) {
			dynamicParts = new ArrayList<DynamicPart>();
		}
		return dynamicParts;
	}

	public List<StaticPart> getStaticParts() {
		if (staticParts == null) {
			staticParts = new ArrayList<StaticPart>();
		}
		return staticParts;
	}

	public String getSelectorFieldStartPosition() {
		return selectorFieldStartPosition;
	}
}
