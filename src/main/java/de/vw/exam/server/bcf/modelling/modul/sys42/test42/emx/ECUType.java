/*
 * Maps ECU_Type: a required Name element and a required Id attribute that acts as the ECU's XML
 * ID.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for ECU_Type complex type.
 * <p>
 * An ECU, referred to by its Id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ECU_Type", propOrder = { "name" })
public class ECUType {

	@XmlElement(name = "Name", required = true)
	protected String name;
	// CollapsedStringAdapter normalises the whitespace of the Id, and @XmlID registers the object
	// under that value, so @XmlIDREF fields can hold the ECU object itself.
	@XmlAttribute(name = "Id", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlID
	@XmlSchemaType(name = "ID")
	protected String id;

}
