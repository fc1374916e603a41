package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _ECUManagement_QNAME = new QName("http://test42.sys42.vwg/emx", "ECUManagement");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package:
	 * de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link TestStructureElementType }
	 * 
	 */
	public TestStructureElementType createTestStructureElementType() {
		// Every create method only calls the no-argument constructor, so each new object has all
		// properties unset. Required elements and attributes still have to be filled in by the
		// caller before the output matches the schema.
		return new TestStructureElementType();
	}

	/**
	 * Create an instance of {@link CreationInfoType }
	 * 
	 */
	public CreationInfoType createCreationInfoType() {
		return new CreationInfoType();
	}

	/**
	 * Create an instance of {@link ECUsType }
	 * 
	 */
	public ECUsType createECUsType() {
		return new ECUsType();
	}

	/**
	 * Create an instance of {@link DocumentsType }
	 * 
	 */
	public DocumentsType createDocumentsType() {
		return new DocumentsType();
	}

	/**
	 * Create an instance of {@link TestJobDefinitionType }
	 * 
	 */
	public TestJobDefinitionType createTestJobDefinitionType() {
		return new TestJobDefinitionType();
	}

	/**
	 * Create an instance of {@link TestCaseType }
	 * 
	 */
	public TestCaseType createTestCaseType() {
		return new TestCaseType();
	}

	/**
	 * Create an instance of {@link TestCaseType.TestCaseEntries }
	 * 
	 */
	public TestCaseType.TestCaseEntries createTestCaseTypeTestCaseEntries() {
		// TestCaseEntries is a static nested class, so it is created without any TestCaseType
		// instance. It is attached only when passed to the owning object.
		return new TestCaseType.TestCaseEntries();
	}

	/**
	 * Create an instance of {@link ECUManagementType }
	 * 
	 */
	public ECUManagementType createECUManagementType() {
		// An instance from this method is just the content type. createECUManagement below is what
		// pairs it with the ECUManagement element name in the emx namespace.
		return new ECUManagementType();
	}

	/**
	 * Create an instance of {@link DiagnosticAddressType }
	 * 
	 */
	public DiagnosticAddressType createDiagnosticAddressType() {
		return new DiagnosticAddressType();
	}

	/**
	 * Create an instance of {@link FunctionsType }
	 * 
	 */
	public FunctionsType createFunctionsType() {
		return new FunctionsType();
	}

	/**
	 * Create an instance of {@link TestLocationType }
	 * 
	 */
	public TestLocationType createTestLocationType() {
		return new TestLocationType();
	}

	/**
	 * Create an instance of {@link ToolType }
	 * 
	 */
	public ToolType createToolType() {
		return new ToolType();
	}

	/**
	 * Create an instance of {@link ElementTestResultsType }
	 * 
	 */
	public ElementTestResultsType createElementTestResultsType() {
		return new ElementTestResultsType();
	}

	/**
	 * Create an instance of {@link EvaluationsType }
	 * 
	 */
	public EvaluationsType createEvaluationsType() {
		return new EvaluationsType();
	}

	/**
	 * Create an instance of {@link DiagnosticAddressesType }
	 * 
	 */
	public DiagnosticAddressesType createDiagnosticAddressesType() {
		return new DiagnosticAddressesType();
	}

	/**
	 * Create an instance of {@link VPProductionSchedulesType }
	 * 
	 */
	public VPProductionSchedulesType createVPProductionSchedulesType() {
		return new VPProductionSchedulesType();
	}

	/**
	 * Create an instance of {@link PersonsType }
	 * 
	 */
	public PersonsType createPersonsType() {
		return new PersonsType();
	}

	/**
	 * Create an instance of {@link AssemblyType }
	 * 
	 */
	public AssemblyType createAssemblyType() {
		return new AssemblyType();
	}

	/**
	 * Create an instance of {@link HeaderDataType }
	 * 
	 */
	public HeaderDataType createHeaderDataType() {
		return new HeaderDataType();
	}

	/**
	 * Create an instance of {@link TestStructureDefinitionType }
	 * 
	 */
	public TestStructureDefinitionType createTestStructureDefinitionType() {
		return new TestStructureDefinitionType();
	}

	/**
	 * Create an instance of {@link VPProductionScheduleType }
	 * 
	 */
	public VPProductionScheduleType createVPProductionScheduleType() {
		return new VPProductionScheduleType();
	}

	/**
	 * Create an instance of {@link TestCaseEntryType }
	 * 
	 */
	public TestCaseEntryType createTestCaseEntryType() {
		return new TestCaseEntryType();
	}

	/**
	 * Create an instance of {@link ECUType }
	 * 
	 */
	public ECUType createECUType() {
		return new ECUType();
	}

	/**
	 * Create an instance of {@link SoftwareType }
	 * 
	 */
	public SoftwareType createSoftwareType() {
		return new SoftwareType();
	}

	/**
	 * Create an instance of {@link TestLocationsType }
	 * 
	 */
	public TestLocationsType createTestLocationsType() {
		return new TestLocationsType();
	}

	/**
	 * Create an instance of {@link TCActivityDefinitionsType }
	 * 
	 */
	public TCActivityDefinitionsType createTCActivityDefinitionsType() {
		return new TCActivityDefinitionsType();
	}

	/**
	 * Create an instance of {@link VehicleProjectsType }
	 * 
	 */
	public VehicleProjectsType createVehicleProjectsType() {
		return new VehicleProjectsType();
	}

	/**
	 * Create an instance of {@link AssembliesType }
	 * 
	 */
	public AssembliesType createAssembliesType() {
		return new AssembliesType();
	}

	/**
	 * Create an instance of {@link FunctionHierarchyType }
	 * 
	 */
	public FunctionHierarchyType createFunctionHierarchyType() {
		return new FunctionHierarchyType();
	}

	/**
	 * Create an instance of {@link VehicleProjectType }
	 * 
	 */
	public VehicleProjectType createVehicleProjectType() {
		return new VehicleProjectType();
	}

	/**
	 * Create an instance of {@link TestCaseActivitiesType }
	 * 
	 */
	public TestCaseActivitiesType createTestCaseActivitiesType() {
		return new TestCaseActivitiesType();
	}

	/**
	 * Create an instance of {@link CodingValuesType }
	 * 
	 */
	public CodingValuesType createCodingValuesType() {
		return new CodingValuesType();
	}

	/**
	 * Create an instance of {@link EvaluationType }
	 * 
	 */
	public EvaluationType createEvaluationType() {
		return new EvaluationType();
	}

	/**
	 * Create an instance of {@link RolesType }
	 * 
	 */
	public RolesType createRolesType() {
		return new RolesType();
	}

	/**
	 * Create an instance of {@link DocumentType }
	 * 
	 */
	public DocumentType createDocumentType() {
		return new DocumentType();
	}

	/**
	 * Create an instance of {@link RoleType }
	 * 
	 */
	public RoleType createRoleType() {
		return new RoleType();
	}

	/**
	 * Create an instance of {@link HardwareType }
	 * 
	 */
	public HardwareType createHardwareType() {
		return new HardwareType();
	}

	/**
	 * Create an instance of {@link ErrorListEntriesType }
	 * 
	 */
	public ErrorListEntriesType createErrorListEntriesType() {
		return new ErrorListEntriesType();
	}

	/**
	 * Create an instance of {@link TestCaseActivityType }
	 * 
	 */
	public TestCaseActivityType createTestCaseActivityType() {
		return new TestCaseActivityType();
	}

	/**
	 * Create an instance of {@link CodingType }
	 * 
	 */
	public CodingType createCodingType() {
		return new CodingType();
	}

	/**
	 * Create an instance of {@link PersonType }
	 * 
	 */
	public PersonType createPersonType() {
		return new PersonType();
	}

	/**
	 * Create an instance of {@link MetaDataType }
	 * 
	 */
	public MetaDataType createMetaDataType() {
		return new MetaDataType();
	}

	/**
	 * Create an instance of {@link ErrorListEntryType }
	 * 
	 */
	public ErrorListEntryType createErrorListEntryType() {
		return new ErrorListEntryType();
	}

	/**
	 * Create an instance of {@link BrandType }
	 * 
	 */
	public BrandType createBrandType() {
		return new BrandType();
	}

	/**
	 * Create an instance of {@link BrandsType }
	 * 
	 */
	public BrandsType createBrandsType() {
		return new BrandsType();
	}

	/**
	 * Create an instance of {@link ECUConfigurationType }
	 * 
	 */
	public ECUConfigurationType createECUConfigurationType() {
		return new ECUConfigurationType();
	}

	/**
	 * Create an instance of {@link TestStructureType }
	 * 
	 */
	public TestStructureType createTestStructureType() {
		return new TestStructureType();
	}

	/**
	 * Create an instance of {@link FunctionHierarchiesType }
	 * 
	 */
	public FunctionHierarchiesType createFunctionHierarchiesType() {
		return new FunctionHierarchiesType();
	}

	/**
	 * Create an instance of {@link TCActivityStateDefinitionsType }
	 * 
	 */
	public TCActivityStateDefinitionsType createTCActivityStateDefinitionsType() {
		return new TCActivityStateDefinitionsType();
	}

	/**
	 * Create an instance of {@link TestCasesType }
	 * 
	 */
	public TestCasesType createTestCasesType() {
		return new TestCasesType();
	}

	/**
	 * Create an instance of {@link BasicDataType }
	 * 
	 */
	public BasicDataType createBasicDataType() {
		return new BasicDataType();
	}

	/**
	 * Create an instance of {@link FunctionType }
	 * 
	 */
	public FunctionType createFunctionType() {
		return new FunctionType();
	}

	/**
	 * Create an instance of
	 * {@link TestStructureElementType.TestStructureElement }
	 * 
	 */
	public TestStructureElementType.TestStructureElement createTestStructureElementTypeTestStructureElement() {
		return new TestStructureElementType.TestStructureElement();
	}

	/**
	 * Create an instance of {@link CreationInfoType.User }
	 * 
	 */
	public CreationInfoType.User createCreationInfoTypeUser() {
		return new CreationInfoType.User();
	}

	/**
	 * Create an instance of {@link ECUsType.ECU }
	 * 
	 */
	public ECUsType.ECU createECUsTypeECU() {
		return new ECUsType.ECU();
	}

	/**
	 * Create an instance of {@link DocumentsType.Document }
	 * 
	 */
	public DocumentsType.Document createDocumentsTypeDocument() {
		return new DocumentsType.Document();
	}

	/**
	 * Create an instance of {@link TestJobDefinitionType.TestJobCreator }
	 * 
	 */
	public TestJobDefinitionType.TestJobCreator createTestJobDefinitionTypeTestJobCreator() {
		return new TestJobDefinitionType.TestJobCreator();
	}

	/**
	 * Create an instance of
	 * {@link TestCaseType.TestCaseEntries.TestCaseEntry }
	 * 
	 */
	public TestCaseType.TestCaseEntries.TestCaseEntry createTestCaseTypeTestCaseEntriesTestCaseEntry() {
		// This doubly nested class is named in @XmlSeeAlso on TestCaseEntryType. JAXB therefore
		// binds it whenever TestCaseEntryType is bound, even if this factory is not used.
		return new TestCaseType.TestCaseEntries.TestCaseEntry();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}
	 * {@link ECUManagementType }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://test42.sys42.vwg/emx", name = "ECUManagement")
	public JAXBElement<ECUManagementType> createECUManagement(ECUManagementType value) {
		// A null scope makes JAXB treat this as a global element declaration. If value is null,
		// the element is nil and carries no content.
		return new JAXBElement<ECUManagementType>(_ECUManagement_QNAME, ECUManagementType.class, null, value);
	}

}
