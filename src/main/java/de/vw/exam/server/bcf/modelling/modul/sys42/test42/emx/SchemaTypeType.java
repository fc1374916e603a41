/*
 * Maps the two schema kind strings used in XML to enum constants, converting both ways through
 * value() and fromValue().
 */
package de.vw.exam.server.bcf.modelling.modul.sys42.test42.emx;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for SchemaType_Type.
 * 
 */
@XmlType(name = "SchemaType_Type")
@XmlEnum
public enum SchemaTypeType {

	@XmlEnumValue("TestJob")
	TEST_JOB("TestJob"), @XmlEnumValue("TestStructure")
	TEST_STRUCTURE("TestStructure");

	private final String value;

	SchemaTypeType(String v) {
		value = v;
	}

	public String value() {
		return value;
	}

	/**
	 * Scans all constants for an exact, case-sensitive match; unknown or null input ends in
	 * IllegalArgumentException.
	 */
	public static SchemaTypeType fromValue(String v) {
		for (SchemaTypeType c : SchemaTypeType.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

}
