package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for TestLocations_Type complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestLocations_Type", propOrder = {
		"testLocation"
})
public class TestLocationsType {

	// required = true is not checked at runtime without a schema. An empty list marshals with no
	// TestLocation element, which the schema would reject.
	@XmlElement(name = "TestLocation", required = true)
	protected List<TestLocationType> testLocation;

	/**
	 * Gets the value of the testLocation property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the testLocation property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getTestLocation().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link TestLocationType }
	 * 
	 * 
	 */
	public List<TestLocationType> getTestLocation() {
		// The list is created on first access, so a document without TestLocation elements yields
		// an empty list and never null.
		if (testLocation == null) {
			testLocation = new ArrayList<TestLocationType>();
		}
		return this.testLocation;
	}

}
