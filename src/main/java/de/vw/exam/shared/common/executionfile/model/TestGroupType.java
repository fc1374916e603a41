/*
 * JAXB binding of a test group element: its attributes, an optional description and one mixed list
 * of nested groups and test cases, which lets a group tree of any depth be read and written. As in
 * the other execution-file types, values are text, the list is created lazily and the parent link
 * is not part of the XML.
 */
package de.vw.exam.shared.common.executionfile.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A test group of a suite: its type ("initialization", "execute", "variants", ...) and the groups
 * and test cases it calls, in call order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestGroupType", propOrder = { "description", "testGroupOrTestCase" })
public class TestGroupType implements IHierarchicalExecutionObject {

	@XmlAttribute(name = "id")
	protected String id;

	@XmlAttribute(name = "name", required = true)
	protected String name;

	@XmlAttribute(name = "type")
	protected String type;

	@XmlAttribute(name = "runs")
	protected String runs;

	@XmlAttribute(name = "state")
	protected String state;

	@XmlElement(name = "description")
	protected String description;

	// The element name picks the class: a testGroup element becomes a TestGroupType and a testCase
	// element a TestCaseType, with list order following document order.
	@XmlElements({ @XmlElement(name = "testGroup", type = TestGroupType.class),
			@XmlElement(name = "testCase", type = TestCaseType.class) })
	protected List<Object> testGroupOrTestCase;

	// Not part of the XML; it must be set explicitly before the tree can be walked upward.
	@XmlTransient
	protected IHierarchicalExecutionObject parent;

	public void setId(String value) {
		this.id = value;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setType(String value) {
		this.type = value;
	}

	public void setRuns(String value) {
		this.runs = value;
	}

	public void setState(String value) {
		this.state = value;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * @return the live list of called groups ({@link TestGroupType}) and test cases
	 *         ({@link TestCaseType})
	 */
	public List<Object> getTestGroupOrTestCase() {
		if (testGroupOrTestCase == null) {
			testGroupOrTestCase = new ArrayList<>();
		}
		return testGroupOrTestCase;
	}

	public void setParent(IHierarchicalExecutionObject value) {
		this.parent = value;
	}
}
