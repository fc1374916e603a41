package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for Assembly_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="Assembly_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ECUConfiguration" type="{http://www.example.org/MeasureAUTOSARData}ECUConfiguration_Type" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="AssemblyDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Assembly_Type", propOrder = { "ecuConfiguration" })
public class AssemblyType {

	// Optional and unbounded, and there is no setter; null until the getter or unmarshalling fills
	// it.
	@XmlElement(name = "ECUConfiguration")
	protected List<ECUConfigurationType> ecuConfiguration;
	// Optional attribute, so null means no AssemblyDate was written or read.
	@XmlAttribute(name = "AssemblyDate")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar assemblyDate;

	/**
	 * Gets the value of the ecuConfiguration property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the ecuConfiguration property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getECUConfiguration().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ECUConfigurationType }
	 * 
	 */
	public List<ECUConfigurationType> getECUConfiguration() {
		// Created lazily so callers never see null, even for an assembly read without any
		// ECUConfiguration.
		if (ecuConfiguration == null) {
			ecuConfiguration = new ArrayList<ECUConfigurationType>();
		}
		// The live list is returned; additions and removals change this object directly.
		return this.ecuConfiguration;
	}

	/**
	 * Gets the value of the assemblyDate property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getAssemblyDate() {
		return assemblyDate;
	}

	/**
	 * Sets the value of the assemblyDate property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setAssemblyDate(XMLGregorianCalendar value) {
		this.assemblyDate = value;
	}

}
