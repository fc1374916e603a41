/*
 * Binds a test case: its Name, then a TestCaseEntries wrapper holding the TestCaseEntry list, plus
 * an Id attribute that other elements can reference. The nested classes mirror the anonymous
 * schema types, so the entries sit one level below the wrapper element.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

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

	// Written before TestCaseEntries, in the order propOrder fixes.
	@XmlElement(name = "Name", required = true)
	protected String name;
	@XmlElement(name = "TestCaseEntries", required = true)
	protected TestCaseType.TestCaseEntries testCaseEntries;
	// Surrounding and repeated whitespace is collapsed when read. The value is registered as an
	// XML ID, so IDREF attributes resolve to this test case.
	@XmlAttribute(name = "Id", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlID
	@XmlSchemaType(name = "ID")
	protected String id;

	/**
	 * <p>
	 * Java class for anonymous complex type: the entries of a test case.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "testCaseEntry" })
	public static class TestCaseEntries {

		// The entries keep the order of their elements, and each one is a TestCaseEntry_Type with
		// no extra content.
		@XmlElement(name = "TestCaseEntry", required = true)
		protected List<TestCaseType.TestCaseEntries.TestCaseEntry> testCaseEntry;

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
