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
 * DYNAMIC-PART of a multiplexed I-PDU.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class DynamicPart extends Identifiable {

	@XmlElementWrapper(name = "DYNAMIC-PART-ALTERNATIVES")
	@XmlElement(name = "DYNAMIC-PART-ALTERNATIVE")
	protected List<DynamicPartAlternative> dynamicPartAlternatives;

	public List<DynamicPartAlternative> getDynamicPartAlternatives() {
		if (dynamicPartAlternatives == null) {
			dynamicPartAlternatives = new ArrayList<DynamicPartAlternative>();
		}
		return dynamicPartAlternatives;
	}
}
