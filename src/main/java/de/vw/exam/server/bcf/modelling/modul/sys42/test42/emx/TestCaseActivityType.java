package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TestCaseActivity_Type complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestCaseActivity_Type")
public class TestCaseActivityType {

	/**
	 * Both values are plain strings, not ID references, so JAXB does not check them against any
	 * definition. Because required is not enforced on unmarshal, a missing attribute leaves the
	 * field null.
	 */
	@XmlAttribute(name = "TCActivity", required = true)
	protected String tcActivity;
	@XmlAttribute(name = "TCActivityState", required = true)
	protected String tcActivityState;

	/**
	 * Gets the value of the tcActivity property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTCActivity() {
		return tcActivity;
	}

	/**
	 * Sets the value of the tcActivity property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTCActivity(String value) {
		this.tcActivity = value;
	}

	/**
	 * Gets the value of the tcActivityState property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTCActivityState() {
		return tcActivityState;
	}

	/**
	 * Sets the value of the tcActivityState property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTCActivityState(String value) {
		this.tcActivityState = value;
	}

}
