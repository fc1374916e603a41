// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DYNAMIC-PART-ALTERNATIVE: the I-PDU sent with one selector field code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class DynamicPartAlternative {

	@XmlElement(name = "I-PDU-REF")
	protected Reference<Pdu> iPduRef;

	@XmlElement(name = "SELECTOR-FIELD-CODE")
	protected String selectorFieldCode;

	public Reference<Pdu> getIPduRef() {
		return iPduRef;
	}

	public String getSelectorfieldcode() {
		return selectorFieldCode;
	}
}
