package de.vw.exam.server.bcf.modelling.modul.rq;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Klasse für den complex type Stereotype mit den Elementen uuid und tagValue.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Stereotype", namespace = "http://sc.tss.volkswagenag.com", propOrder = { "uuid", "tagValue" })
public class Stereotype {

	// Required, so the uuid element is always written, and before the tagValue entries as
	// propOrder sets.
	@XmlElement(required = true)
	protected String uuid;
	protected List<TagValue> tagValue;

	/**
	 * Ruft den Wert der uuid-Eigenschaft ab.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * Legt den Wert der uuid-Eigenschaft fest.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setUuid(String value) {
		this.uuid = value;
	}

	/**
	 * Gets the value of the tagValue property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, and therefore is not a "setter" method. Any
	 * modification you make to the returned list will be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the tagValue property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getTagValue().add(newItem);
	 * </pre>
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link TagValue }
	 * 
	 * 
	 */
	public List<TagValue> getTagValue() {
		// Created on first access, so this never returns null, even for an object read without
		// tagValue elements.
		if (tagValue == null) {
			tagValue = new ArrayList<TagValue>();
		}
		return this.tagValue;
	}

}
