/*
 * JAXB label-and-value pair of a test case, written as element text under a required label
 * attribute. Unlike the meta data item, it also has getters, so code can read the attributes back.
 */
package de.vw.exam.shared.common.executionfile.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One attribute of a test case: a label and its value (element text).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestAttributeType")
public class TestAttributeType {

	@XmlAttribute(name = "label", required = true)
	protected String label;

	@XmlValue
	protected String value;

	public String getLabel() {
		return label;
	}

	public void setLabel(String value) {
		this.label = value;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
