/*
 * JAXB element for a test campaign: a required name, an optional full scoped name and description,
 * and its suites written as repeated testSuite elements in list order. The parent link serves
 * navigation in memory and is never written.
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
 * A test campaign: test suites, each executed under its own model configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestCampaignType", propOrder = { "description", "testSuite" })
public class TestCampaignType implements IHierarchicalExecutionObject {

	@XmlAttribute(name = "name", required = true)
	protected String name;

	@XmlAttribute(name = "fullScopedName")
	protected String fullScopedName;

	@XmlElement(name = "description")
	protected String description;

	@XmlElement(name = "testSuite")
	protected List<TestSuiteType> testSuite;

	// Transient because the campaign is already written inside its parent's element; following the
	// link back would lead into that parent again.
	@XmlTransient
	protected IHierarchicalExecutionObject parent;

	public void setName(String value) {
		this.name = value;
	}

	public void setFullScopedName(String value) {
		this.fullScopedName = value;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * @return the live list of suites, in execution order
	 */
	public List<TestSuiteType> getTestSuite() {
		// Created on first access and returned live. Adding suites here does not set their parent
		// links.
		if (testSuite == null) {
			testSuite = new ArrayList<>();
		}
		return testSuite;
	}

	public void setParent(IHierarchicalExecutionObject value) {
		this.parent = value;
	}
}
