package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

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
 * Java class for TestJobDefinition_Type complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestJobDefinition_Type", propOrder = {

})
public class TestJobDefinitionType {

	// The empty propOrder maps to xs:all, so these elements may appear in any order. TestJobId is
	// a Long wrapper: it is null when absent and then omitted on marshalling, unlike the primitive
	// index in TestCaseEntryType.
	@XmlElement(name = "TestJobId")
	protected Long testJobId;
	@XmlElement(name = "TestJobName", required = true)
	protected String testJobName;
	// This field maps to xs:dateTime, while targetDate below maps to xs:date, so the two fields
	// expect calendars with different sets of fields.
	@XmlElement(name = "TestJobCreationDate", required = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar testJobCreationDate;
	@XmlElement(name = "VDSName")
	protected String vdsName;
	// The creator element holds only a PersonRef reference and no person data of its own.
	@XmlElement(name = "TestJobCreator")
	protected TestJobDefinitionType.TestJobCreator testJobCreator;
	// This field maps to xs:date, so a calendar with only year, month and day set is the form the
	// schema expects.
	@XmlElement(name = "TargetDate")
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar targetDate;
	@XmlElement(name = "Remark")
	protected String remark;
	@XmlElement(name = "PRNumber")
	protected String prNumber;
	// This reference and the next are IDREF attributes. After unmarshalling they hold the
	// referenced objects from the same document, not ID strings. Required is not enforced, so a
	// missing attribute leaves the field null.
	@XmlAttribute(name = "TestLocationRef", required = true)
	@XmlIDREF
	@XmlSchemaType(name = "IDREF")
	protected Object testLocationRef;
	@XmlAttribute(name = "VPProductionScheduleRef", required = true)
	@XmlIDREF
	@XmlSchemaType(name = "IDREF")
	protected Object vpProductionScheduleRef;
	// IDREFS is a single attribute with whitespace-separated IDs. For example, DocumentRefs="d1
	// d2" yields a list of two objects, each resolved by its @XmlID.
	@XmlAttribute(name = "DocumentRefs")
	@XmlIDREF
	@XmlSchemaType(name = "IDREFS")
	protected List<Object> documentRefs;

	/**
	 * Gets the value of the testJobId property.
	 * 
	 * @return possible object is {@link Long }
	 * 
	 */
	public Long getTestJobId() {
		return testJobId;
	}

	/**
	 * Sets the value of the testJobId property.
	 * 
	 * @param value
	 *            allowed object is {@link Long }
	 * 
	 */
	public void setTestJobId(Long value) {
		this.testJobId = value;
	}

	/**
	 * Gets the value of the testJobName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTestJobName() {
		return testJobName;
	}

	/**
	 * Sets the value of the testJobName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTestJobName(String value) {
		this.testJobName = value;
	}

	/**
	 * Gets the value of the testJobCreationDate property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getTestJobCreationDate() {
		return testJobCreationDate;
	}

	/**
	 * Sets the value of the testJobCreationDate property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setTestJobCreationDate(XMLGregorianCalendar value) {
		this.testJobCreationDate = value;
	}

	/**
	 * Gets the value of the vdsName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getVDSName() {
		return vdsName;
	}

	/**
	 * Sets the value of the vdsName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setVDSName(String value) {
		this.vdsName = value;
	}

	/**
	 * Gets the value of the testJobCreator property.
	 * 
	 * @return possible object is {@link TestJobDefinitionType.TestJobCreator }
	 * 
	 */
	public TestJobDefinitionType.TestJobCreator getTestJobCreator() {
		return testJobCreator;
	}

	/**
	 * Sets the value of the testJobCreator property.
	 * 
	 * @param value
	 *            allowed object is {@link TestJobDefinitionType.TestJobCreator }
	 * 
	 */
	public void setTestJobCreator(TestJobDefinitionType.TestJobCreator value) {
		this.testJobCreator = value;
	}

	/**
	 * Gets the value of the targetDate property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getTargetDate() {
		return targetDate;
	}

	/**
	 * Sets the value of the targetDate property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setTargetDate(XMLGregorianCalendar value) {
		this.targetDate = value;
	}

	/**
	 * Gets the value of the remark property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * Sets the value of the remark property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRemark(String value) {
		this.remark = value;
	}

	/**
	 * Gets the value of the prNumber property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPRNumber() {
		return prNumber;
	}

	/**
	 * Sets the value of the prNumber property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPRNumber(String value) {
		this.prNumber = value;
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

	/**
	 * Gets the value of the documentRefs property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the documentRefs property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getDocumentRefs().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Object }
	 * 
	 * 
	 */
	public List<Object> getDocumentRefs() {
		// The list is created lazily, so an absent DocumentRefs attribute gives an empty list
		// rather than null.
		if (documentRefs == null) {
			documentRefs = new ArrayList<Object>();
		}
		return this.documentRefs;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class TestJobCreator {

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
			this.personRef = value;
		}

	}

}
