/*
 * Maps Documents_Type as a repeated Document element, each one a subclass of DocumentType, so it
 * carries that type's Name, Location and Id.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Documents_Type complex type.
 * <p>
 * The documents of the basic data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Documents_Type", propOrder = { "document" })
public class DocumentsType {

	// One list holds all Document entries in the order they appear, and JAXB fills it directly
	// through FIELD access; its element type is the nested Document class, not DocumentType.
	@XmlElement(name = "Document", required = true)
	protected List<DocumentsType.Document> document;

	/**
	 * <p>
	 * Java class for anonymous complex type: an empty extension of Document_Type.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Document extends DocumentType {

	}

}
