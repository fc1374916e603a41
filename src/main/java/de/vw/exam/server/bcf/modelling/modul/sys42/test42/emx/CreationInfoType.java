package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for CreationInfo_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="CreationInfo_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="CreationDate" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         &lt;element name="User">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;attribute name="PersonRef" use="required" type="{http://www.w3.org/2001/XMLSchema}IDREF" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="Tool" type="{http://www.example.org/MeasureAUTOSARData}Tool_Type"/>
 *       &lt;/all>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreationInfo_Type", propOrder = {})
public class CreationInfoType {

	// Required, but the setter does not check it; a null value leaves CreationDate out, and the
	// document no longer matches the schema.
	@XmlElement(name = "CreationDate", required = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar creationDate;
	// An anonymous inner type that only carries the PersonRef attribute.
	@XmlElement(name = "User", required = true)
	protected CreationInfoType.User user;
	// Required like the other two children; all three may appear in any order.
	@XmlElement(name = "Tool", required = true)
	protected ToolType tool;

	/**
	 * Gets the value of the creationDate property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getCreationDate() {
		return creationDate;
	}

	/**
	 * Sets the value of the creationDate property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setCreationDate(XMLGregorianCalendar value) {
		this.creationDate = value;
	}

	/**
	 * Gets the value of the user property.
	 * 
	 * @return possible object is {@link CreationInfoType.User }
	 * 
	 */
	public CreationInfoType.User getUser() {
		return user;
	}

	/**
	 * Sets the value of the user property.
	 * 
	 * @param value
	 *            allowed object is {@link CreationInfoType.User }
	 * 
	 */
	public void setUser(CreationInfoType.User value) {
		this.user = value;
	}

	/**
	 * Gets the value of the tool property.
	 * 
	 * @return possible object is {@link ToolType }
	 * 
	 */
	public ToolType getTool() {
		return tool;
	}

	/**
	 * Sets the value of the tool property.
	 * 
	 * @param value
	 *            allowed object is {@link ToolType }
	 * 
	 */
	public void setTool(ToolType value) {
		this.tool = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 * <p>
	 * The following schema fragment specifies the expected content contained
	 * within this class.
	 * 
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;attribute name="PersonRef" use="required" type="{http://www.w3.org/2001/XMLSchema}IDREF" />
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class User {

		@XmlAttribute(name = "PersonRef", required = true)
		@XmlIDREF
		@XmlSchemaType(name = "IDREF")
		protected Object personRef;

		/**
		 * Gets the value of the personRef property.
		 * 
		 * @return possible object is {@link Object }
		 * 
		 */
		public Object getPersonRef() {
			// Returns the referenced object, not the ID text.
			return personRef;
		}

		/**
		 * Sets the value of the personRef property.
		 * 
		 * @param value
		 *            allowed object is {@link Object }
		 * 
		 */
		public void setPersonRef(Object value) {
			// The value must be an object with an @XmlID field that is itself part of the same
			// document; otherwise no reference can be written.
			this.personRef = value;
		}

	}

}
