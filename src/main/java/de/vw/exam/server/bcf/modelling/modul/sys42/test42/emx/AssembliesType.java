package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Assemblies_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="Assemblies_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice>
 *         &lt;element name="ActualAssembly" type="{http://www.example.org/MeasureAUTOSARData}Assembly_Type"/>
 *         &lt;element name="NominalAssembly" type="{http://www.example.org/MeasureAUTOSARData}Assembly_Type"/>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Assemblies_Type", propOrder = {})
public class AssembliesType {

	// Schema choice: at most one of the two assemblies is expected. The setters do not check this,
	// so setting both writes XML that breaks the choice.
	@XmlElement(name = "ActualAssembly")
	protected AssemblyType actualAssembly;
	// Null means the element is absent; with a valid document at most one of the two fields is
	// non-null.
	@XmlElement(name = "NominalAssembly")
	protected AssemblyType nominalAssembly;

	/**
	 * Gets the value of the actualAssembly property.
	 * 
	 * @return possible object is {@link AssemblyType }
	 * 
	 */
	public AssemblyType getActualAssembly() {
		return actualAssembly;
	}

	/**
	 * Sets the value of the actualAssembly property.
	 * 
	 * @param value
	 *            allowed object is {@link AssemblyType }
	 * 
	 */
	public void setActualAssembly(AssemblyType value) {
		this.actualAssembly = value;
	}

	/**
	 * Gets the value of the nominalAssembly property.
	 * 
	 * @return possible object is {@link AssemblyType }
	 * 
	 */
	public AssemblyType getNominalAssembly() {
		return nominalAssembly;
	}

	/**
	 * Sets the value of the nominalAssembly property.
	 * 
	 * @param value
	 *            allowed object is {@link AssemblyType }
	 * 
	 */
	public void setNominalAssembly(AssemblyType value) {
		this.nominalAssembly = value;
	}

}
