/*
 * Maps Person_Type: Name and FirstName elements in that order, an Id attribute used as the XML ID,
 * and a RoleRef attribute that refers to another object by its ID. RoleRef has no required flag
 * and is typed Object, so it can hold any object that carries an @XmlID.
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
 * Java class for Person_Type complex type.
 * <p>
 * A person taking part in testing, referred to by its Id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Person_Type", propOrder = { "name", "firstName" })
public class PersonType {

	@XmlElement(name = "Name", required = true)
	protected String name;
	@XmlElement(name = "FirstName", required = true)
	protected String firstName;
	// Other IDREF fields refer to this person by this value after CollapsedStringAdapter has
	// normalised its whitespace.
	@XmlAttribute(name = "Id", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlID
	@XmlSchemaType(name = "ID")
	protected String id;
	// Holds the referenced object itself; its Id is written out.
	@XmlAttribute(name = "RoleRef")
	@XmlIDREF
	@XmlSchemaType(name = "IDREF")
	protected Object roleRef;

}
