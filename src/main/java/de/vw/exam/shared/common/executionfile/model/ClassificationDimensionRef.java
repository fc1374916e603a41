/*
 * JAXB reference to a dimension: the dimension object is held, but only its id is written, as the
 * ref attribute.
 */
package de.vw.exam.shared.common.executionfile.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlType;

/**
 * Reference to a classification dimension of the same file, written as its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClassificationDimensionRef")
public class ClassificationDimensionRef {

	/**
	 * The referenced dimension needs its id set before marshalling, because that id is the value
	 * written.
	 */
	@XmlAttribute(name = "ref", required = true)
	@XmlIDREF
	protected ClassificationDimensionType ref;

	public void setRef(ClassificationDimensionType value) {
		this.ref = value;
	}
}
