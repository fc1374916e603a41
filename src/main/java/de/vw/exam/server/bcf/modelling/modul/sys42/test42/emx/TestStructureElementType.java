package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Struktureinheit des Pr√ºfobjekts.
 * 
 * <p>Java class for TestStructureElement_Type complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TestStructureElement_Type"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="TestStructureElement" type="{http://test42.sys42.vwg/emx}TestStructureElement_Type" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="TestResults" type="{http://test42.sys42.vwg/emx}ElementTestResults_Type" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="Id" use="required" type="{http://www.w3.org/2001/XMLSchema}ID" /&gt;
 *       &lt;attribute name="Type" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="ObjectRef" use="required" type="{http://www.w3.org/2001/XMLSchema}IDREF" /&gt;
 *       &lt;attribute name="T42ElementId" type="{http://www.w3.org/2001/XMLSchema}long" /&gt;
 *       &lt;attribute name="DiagnosticAddressRefs" type="{http://www.w3.org/2001/XMLSchema}IDREFS" /&gt;
 *       &lt;attribute name="DocumentRefs" type="{http://www.w3.org/2001/XMLSchema}IDREFS" /&gt;
 *       &lt;attribute name="DOORSId" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *       &lt;attribute name="parentId" type="{http://www.w3.org/2001/XMLSchema}IDREF" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestStructureElement_Type", propOrder = {
    "testStructureElement",
    "testResults"
})
@XmlSeeAlso({
    // Registers the nested subclass with the JAXB context whenever this class is bound, so nested
    // child elements can be read into it.
    TestStructureElementType.TestStructureElement.class
})
public class TestStructureElementType {

    // Child elements of the same name nest to any depth. The propOrder on the class writes them
    // before TestResults.
    @XmlElement(name = "TestStructureElement")
    protected List<TestStructureElement> testStructureElement;
    // Optional element. It stays null when the input has no TestResults.
    @XmlElement(name = "TestResults")
    protected ElementTestResultsType testResults;
    // As an XmlID, this value must be unique among all IDs in one document, because the IDREF
    // attributes resolve against it. The adapter trims and collapses whitespace on read, so " A  B
    // " becomes "A B".
    @XmlAttribute(name = "Id", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    // The required flag is a schema constraint. Without schema validation, a missing attribute
    // just leaves the field null.
    @XmlAttribute(name = "Type", required = true)
    protected String type;
    // On read, JAXB resolves the IDREF to the object whose XmlID matches. On write, it emits that
    // object's ID, so the referenced object needs an XmlID property.
    @XmlAttribute(name = "ObjectRef", required = true)
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object objectRef;
    // Boxed Long, so an absent attribute is null rather than 0.
    @XmlAttribute(name = "T42ElementId")
    protected Long t42ElementId;
    // IDREFS holds several IDs in one space-separated attribute. Each ID is resolved to its
    // referenced object.
    @XmlAttribute(name = "DiagnosticAddressRefs")
    @XmlIDREF
    @XmlSchemaType(name = "IDREFS")
    protected List<Object> diagnosticAddressRefs;
    @XmlAttribute(name = "DocumentRefs")
    @XmlIDREF
    @XmlSchemaType(name = "IDREFS")
    protected List<Object> documentRefs;
    @XmlAttribute(name = "DOORSId")
    protected String doorsId;
    // Despite its name, this holds the resolved object, not an ID string.
    @XmlAttribute(name = "parentId")
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object parentId;

    /**
     * Gets the value of the testStructureElement property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the testStructureElement property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getTestStructureElement().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link TestStructureElement }
     * 
     * 
     */
    public List<TestStructureElement> getTestStructureElement() {
        // Created lazily, so callers never get null. With no children the list is empty, and items
        // added to it are marshalled.
        if (testStructureElement == null) {
            testStructureElement = new ArrayList<TestStructureElement>();
        }
        return this.testStructureElement;
    }

    /**
     * Gets the value of the testResults property.
     * 
     * @return
     *     possible object is
     *     {@link ElementTestResultsType }
     *     
     */
    public ElementTestResultsType getTestResults() {
        return testResults;
    }

    /**
     * Sets the value of the testResults property.
     * 
     * @param value
     *     allowed object is
     *     {@link ElementTestResultsType }
     *     
     */
    public void setTestResults(ElementTestResultsType value) {
        this.testResults = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the objectRef property.
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     
     */
    public Object getObjectRef() {
        return objectRef;
    }

    /**
     * Sets the value of the objectRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setObjectRef(Object value) {
        this.objectRef = value;
    }

    /**
     * Gets the value of the t42ElementId property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getT42ElementId() {
        return t42ElementId;
    }

    /**
     * Sets the value of the t42ElementId property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setT42ElementId(Long value) {
        this.t42ElementId = value;
    }

    /**
     * Gets the value of the diagnosticAddressRefs property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the diagnosticAddressRefs property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getDiagnosticAddressRefs().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getDiagnosticAddressRefs() {
        // Created lazily. An empty list writes no attribute.
        if (diagnosticAddressRefs == null) {
            diagnosticAddressRefs = new ArrayList<Object>();
        }
        return this.diagnosticAddressRefs;
    }

    /**
     * Gets the value of the documentRefs property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the documentRefs property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getDocumentRefs().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getDocumentRefs() {
        // Created lazily. An empty list writes no attribute.
        if (documentRefs == null) {
            documentRefs = new ArrayList<Object>();
        }
        return this.documentRefs;
    }

    /**
     * Gets the value of the doorsId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDOORSId() {
        return doorsId;
    }

    /**
     * Sets the value of the doorsId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDOORSId(String value) {
        this.doorsId = value;
    }

    /**
     * Gets the value of the parentId property.
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     
     */
    public Object getParentId() {
        return parentId;
    }

    /**
     * Sets the value of the parentId property.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setParentId(Object value) {
        this.parentId = value;
    }


    /**
     * <p>Java class for anonymous complex type, an extension of TestStructureElement_Type.
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class TestStructureElement
        extends TestStructureElementType
    {


    }

}
