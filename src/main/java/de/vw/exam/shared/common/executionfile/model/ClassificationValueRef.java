/*
 * JAXB reference to a classification value: it holds the value object and writes only that value's
 * id as the required ref attribute, so the value needs its id before marshalling.
 */
package de.vw.exam.shared.common.executionfile.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

/**
 * Reference to a classification value of the same file, written as its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClassificationValueRef")
public class ClassificationValueRef {

	@XmlAttribute(name = "ref", required = true)
	@XmlIDREF
	protected ClassificationValueType ref;

	public void setRef(ClassificationValueType value) {
		this.ref = value;
	}
}
