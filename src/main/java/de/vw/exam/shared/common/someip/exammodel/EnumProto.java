/*
 * Named enumeration whose literals are filled in by callers through the list returned by
 * getLiterals.
 */
package de.vw.exam.shared.common.someip.exammodel;

import java.util.ArrayList;
import java.util.List;

/**
 * An enumeration of the imported service: its events, or an enumeration data type.
 */
public class EnumProto {

	private final String name;

	private final List<EnumLiteralProto> literals = new ArrayList<EnumLiteralProto>();

	/**
	 * @param name
	 *            the enumeration name
	 */
	public EnumProto(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the literals in value order of the description (live list)
	 */
	public List<EnumLiteralProto> getLiterals() {
		// The list itself is returned, so callers fill the enumeration by adding to it; its order
		// is the order of adding.
		return literals;
	}
}
