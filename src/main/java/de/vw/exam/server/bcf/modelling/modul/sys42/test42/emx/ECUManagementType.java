package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ECUManagement_Type complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ECUManagement_Type">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="MetaData" type="{http://www.example.org/MeasureAUTOSARData}MetaData_Type"/>
 *         &lt;element name="BasicData" type="{http://www.example.org/MeasureAUTOSARData}BasicData_Type" minOccurs="0"/>
 *         &lt;element name="HeaderData" type="{http://www.example.org/MeasureAUTOSARData}HeaderData_Type"/>
 *         &lt;element name="Assemblies" type="{http://www.example.org/MeasureAUTOSARData}Assemblies_Type" minOccurs="0"/>
 *         &lt;element name="TestStructure" type="{http://www.example.org/MeasureAUTOSARData}TestStructure_Type" minOccurs="0"/>
 *         &lt;element name="Functions" type="{http://www.example.org/MeasureAUTOSARData}Functions_Type" minOccurs="0"/>
 *         &lt;element name="TestCases" type="{http://www.example.org/MeasureAUTOSARData}TestCases_Type" minOccurs="0"/>
 *       &lt;/all>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECUManagement_Type", propOrder = {})
public class ECUManagementType {

	// MetaData and HeaderData are the only required children; all the others may be null.
	@XmlElement(name = "MetaData", required = true)
	protected MetaDataType metaData;
	// Optional; null means the document carries no basic data block.
	@XmlElement(name = "BasicData")
	protected BasicDataType basicData;
	@XmlElement(name = "HeaderData", required = true)
	protected HeaderDataType headerData;
	// A wrapper holding either an actual or a nominal assembly, per its schema choice.
	@XmlElement(name = "Assemblies")
	protected AssembliesType assemblies;
	@XmlElement(name = "TestStructure")
	protected TestStructureType testStructure;
	// TestStructure, Functions and TestCases are optional and may appear in any order, as the
	// empty propOrder allows.
	@XmlElement(name = "Functions")
	protected FunctionsType functions;
	@XmlElement(name = "TestCases")
	protected TestCasesType testCases;

	/**
	 * Gets the value of the metaData property.
	 * 
	 * @return possible object is {@link MetaDataType }
	 * 
	 */
	public MetaDataType getMetaData() {
		// Not null for a schema-valid document; an object built in code may still return null.
		return metaData;
	}

	/**
	 * Sets the value of the metaData property.
	 * 
	 * @param value
	 *            allowed object is {@link MetaDataType }
	 * 
	 */
	public void setMetaData(MetaDataType value) {
		// Null leaves out the required MetaData element, and the written document then fails the
		// schema.
		this.metaData = value;
	}

	/**
	 * Gets the value of the basicData property.
	 * 
	 * @return possible object is {@link BasicDataType }
	 * 
	 */
	public BasicDataType getBasicData() {
		return basicData;
	}

	/**
	 * Sets the value of the basicData property.
	 * 
	 * @param value
	 *            allowed object is {@link BasicDataType }
	 * 
	 */
	public void setBasicData(BasicDataType value) {
		this.basicData = value;
	}

	/**
	 * Gets the value of the headerData property.
	 * 
	 * @return possible object is {@link HeaderDataType }
	 * 
	 */
	public HeaderDataType getHeaderData() {
		// Required like MetaData, but only guaranteed for documents that were valid when read.
		return headerData;
	}

	/**
	 * Sets the value of the headerData property.
	 * 
	 * @param value
	 *            allowed object is {@link HeaderDataType }
	 * 
	 */
	public void setHeaderData(HeaderDataType value) {
		this.headerData = value;
	}

	/**
	 * Gets the value of the assemblies property.
	 * 
	 * @return possible object is {@link AssembliesType }
	 * 
	 */
	public AssembliesType getAssemblies() {
		return assemblies;
	}

	/**
	 * Sets the value of the assemblies property.
	 * 
	 * @param value
	 *            allowed object is {@link AssembliesType }
	 * 
	 */
	public void setAssemblies(AssembliesType value) {
		this.assemblies = value;
	}

	/**
	 * Gets the value of the testStructure property.
	 * 
	 * @return possible object is {@link TestStructureType }
	 * 
	 */
	public TestStructureType getTestStructure() {
		return testStructure;
	}

	/**
	 * Sets the value of the testStructure property.
	 * 
	 * @param value
	 *            allowed object is {@link TestStructureType }
	 * 
	 */
	public void setTestStructure(TestStructureType value) {
		this.testStructure = value;
	}

	/**
	 * Gets the value of the functions property.
	 * 
	 * @return possible object is {@link FunctionsType }
	 * 
	 */
	public FunctionsType getFunctions() {
		return functions;
	}

	/**
	 * Sets the value of the functions property.
	 * 
	 * @param value
	 *            allowed object is {@link FunctionsType }
	 * 
	 */
	public void setFunctions(FunctionsType value) {
		this.functions = value;
	}

	/**
	 * Gets the value of the testCases property.
	 * 
	 * @return possible object is {@link TestCasesType }
	 * 
	 */
	public TestCasesType getTestCases() {
		return testCases;
	}

	/**
	 * Sets the value of the testCases property.
	 * 
	 * @param value
	 *            allowed object is {@link TestCasesType }
	 * 
	 */
	public void setTestCases(TestCasesType value) {
		this.testCases = value;
	}

}
