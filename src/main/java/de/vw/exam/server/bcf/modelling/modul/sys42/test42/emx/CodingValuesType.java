package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for CodingValues_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="CodingValues_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Coding" type="{http://www.example.org/MeasureAUTOSARData}Coding_Type" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodingValues_Type", propOrder = { "coding" })
public class CodingValuesType {

	// The schema requires at least one Coding; the list type does not enforce this.
	@XmlElement(name = "Coding", required = true)
	protected List<CodingType> coding;

	/**
	 * Gets the value of the coding property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the coding property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getCoding().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link CodingType }
	 * 
	 */
	public List<CodingType> getCoding() {
		// Created lazily so callers never get null. An empty list writes no Coding element,
		// although the schema demands one.
		if (coding == null) {
			coding = new ArrayList<CodingType>();
		}
		return this.coding;
	}

}
