package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TestCaseActivities_Type complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestCaseActivities_Type", propOrder = {
		"testCaseActivity"
})
public class TestCaseActivitiesType {

	// required = true is not enforced at runtime without a schema. An empty list marshals with no
	// TestCaseActivity element, which the schema would reject.
	@XmlElement(name = "TestCaseActivity", required = true)
	protected List<TestCaseActivityType> testCaseActivity;

	/**
	 * Gets the value of the testCaseActivity property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the testCaseActivity property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getTestCaseActivity().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link TestCaseActivityType }
	 * 
	 * 
	 */
	public List<TestCaseActivityType> getTestCaseActivity() {
		// The list is created lazily, so callers get an empty list rather than null when no
		// TestCaseActivity elements were read.
		if (testCaseActivity == null) {
			testCaseActivity = new ArrayList<TestCaseActivityType>();
		}
		return this.testCaseActivity;
	}

}
