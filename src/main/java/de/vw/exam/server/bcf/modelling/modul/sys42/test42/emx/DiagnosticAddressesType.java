package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DiagnosticAddresses_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="DiagnosticAddresses_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="DiagnosticAddress" type="{http://www.example.org/MeasureAUTOSARData}DiagnosticAddress_Type" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiagnosticAddresses_Type", propOrder = { "diagnosticAddress" })
public class DiagnosticAddressesType {

	// Required with no minOccurs, so at least one DiagnosticAddress per the schema; the list
	// itself may be empty.
	@XmlElement(name = "DiagnosticAddress", required = true)
	protected List<DiagnosticAddressType> diagnosticAddress;

	/**
	 * Gets the value of the diagnosticAddress property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the diagnosticAddress property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getDiagnosticAddress().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link DiagnosticAddressType }
	 * 
	 */
	public List<DiagnosticAddressType> getDiagnosticAddress() {
		// Created lazily. An empty list writes no DiagnosticAddress element, which the schema does
		// not allow.
		if (diagnosticAddress == null) {
			diagnosticAddress = new ArrayList<DiagnosticAddressType>();
		}
		return this.diagnosticAddress;
	}

}
