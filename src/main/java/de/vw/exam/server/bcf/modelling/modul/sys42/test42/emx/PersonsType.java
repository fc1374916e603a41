/*
 * Binds the Persons element of the basic data: JAXB reads and writes the field directly, with one
 * list entry per Person element.
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Persons_Type complex type.
 * <p>
 * The persons of the basic data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Persons_Type", propOrder = { "person" })
public class PersonsType {

	// The entries keep the order of the Person elements in the document.
	@XmlElement(name = "Person", required = true)
	protected List<PersonType> person;

}
