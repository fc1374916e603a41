/*
 * JAXB element for one chapter of a test suite's chapter path: a name attribute, an optional
 * description and the nested next chapter.
 */
package de.vw.exam.shared.common.executionfile.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A chapter (package) on the path to a test suite; it contains the next chapter of the path.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChapterType", propOrder = { "description", "chapter" })
public class ChapterType {

	@XmlAttribute(name = "name", required = true)
	protected String name;

	@XmlElement(name = "description")
	protected String description;

	// Each chapter nests the next one, so the path A/B/C is A holding B holding C. A null chapter
	// ends the path and writes no element.
	@XmlElement(name = "chapter")
	protected ChapterType chapter;

	public void setName(String value) {
		this.name = value;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public void setChapter(ChapterType value) {
		this.chapter = value;
	}
}
