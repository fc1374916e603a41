/*
 * JAXB element for a classification value: an id, an optional name, a reference to its dimension,
 * and two reference lists linking it to more generic and more specific values. The lists are
 * created lazily and handed out live, and callers fill them directly.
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
 * A classification value: its dimension, and the values it specialises (generic values) and that
 * specialise it (specific values).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClassificationValueType", propOrder = { "dimension", "genericValues", "specificValues" })
public class ClassificationValueType {

	// Target of every ClassificationValueRef, and the key under which
	// ExamExchangeDataType.addValue registers the value, so it must be set before registering.
	@XmlAttribute(name = "id", required = true)
	@XmlID
	protected String id;

	@XmlAttribute(name = "name")
	protected String name;

	// Written as a dimension element holding only the dimension's id, so the dimension itself has
	// to appear in the file for that id to resolve.
	@XmlElement(name = "dimension")
	protected ClassificationDimensionRef dimension;

	// Each entry becomes its own genericValue element. The two directions are independent lists,
	// so linking two values means adding a reference on each side.
	@XmlElement(name = "genericValue")
	protected List<ClassificationValueRef> genericValues;

	@XmlElement(name = "specificValue")
	protected List<ClassificationValueRef> specificValues;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public void setName(String value) {
		this.name = value;
	}

	public void setDimension(ClassificationDimensionRef value) {
		this.dimension = value;
	}

	/**
	 * @return the live list of the more generic values this value inherits from
	 */
	public List<ClassificationValueRef> getGenericValues() {
		// Created on first access; a list that is never touched stays null and writes nothing.
		if (genericValues == null) {
			genericValues = new ArrayList<>();
		}
		return genericValues;
	}

	/**
	 * @return the live list of the more specific values inheriting from this value
	 */
	public List<ClassificationValueRef> getSpecificValues() {
		if (specificValues == null) {
			specificValues = new ArrayList<>();
		}
		return specificValues;
	}
}
