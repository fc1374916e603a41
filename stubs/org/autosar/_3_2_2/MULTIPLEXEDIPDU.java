// Stand-in for the JAXB class of the published AUTOSAR 3.2.2 schema (only what the bus-mapping parsers use).
package org.autosar._3_2_2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * MULTIPLEXED-I-PDU with its dynamic and static part.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class MULTIPLEXEDIPDU extends IDENTIFIABLE {

	@XmlElement(name = "DYNAMIC-PART")
	protected MULTIPLEXEDIPDU.DYNAMICPART dynamicpart;

	@XmlElement(name = "STATIC-PART")
	protected STATICPART staticpart;

	public MULTIPLEXEDIPDU.DYNAMICPART getDYNAMICPART() {
		return dynamicpart;
	}

	public STATICPART getSTATICPART() {
		return staticpart;
	}

	/**
	 * DYNAMIC-PART of a multiplexed I-PDU.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class DYNAMICPART {

		@XmlElement(name = "DYNAMIC-PART-ALTERNATIVES")
		protected MULTIPLEXEDIPDU.DYNAMICPART.DYNAMICPARTALTERNATIVES dynamicpartalternatives;

		public MULTIPLEXEDIPDU.DYNAMICPART.DYNAMICPARTALTERNATIVES getDYNAMICPARTALTERNATIVES() {
			return dynamicpartalternatives;
		}

		/**
		 * DYNAMIC-PART-ALTERNATIVES of a dynamic part.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class DYNAMICPARTALTERNATIVES {

			@XmlElement(name = "DYNAMIC-PART-ALTERNATIVE")
			protected List<DYNAMICPARTALTERNATIVE> dynamicpartalternatives;

			public List<DYNAMICPARTALTERNATIVE> getDYNAMICPARTALTERNATIVES() {
				if (dynamicpartalternatives == null) {
					dynamicpartalternatives = new ArrayList<DYNAMICPARTALTERNATIVE>();
				}
				return dynamicpartalternatives;
			}
		}
	}
}
