/*
 * JAXB binding of a test suite element. Its identity, state, model configuration and system
 * configurations are attributes, followed by the description, chapter path, meta data and the
 * repeated testGroup elements in propOrder sequence. Like the group and case types, it keeps a
 * parent link outside the XML and creates its group list on first read.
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
 * A test suite to execute under a model configuration and system configurations, with its chapter
 * path, meta data and test groups.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestSuiteType", propOrder = { "description", "chapters", "metaData", "testGroup" })
public class TestSuiteType implements IHierarchicalExecutionObject {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "name", required = true)
	protected String name;

	@XmlAttribute(name = "fullScopedName")
	protected String fullScopedName;

	@XmlAttribute(name = "runs")
	protected String runs;

	@XmlAttribute(name = "state")
	protected String state;

	@XmlAttribute(name = "configName")
	protected String configName;

	@XmlAttribute(name = "configUUID")
	protected String configUUID;

	/**
	 * The system configurations as "uuid name" pairs separated by ';'.
	 */
	@XmlAttribute(name = "systemConfiguration")
	protected String systemConfiguration;

	@XmlElement(name = "description")
	protected String description;

	// Single optional child elements; the setters replace them, and a null value leaves the
	// element out when marshalled.
	@XmlElement(name = "chapters")
	protected ChaptersType chapters;

	@XmlElement(name = "metaData")
	protected MetaDataType metaData;

	// Each group is a separate testGroup element directly under the suite; deeper nesting goes
	// through TestGroupType.
	@XmlElement(name = "testGroup")
	protected List<TestGroupType> testGroup;

	// Transient, so it is null after unmarshalling until set.
	@XmlTransient
	protected IHierarchicalExecutionObject parent;

	public void setId(String value) {
		this.id = value;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setFullScopedName(String value) {
		this.fullScopedName = value;
	}

	public void setRuns(String value) {
		this.runs = value;
	}

	public void setState(String value) {
		this.state = value;
	}

	public void setConfigName(String value) {
		this.configName = value;
	}

	public void setConfigUUID(String value) {
		this.configUUID = value;
	}

	public void setSystemConfiguration(String value) {
		this.systemConfiguration = value;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public void setChapters(ChaptersType value) {
		this.chapters = value;
	}

	public void setMetaData(MetaDataType value) {
		this.metaData = value;
	}

	/**
	 * @return the live list of test groups, in execution order
	 */
	public List<TestGroupType> getTestGroup() {
		// Lazily created and returned as is, so adding to it changes what a later marshal writes.
		if (testGroup == null) {
			testGroup = new ArrayList<>();
		}
		return testGroup;
	}

	public void setParent(IHierarchicalExecutionObject value) {
		this.parent = value;
	}
}
