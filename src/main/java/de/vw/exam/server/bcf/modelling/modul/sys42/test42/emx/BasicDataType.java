package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for BasicData_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="BasicData_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="Roles" type="{http://www.example.org/MeasureAUTOSARData}Roles_Type" minOccurs="0"/>
 *         &lt;element name="Persons" type="{http://www.example.org/MeasureAUTOSARData}Persons_Type" minOccurs="0"/>
 *         &lt;element name="TestLocations" type="{http://www.example.org/MeasureAUTOSARData}TestLocations_Type" minOccurs="0"/>
 *         &lt;element name="Brands" type="{http://www.example.org/MeasureAUTOSARData}Brands_Type" minOccurs="0"/>
 *         &lt;element name="VehicleProjects" type="{http://www.example.org/MeasureAUTOSARData}VehicleProjects_Type" minOccurs="0"/>
 *         &lt;element name="VPProductionSchedules" type="{http://www.example.org/MeasureAUTOSARData}VPProductionSchedules_Type" minOccurs="0"/>
 *         &lt;element name="DiagnosticAddresses" type="{http://www.example.org/MeasureAUTOSARData}DiagnosticAddresses_Type" minOccurs="0"/>
 *         &lt;element name="ECUs" type="{http://www.example.org/MeasureAUTOSARData}ECUs_Type" minOccurs="0"/>
 *         &lt;element name="FunctionHierarchies" type="{http://www.example.org/MeasureAUTOSARData}FunctionHierarchies_Type" minOccurs="0"/>
 *         &lt;element name="Documents" type="{http://www.example.org/MeasureAUTOSARData}Documents_Type" minOccurs="0"/>
 *       &lt;/all>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BasicData_Type", propOrder = {})
public class BasicDataType {

	// Each field maps to one child of the xs:all group. All are optional, so null means the
	// element is absent, and nothing is written for a null field.
	@XmlElement(name = "Roles")
	protected RolesType roles;
	@XmlElement(name = "Persons")
	protected PersonsType persons;
	@XmlElement(name = "TestLocations")
	protected TestLocationsType testLocations;
	@XmlElement(name = "Brands")
	protected BrandsType brands;
	@XmlElement(name = "VehicleProjects")
	protected VehicleProjectsType vehicleProjects;
	// The XML name comes only from the annotation, so renaming this field does not change the
	// element name VPProductionSchedules.
	@XmlElement(name = "VPProductionSchedules")
	protected VPProductionSchedulesType vpProductionSchedules;
	@XmlElement(name = "DiagnosticAddresses")
	protected DiagnosticAddressesType diagnosticAddresses;
	// The field name ecUs and the element name ECUs differ in case; the annotation alone fixes the
	// XML name.
	@XmlElement(name = "ECUs")
	protected ECUsType ecUs;
	@XmlElement(name = "FunctionHierarchies")
	protected FunctionHierarchiesType functionHierarchies;
	// The empty propOrder on the class lets the xs:all children appear in any order.
	@XmlElement(name = "Documents")
	protected DocumentsType documents;

	/**
	 * Gets the value of the roles property.
	 * 
	 * @return possible object is {@link RolesType }
	 * 
	 */
	public RolesType getRoles() {
		// Null when the document had no Roles element; callers must check before use.
		return roles;
	}

	/**
	 * Sets the value of the roles property.
	 * 
	 * @param value
	 *            allowed object is {@link RolesType }
	 * 
	 */
	public void setRoles(RolesType value) {
		// Passing null drops the Roles element on the next marshal.
		this.roles = value;
	}

	/**
	 * Gets the value of the persons property.
	 * 
	 * @return possible object is {@link PersonsType }
	 * 
	 */
	public PersonsType getPersons() {
		return persons;
	}

	/**
	 * Sets the value of the persons property.
	 * 
	 * @param value
	 *            allowed object is {@link PersonsType }
	 * 
	 */
	public void setPersons(PersonsType value) {
		this.persons = value;
	}

	/**
	 * Gets the value of the testLocations property.
	 * 
	 * @return possible object is {@link TestLocationsType }
	 * 
	 */
	public TestLocationsType getTestLocations() {
		return testLocations;
	}

	/**
	 * Sets the value of the testLocations property.
	 * 
	 * @param value
	 *            allowed object is {@link TestLocationsType }
	 * 
	 */
	public void setTestLocations(TestLocationsType value) {
		this.testLocations = value;
	}

	/**
	 * Gets the value of the brands property.
	 * 
	 * @return possible object is {@link BrandsType }
	 * 
	 */
	public BrandsType getBrands() {
		return brands;
	}

	/**
	 * Sets the value of the brands property.
	 * 
	 * @param value
	 *            allowed object is {@link BrandsType }
	 * 
	 */
	public void setBrands(BrandsType value) {
		this.brands = value;
	}

	/**
	 * Gets the value of the vehicleProjects property.
	 * 
	 * @return possible object is {@link VehicleProjectsType }
	 * 
	 */
	public VehicleProjectsType getVehicleProjects() {
		return vehicleProjects;
	}

	/**
	 * Sets the value of the vehicleProjects property.
	 * 
	 * @param value
	 *            allowed object is {@link VehicleProjectsType }
	 * 
	 */
	public void setVehicleProjects(VehicleProjectsType value) {
		this.vehicleProjects = value;
	}

	/**
	 * Gets the value of the vpProductionSchedules property.
	 * 
	 * @return possible object is {@link VPProductionSchedulesType }
	 * 
	 */
	public VPProductionSchedulesType getVPProductionSchedules() {
		return vpProductionSchedules;
	}

	/**
	 * Sets the value of the vpProductionSchedules property.
	 * 
	 * @param value
	 *            allowed object is {@link VPProductionSchedulesType }
	 * 
	 */
	public void setVPProductionSchedules(
			VPProductionSchedulesType value) {
		this.vpProductionSchedules = value;
	}

	/**
	 * Gets the value of the diagnosticAddresses property.
	 * 
	 * @return possible object is {@link DiagnosticAddressesType }
	 * 
	 */
	public DiagnosticAddressesType getDiagnosticAddresses() {
		return diagnosticAddresses;
	}

	/**
	 * Sets the value of the diagnosticAddresses property.
	 * 
	 * @param value
	 *            allowed object is {@link DiagnosticAddressesType }
	 * 
	 */
	public void setDiagnosticAddresses(DiagnosticAddressesType value) {
		this.diagnosticAddresses = value;
	}

	/**
	 * Gets the value of the ecUs property.
	 * 
	 * @return possible object is {@link ECUsType }
	 * 
	 */
	public ECUsType getECUs() {
		// Returns only the wrapper; the single ECU entries are reached through ECUsType.getECU().
		return ecUs;
	}

	/**
	 * Sets the value of the ecUs property.
	 * 
	 * @param value
	 *            allowed object is {@link ECUsType }
	 * 
	 */
	public void setECUs(ECUsType value) {
		// Null removes the whole ECUs element, not just its entries.
		this.ecUs = value;
	}

	/**
	 * Gets the value of the functionHierarchies property.
	 * 
	 * @return possible object is {@link FunctionHierarchiesType }
	 * 
	 */
	public FunctionHierarchiesType getFunctionHierarchies() {
		return functionHierarchies;
	}

	/**
	 * Sets the value of the functionHierarchies property.
	 * 
	 * @param value
	 *            allowed object is {@link FunctionHierarchiesType }
	 * 
	 */
	public void setFunctionHierarchies(FunctionHierarchiesType value) {
		this.functionHierarchies = value;
	}

	/**
	 * Gets the value of the documents property.
	 * 
	 * @return possible object is {@link DocumentsType }
	 * 
	 */
	public DocumentsType getDocuments() {
		return documents;
	}

	/**
	 * Sets the value of the documents property.
	 * 
	 * @param value
	 *            allowed object is {@link DocumentsType }
	 * 
	 */
	public void setDocuments(DocumentsType value) {
		this.documents = value;
	}

}
