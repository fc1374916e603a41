package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for TestStructure_Type complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="TestStructure_Type"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="TestStructureElement" type="{http://test42.sys42.vwg/emx}TestStructureElement_Type" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestStructure_Type", propOrder = {
    "testStructureElement"
})
public class TestStructureType {

    // Items are typed as the base class here, while nested children inside an element use the
    // subclass. Both map to the same element name.
    @XmlElement(name = "TestStructureElement")
    protected List<TestStructureElementType> testStructureElement;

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
     * {@link TestStructureElementType }
     * 
     * 
     */
    public List<TestStructureElementType> getTestStructureElement() {
        // Created lazily, so callers never get null. Items added to the returned list become part
        // of this object.
        if (testStructureElement == null) {
            testStructureElement = new ArrayList<TestStructureElementType>();
        }
        return this.testStructureElement;
    }


}
