// Stand-in for the JAXB class of the published ASAM FIBEX 3.1 schema (only what the bus-mapping parsers use).
package net.asam.xml310.fbx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

/**
 * fx:FRAME with the instances of the PDUs it carries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FRAME-TYPE")
public class FRAMETYPE {

	@XmlAttribute(name = "ID", required = true)
	@XmlID
	protected String id;

	@XmlElement(name = "PDU-INSTANCES")
	protected FRAMETYPE.PDUINSTANCES pduinstances;

	/**
	 * @return the PDU instances; a frame without fx:PDU-INSTANCES gets an empty one
	 */
	public FRAMETYPE.PDUINSTANCES getPDUINSTANCES() {
		// This stub fills in an empty PDU-INSTANCES when the element is absent, unlike the
		// published JAXB class, whose getter returns the field as unmarshalled, which is null
		// then.
		if (pduinstances == null) {
			pduinstances = new FRAMETYPE.PDUINSTANCES();
		}
		return pduinstances;
	}

	/**
	 * fx:PDU-INSTANCES of a frame.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class PDUINSTANCES {

		@XmlElement(name = "PDU-INSTANCE")
		protected List<PDUINSTANCETYPE> pduinstance;

		public List<PDUINSTANCETYPE> getPDUINSTANCE() {
			if (pduinstance == null) {
				pduinstance = new ArrayList<PDUINSTANCETYPE>();
			}
			return pduinstance;
		}
	}
}
