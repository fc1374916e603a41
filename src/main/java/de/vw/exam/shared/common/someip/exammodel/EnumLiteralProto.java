/*
 * Immutable name, integer value and description of one enumeration literal, such as an event with
 * its event id.
 */
package de.vw.exam.shared.common.someip.exammodel;

/**
 * A literal of an enumeration: an event of the service or a value of an enumeration data type.
 */
public class EnumLiteralProto {

	private final String name;

	/**
	 * The value is an int; no uniqueness among the literals of one enumeration is checked here.
	 */
	private final int value;

	private final String description;

	/**
	 * @param name
	 *            the literal name
	 * @param value
	 *            the value, e.g. the event id
	 * @param description
	 *            the description, never null
	 */
	public EnumLiteralProto(String name, int value, String description) {
		this.name = name;
		this.value = value;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}
}
