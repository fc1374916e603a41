/*
 * Binds a production schedule: a Name element, its own Id attribute as an XML ID, and an optional
 * IDREF attribute that JAXB resolves on reading to the object carrying that Id.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for VPProductionSchedule_Type complex type.
 * <p>
 * A production schedule of a vehicle project, referred to by its Id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VPProductionSchedule_Type", propOrder = { "name" })
public class VPProductionScheduleType {

	// The sole child element, required in the schema.
	@XmlElement(name = "Name", required = true)
	protected String name;
	// Whitespace is collapsed when read; this is the value that other IDREF attributes point to.
	@XmlAttribute(name = "Id", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlID
	@XmlSchemaType(name = "ID")
	protected String id;
	// Holds the referenced object itself; its Id is written out.
	@XmlAttribute(name = "VehicleProjectRef")
	@XmlIDREF
	@XmlSchemaType(name = "IDREF")
	protected Object vehicleProjectRef;

}
