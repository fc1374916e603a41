package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for ECUConfiguration_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ECUConfiguration_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="Partnumber" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="Hardware" type="{http://www.example.org/MeasureAUTOSARData}Hardware_Type"/>
 *         &lt;element name="Software" type="{http://www.example.org/MeasureAUTOSARData}Software_Type"/>
 *         &lt;element name="ErrorListEntries" type="{http://www.example.org/MeasureAUTOSARData}ErrorListEntries_Type" minOccurs="0"/>
 *         &lt;element name="CodingValues" type="{http://www.example.org/MeasureAUTOSARData}CodingValues_Type" minOccurs="0"/>
 *         &lt;element name="Evaluation" type="{http://www.example.org/MeasureAUTOSARData}Evaluation_Type" minOccurs="0"/>
 *       &lt;/all>
 *       &lt;attribute name="Id" use="required" type="{http://www.w3.org/2001/XMLSchema}ID" />
 *       &lt;attribute name="ECURef" type="{http://www.w3.org/2001/XMLSchema}IDREF" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECUConfiguration_Type", propOrder = {})
public class ECUConfigurationType {

	// Required but nillable: the element must appear, and a null value is written as an element
	// with xsi:nil="true" rather than being omitted.
	@XmlElement(name = "Partnumber", required = true, nillable = true)
	protected String partnumber;
	@XmlElement(name = "Hardware", required = true)
	protected HardwareType hardware;
	@XmlElement(name = "Software", required = true)
	protected SoftwareType software;
	// ErrorListEntries, CodingValues and Evaluation are optional; null means the element is
	// absent.
	@XmlElement(name = "ErrorListEntries")
	protected ErrorListEntriesType errorListEntries;
	@XmlElement(name = "CodingValues")
	protected CodingValuesType codingValues;
	@XmlElement(name = "Evaluation")
	protected EvaluationType evaluation;
	// The XML ID of this configuration. It must be unique within the document, since IDREFs such
	// as ECURef resolve against it.
	@XmlAttribute(name = "Id", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlID
	@XmlSchemaType(name = "ID")
	protected String id;
	// An optional IDREF, held as the resolved object rather than the ID text; null when the
	// attribute is absent.
	@XmlAttribute(name = "ECURef")
	@XmlIDREF
	@XmlSchemaType(name = "IDREF")
	protected Object ecuRef;

	/**
	 * Gets the value of the partnumber property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPartnumber() {
		return partnumber;
	}

	/**
	 * Sets the value of the partnumber property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPartnumber(String value) {
		this.partnumber = value;
	}

	/**
	 * Gets the value of the hardware property.
	 * 
	 * @return possible object is {@link HardwareType }
	 * 
	 */
	public HardwareType getHardware() {
		return hardware;
	}

	/**
	 * Sets the value of the hardware property.
	 * 
	 * @param value
	 *            allowed object is {@link HardwareType }
	 * 
	 */
	public void setHardware(HardwareType value) {
		this.hardware = value;
	}

	/**
	 * Gets the value of the software property.
	 * 
	 * @return possible object is {@link SoftwareType }
	 * 
	 */
	public SoftwareType getSoftware() {
		return software;
	}

	/**
	 * Sets the value of the software property.
	 * 
	 * @param value
	 *            allowed object is {@link SoftwareType }
	 * 
	 */
	public void setSoftware(SoftwareType value) {
		this.software = value;
	}

	/**
	 * Gets the value of the errorListEntries property.
	 * 
	 * @return possible object is {@link ErrorListEntriesType }
	 * 
	 */
	public ErrorListEntriesType getErrorListEntries() {
		return errorListEntries;
	}

	/**
	 * Sets the value of the errorListEntries property.
	 * 
	 * @param value
	 *            allowed object is {@link ErrorListEntriesType }
	 * 
	 */
	public void setErrorListEntries(ErrorListEntriesType value) {
		this.errorListEntries = value;
	}

	/**
	 * Gets the value of the codingValues property.
	 * 
	 * @return possible object is {@link CodingValuesType }
	 * 
	 */
	public CodingValuesType getCodingValues() {
		return codingValues;
	}

	/**
	 * Sets the value of the codingValues property.
	 * 
	 * @param value
	 *            allowed object is {@link CodingValuesType }
	 * 
	 */
	public void setCodingValues(CodingValuesType value) {
		this.codingValues = value;
	}

	/**
	 * Gets the value of the evaluation property.
	 * 
	 * @return possible object is {@link EvaluationType }
	 * 
	 */
	public EvaluationType getEvaluation() {
		return evaluation;
	}

	/**
	 * Sets the value of the evaluation property.
	 * 
	 * @param value
	 *            allowed object is {@link EvaluationType }
	 * 
	 */
	public void setEvaluation(EvaluationType value) {
		this.evaluation = value;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setId(String value) {
		// The value must be a valid XML ID, so for example no spaces and no leading digit, and it
		// must not collide with any other ID in the document.
		this.id = value;
	}

	/**
	 * Gets the value of the ecuRef property.
	 * 
	 * @return possible object is {@link Object }
	 * 
	 */
	public Object getECURef() {
		// Returns the referenced object; its type depends on which element carries the matching
		// ID.
		return ecuRef;
	}

	/**
	 * Sets the value of the ecuRef property.
	 * 
	 * @param value
	 *            allowed object is {@link Object }
	 * 
	 */
	public void setECURef(Object value) {
		// Takes the target object itself; the ID written out is read from that object's @XmlID
		// field.
		this.ecuRef = value;
	}

}
