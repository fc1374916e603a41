package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TestStructureDefinition_Type complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestStructureDefinition_Type", propOrder = {

})
public class TestStructureDefinitionType {

	// The empty propOrder on this type maps to xs:all. StartPath is kept as the raw string read
	// from the document, with no parsing here.
	@XmlElement(name = "StartPath", required = true)
	protected String startPath;
	// After unmarshalling this holds the object carrying the matching @XmlID in the same document.
	// A value set here must be such an object for its ID to be written back.
	@XmlAttribute(name = "VPProductionScheduleRef", required = true)
	@XmlIDREF
	@XmlSchemaType(name = "IDREF")
	protected Object vpProductionScheduleRef;

	/**
	 * Gets the value of the startPath property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getStartPath() {
		return startPath;
	}

	/**
	 * Sets the value of the startPath property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setStartPath(String value) {
		this.startPath = value;
	}

	/**
	 * Gets the value of the vpProductionScheduleRef property.
	 * 
	 * @return possible object is {@link Object }
	 * 
	 */
	public Object getVPProductionScheduleRef() {
		return vpProductionScheduleRef;
	}

	/**
	 * Sets the value of the vpProductionScheduleRef property.
	 * 
	 * @param value
	 *            allowed object is {@link Object }
	 * 
	 */
	public void setVPProductionScheduleRef(Object value) {
		this.vpProductionScheduleRef = value;
	}

}
