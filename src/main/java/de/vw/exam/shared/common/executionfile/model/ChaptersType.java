/*
 * JAXB wrapper that holds the outermost chapter of a suite's path. Deeper chapters hang off that
 * chapter, and a null chapter leaves the element empty.
 */
package de.vw.exam.shared.common.executionfile.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The chapter path of a test suite, starting with its outermost chapter; empty for a suite
 * directly below the root.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChaptersType", propOrder = { "chapter" })
public class ChaptersType {

	@XmlElement(name = "chapter")
	protected ChapterType chapter;

	public void setChapter(ChapterType value) {
		this.chapter = value;
	}
}
