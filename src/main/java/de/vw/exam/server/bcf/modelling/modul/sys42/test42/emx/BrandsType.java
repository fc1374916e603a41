package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Brands_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="Brands_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Brand" type="{http://www.example.org/MeasureAUTOSARData}Brand_Type" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Brands_Type", propOrder = { "brand" })
public class BrandsType {

	// No minOccurs means the schema requires at least one Brand. The Java list may still be empty,
	// and there is no setter.
	@XmlElement(name = "Brand", required = true)
	protected List<BrandType> brand;

	/**
	 * Gets the value of the brand property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the brand property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getBrand().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link BrandType }
	 * 
	 */
	public List<BrandType> getBrand() {
		// Created lazily. An empty list writes no Brand element, while the schema requires at
		// least one, so callers must add an entry.
		if (brand == null) {
			brand = new ArrayList<BrandType>();
		}
		return this.brand;
	}

}
