package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Software_Type complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Software_Type")
public class SoftwareType {

	/**
	 * All three attributes are optional. Each getter returns null when its attribute is absent
	 * from the document.
	 */
	@XmlAttribute(name = "SW-Version")
	protected String swVersion;
	/**
	 * The Java names only drop the hyphen and underscores. Documents are matched against the
	 * attribute names in the annotations, so those must stay unchanged.
	 */
	@XmlAttribute(name = "SW-Version_1A9B")
	protected String swVersion1A9B;
	@XmlAttribute(name = "SW-Version_VDS_Dienst")
	protected String swVersionVDSDienst;

	/**
	 * Gets the value of the swVersion property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSWVersion() {
		return swVersion;
	}

	/**
	 * Sets the value of the swVersion property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSWVersion(String value) {
		this.swVersion = value;
	}

	/**
	 * Gets the value of the swVersion1A9B property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSWVersion1A9B() {
		return swVersion1A9B;
	}

	/**
	 * Sets the value of the swVersion1A9B property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSWVersion1A9B(String value) {
		this.swVersion1A9B = value;
	}

	/**
	 * Gets the value of the swVersionVDSDienst property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSWVersionVDSDienst() {
		return swVersionVDSDienst;
	}

	/**
	 * Sets the value of the swVersionVDSDienst property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSWVersionVDSDienst(String value) {
		this.swVersionVDSDienst = value;
	}

}
