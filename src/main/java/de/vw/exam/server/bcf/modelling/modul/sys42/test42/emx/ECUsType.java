package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ECUs_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ECUs_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.example.org/MeasureAUTOSARData}ECU" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECUs_Type", propOrder = { "ecu" })
public class ECUsType {

	// Entries are the nested ECU type, an empty extension of ECUType, so a plain ECUType instance
	// cannot be added. The schema requires at least one entry.
	@XmlElement(name = "ECU", required = true)
	protected List<ECUsType.ECU> ecu;

	/**
	 * Gets the value of the ecu property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the ecu property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getECU().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ECUsType.ECU }
	 * 
	 */
	public List<ECUsType.ECU> getECU() {
		// Created lazily. An empty list writes no ECU element, while the schema requires at least
		// one.
		if (ecu == null) {
			ecu = new ArrayList<ECUsType.ECU>();
		}
		// The live list is returned, so changes go straight into this object.
		return this.ecu;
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
	 *     &lt;extension base="{http://www.example.org/MeasureAUTOSARData}ECU_Type">
	 *     &lt;/extension>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class ECU extends ECUType {

	}

}
