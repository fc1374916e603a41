/*
 * JAXB root of an execution file. Callers set the file type, fill the dimension and value lists
 * through their live getters, and set a suite or a campaign; JAXB writes these in propOrder
 * sequence. Dimensions and values are also registered in transient id maps, so values can be found
 * by id while the tree is built. Those maps are never written and are filled separately from the
 * written lists. The root sits at the top of the IHierarchicalExecutionObject tree and has no
 * parent of its own.
 */
package de.vw.exam.shared.common.executionfile.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of an execution file: the file type, the classification dimensions and values the test
 * cases refer to, and either one test suite or one test campaign.
 */
@XmlRootElement(name = "examExchangeData")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExamExchangeDataType",
		propOrder = { "fileType", "classificationDimensions", "classificationValues", "testSuite", "testCampaign" })
public class ExamExchangeDataType implements IHierarchicalExecutionObject {

	@XmlElement(name = "fileType", required = true)
	protected FileTypeType fileType;

	// Written as one classificationDimensions element that wraps one classificationDimension per
	// entry. A null list omits the wrapper, while an empty list created by the getter writes an
	// empty wrapper.
	@XmlElementWrapper(name = "classificationDimensions")
	@XmlElement(name = "classificationDimension")
	protected List<ClassificationDimensionType> classificationDimensions;

	@XmlElementWrapper(name = "classificationValues")
	@XmlElement(name = "classificationValue")
	protected List<ClassificationValueType> classificationValues;

	// Setting the suite does not clear the campaign, nor the other way round; whichever is set
	// gets written.
	@XmlElement(name = "testSuite")
	protected TestSuiteType testSuite;

	@XmlElement(name = "testCampaign")
	protected TestCampaignType testCampaign;

	/**
	 * Dimensions by id, filled by {@link #addDimension(ClassificationDimensionType)}.
	 */
	@XmlTransient
	private final Map<String, ClassificationDimensionType> dimensionsById = new HashMap<>();

	/**
	 * Values by id, filled by {@link #addValue(ClassificationValueType)}.
	 */
	@XmlTransient
	private final Map<String, ClassificationValueType> valuesById = new HashMap<>();

	public void setFileType(FileTypeType value) {
		this.fileType = value;
	}

	/**
	 * @return the live list of the dimensions written to the file
	 */
	public List<ClassificationDimensionType> getClassificationDimensions() {
		if (classificationDimensions == null) {
			classificationDimensions = new ArrayList<>();
		}
		return classificationDimensions;
	}

	/**
	 * @return the live list of the values written to the file
	 */
	public List<ClassificationValueType> getClassificationValues() {
		if (classificationValues == null) {
			classificationValues = new ArrayList<>();
		}
		return classificationValues;
	}

	/**
	 * Registers a dimension for the lookup by id; adding it to the written list is separate.
	 */
	public void addDimension(ClassificationDimensionType dimension) {
		// A second dimension with the same id replaces the first in the map only; the written list
		// keeps both if both were added to it.
		dimensionsById.put(dimension.getId(), dimension);
	}

	/**
	 * Registers a value for {@link #getValue(String)}; adding it to the written list is separate.
	 */
	public void addValue(ClassificationValueType value) {
		valuesById.put(value.getId(), value);
	}

	/**
	 * @param id the XML id of a classification value
	 * @return the registered value, or null
	 */
	public ClassificationValueType getValue(String id) {
		// Finds only values passed to addValue; a value that was only added to
		// getClassificationValues yields null.
		return valuesById.get(id);
	}

	public void setTestSuite(TestSuiteType value) {
		this.testSuite = value;
	}

	public void setTestCampaign(TestCampaignType value) {
		this.testCampaign = value;
	}
}
