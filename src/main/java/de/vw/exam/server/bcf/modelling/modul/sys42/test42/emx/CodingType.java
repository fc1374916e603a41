/*
 * Maps Coding_Type: a Name and a Value element, both required, written in the order propOrder
 * sets.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Coding_Type complex type.
 * <p>
 * A coding value of an ECU configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Coding_Type", propOrder = { "name", "value" })
public class CodingType {

	// Without accessors, only JAXB through FIELD access or code in this package or in subclasses
	// reaches these fields.
	@XmlElement(name = "Name", required = true)
	protected String name;
	@XmlElement(name = "Value", required = true)
	protected String value;

}
