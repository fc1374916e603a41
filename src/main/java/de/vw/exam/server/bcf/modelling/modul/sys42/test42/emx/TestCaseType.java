package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for TestCase_Type complex type.
 * <p>
 * A test case with its entries, referred to by its Id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestCase_Type", propOrder = { "name", "testCaseEntries" })
public class TestCaseType {

	@XmlElement(name = "Name", required = true)
	protected String name;
	@XmlElement(name = "TestCaseEntries", required = true)
	protected TestCaseType.TestCaseEntries testCaseEntries;
	@XmlAttribute(name = "Id", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlID
	@XmlSchemaType(name = "ID")
	protected String id;

	/**
	 * Gets the value of the name property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the testCaseEntries property.
	 *
	 * @return possible object is {@link TestCaseType.TestCaseEntries }
	 */
	public TestCaseType.TestCaseEntries getTestCaseEntries() {
		return testCaseEntries;
	}

	/**
	 * Sets the value of the testCaseEntries property.
	 *
	 * @param value
	 *            allowed object is {@link TestCaseType.TestCaseEntries }
	 */
	public void setTestCaseEntries(TestCaseType.TestCaseEntries value) {
		this.testCaseEntries = value;
	}

	/**
	 * Gets the value of the id property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setId(String value) {
		this.id = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type: the entries of a test case.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "testCaseEntry" })
	public static class TestCaseEntries {

		@XmlElement(name = "TestCaseEntry", required = true)
		protected List<TestCaseType.TestCaseEntries.TestCaseEntry> testCaseEntry;

		/**
		 * Gets the live list of the testCaseEntry property.
		 *
		 * @return the list, created on first access
		 */
		public List<TestCaseType.TestCaseEntries.TestCaseEntry> getTestCaseEntry() {
			if (testCaseEntry == null) {
				testCaseEntry = new ArrayList<TestCaseType.TestCaseEntries.TestCaseEntry>();
			}
			return this.testCaseEntry;
		}

		/**
		 * <p>
		 * Java class for anonymous complex type: an empty extension of TestCaseEntry_Type.
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class TestCaseEntry extends TestCaseEntryType {

		}
	}

}
