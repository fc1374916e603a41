/*
 * JAXB element for a classification dimension: an id that other elements refer to, an optional
 * name, and value references written as repeated value elements.
 */
package de.vw.exam.shared.common.executionfile.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlType;

/**
 * A classification dimension with references to its values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClassificationDimensionType", propOrder = { "values" })
public class ClassificationDimensionType {

	// This is the id that ClassificationDimensionRef writes. As an XML ID, it must be unique among
	// all ids in one file.
	@XmlAttribute(name = "id", required = true)
	@XmlID
	protected String id;

	@XmlAttribute(name = "name")
	protected String name;

	@XmlElement(name = "value")
	protected List<ClassificationValueRef> values;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public void setName(String value) {
		this.name = value;
	}

	/**
	 * @return the live list of value references
	 */
	public List<ClassificationValueRef> getValues() {
		// Created on first access, so a dimension whose list was never touched writes no value
		// elements.
		if (values == null) {
			values = new ArrayList<>();
		}
		return values;
	}
}
