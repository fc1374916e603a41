/*
 * JAXB binding of a test case element of an execution file. Its attributes, optional description,
 * test attributes and classification value references are read from and written to XML through the
 * fields themselves, because the access type is FIELD. Every attribute is kept as text, including
 * runs, retry and expected time. The nested lists are created lazily by their getters. The parent
 * link lies outside the XML and has to be set by whoever builds or reads the tree.
 */
package de.vw.exam.shared.common.executionfile.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A test case (or one variant of it) to execute, with its attributes and classification values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestCaseType", propOrder = { "description", "testAttribute", "classificationValues" })
public class TestCaseType implements IHierarchicalExecutionObject {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "name", required = true)
	protected String name;

	@XmlAttribute(name = "variantName")
	protected String variantName;

	@XmlAttribute(name = "type")
	protected String type;

	@XmlAttribute(name = "runs")
	protected String runs;

	@XmlAttribute(name = "retry")
	protected String retry;

	@XmlAttribute(name = "expectedTime")
	protected String expectedTime;

	@XmlAttribute(name = "state")
	protected String state;

	@XmlAttribute(name = "fullScopedName")
	protected String fullScopedName;

	@XmlElement(name = "description")
	protected String description;

	@XmlElement(name = "testAttribute")
	protected List<TestAttributeType> testAttribute;

	// The field name is what propOrder lists, while each entry appears in XML as its own repeated
	// classificationValue element.
	@XmlElement(name = "classificationValue")
	protected List<ClassificationValueRef> classificationValues;

	// Not written to or read from XML, so after unmarshalling it stays null until setParent is
	// called.
	@XmlTransient
	protected IHierarchicalExecutionObject parent;

	public void setId(String value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setVariantName(String value) {
		this.variantName = value;
	}

	public void setType(String value) {
		this.type = value;
	}

	public void setRuns(String value) {
		this.runs = value;
	}

	public void setRetry(String value) {
		this.retry = value;
	}

	public void setExpectedTime(String value) {
		this.expectedTime = value;
	}

	public void setState(String value) {
		this.state = value;
	}

	public void setFullScopedName(String value) {
		this.fullScopedName = value;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * @return the live list of attributes
	 */
	public List<TestAttributeType> getTestAttribute() {
		// The list is created on first access, so the getter never returns null and callers add
		// entries to the returned list itself.
		if (testAttribute == null) {
			testAttribute = new ArrayList<>();
		}
		return testAttribute;
	}

	/**
	 * @return the live list of classification value references
	 */
	public List<ClassificationValueRef> getClassificationValues() {
		if (classificationValues == null) {
			classificationValues = new ArrayList<>();
		}
		return classificationValues;
	}

	public void setParent(IHierarchicalExecutionObject value) {
		this.parent = value;
	}
}
