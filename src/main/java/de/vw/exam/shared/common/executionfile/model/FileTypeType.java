/*
 * JAXB element with two required attributes, id and version, that name the kind and format version
 * of the exchange file. It has no content and is set on the root as fileType.
 */
package de.vw.exam.shared.common.executionfile.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies the format of an exchange file: its kind and version.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileTypeType")
public class FileTypeType {

	@XmlAttribute(name = "id", required = true)
	protected String id;

	@XmlAttribute(name = "version", required = true)
	protected String version;

	public void setId(String value) {
		this.id = value;
	}

	public void setVersion(String value) {
		this.version = value;
	}
}
