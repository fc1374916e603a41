package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TestCaseEntry_Type complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestCaseEntry_Type", propOrder = {

})
@XmlSeeAlso({
		// Listing this nested class makes JAXB bind it together with this type. Without it, the
		// class could be missing from a context built only from TestCaseEntryType.
		TestCaseType.TestCaseEntries.TestCaseEntry.class
})
public class TestCaseEntryType {

	// The empty propOrder on this type maps to xs:all, so Text and Index may appear in either
	// order in a document.
	@XmlElement(name = "Text", required = true)
	protected String text;
	// Index is a primitive, so it can never be null. An absent Index unmarshals as 0, and the
	// field is always written, for example as 0 when never set.
	@XmlElement(name = "Index")
	protected long index;
	@XmlAttribute(name = "Type", required = true)
	protected String type;
	// After unmarshalling this holds the object carrying the matching @XmlID in the same document,
	// not the ID string. A value set here must be such an object for its ID to be written.
	@XmlAttribute(name = "TestLocationRef")
	@XmlIDREF
	@XmlSchemaType(name = "IDREF")
	protected Object testLocationRef;

	/**
	 * Gets the value of the text property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the value of the text property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setText(String value) {
		this.text = value;
	}

	/**
	 * Gets the value of the index property.
	 * 
	 */
	public long getIndex() {
		return index;
	}

	/**
	 * Sets the value of the index property.
	 * 
	 */
	public void setIndex(long value) {
		this.index = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setType(String value) {
		this.type = value;
	}

	/**
	 * Gets the value of the testLocationRef property.
	 * 
	 * @return possible object is {@link Object }
	 * 
	 */
	public Object getTestLocationRef() {
		return testLocationRef;
	}

	/**
	 * Sets the value of the testLocationRef property.
	 * 
	 * @param value
	 *            allowed object is {@link Object }
	 * 
	 */
	public void setTestLocationRef(Object value) {
		this.testLocationRef = value;
	}

}
