package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TestCases_Type complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestCases_Type", propOrder = {
		"testCase"
})
public class TestCasesType {

	// required = true is not checked at runtime without a schema. An empty list is marshalled with
	// no TestCase element.
	@XmlElement(name = "TestCase", required = true)
	protected List<TestCaseType> testCase;

	/**
	 * Gets the value of the testCase property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the testCase property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getTestCase().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link TestCaseType }
	 * 
	 * 
	 */
	public List<TestCaseType> getTestCase() {
		// The list is created on first access, so a document without TestCase elements gives an
		// empty list rather than null.
		if (testCase == null) {
			testCase = new ArrayList<TestCaseType>();
		}
		return this.testCase;
	}

}
