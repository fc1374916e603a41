/*
 * JAXB meta data entry written with the label as an attribute and the value as element text.
 */
package de.vw.exam.shared.common.executionfile.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One meta data entry of a test suite: a label and its value (element text).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetaDataItemType")
public class MetaDataItemType {

	@XmlAttribute(name = "label", required = true)
	protected String label;

	/**
	 * For example, label Owner and value Team A are written as a metaDataItem element with
	 * label="Owner" and the text Team A. The element name comes from MetaDataType.
	 */
	@XmlValue
	protected String value;

	public void setLabel(String value) {
		this.label = value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
