/*
 * Maps DiagnosticAddress_Type: a required Address element and a required Id attribute that serves
 * as its XML ID.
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
 * Java class for DiagnosticAddress_Type complex type.
 * <p>
 * A diagnostic address of an ECU, referred to by its Id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiagnosticAddress_Type", propOrder = { "address" })
public class DiagnosticAddressType {

	// The required flag describes the schema; JAXB does not enforce it when unmarshalling unless
	// schema validation is switched on.
	@XmlElement(name = "Address", required = true)
	protected String address;
	// As an attribute it is not part of propOrder. As an @XmlID its value is the xs:ID that IDREF
	// lookups match on, after CollapsedStringAdapter has trimmed it and collapsed inner
	// whitespace.
	@XmlAttribute(name = "Id", required = true)
	@XmlJavaTypeAdapter(CollapsedStringAdapter.class)
	@XmlID
	@XmlSchemaType(name = "ID")
	protected String id;

}
