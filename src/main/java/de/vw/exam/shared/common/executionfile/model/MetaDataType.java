/*
 * JAXB list of a suite's meta data entries, each written as a metaDataItem element in list order.
 */
package de.vw.exam.shared.common.executionfile.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The meta data entries of a test suite.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MetaDataType", propOrder = { "metaDataItem" })
public class MetaDataType {

	@XmlElement(name = "metaDataItem")
	protected List<MetaDataItemType> metaDataItem;

	/**
	 * @return the live list of entries
	 */
	public List<MetaDataItemType> getMetaDataItem() {
		// Created on first access and returned live, so callers add entries to it directly; a list
		// that is never touched writes no entries.
		if (metaDataItem == null) {
			metaDataItem = new ArrayList<>();
		}
		return metaDataItem;
	}
}
