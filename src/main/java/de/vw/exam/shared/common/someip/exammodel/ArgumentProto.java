/*
 * Immutable value describing one argument of a generated client operation: its name in the service
 * description, its type key, its direction, an optional Python default and its description.
 * Callers pass all values through the constructor and read them back; getTypedName derives the
 * prefixed name from the name and the type key.
 */
package de.vw.exam.shared.common.someip.exammodel;

import de.vw.exam.shared.common.someip.NameUtil;

/**
 * An argument of an operation of the imported client class.
 */
public class ArgumentProto {

	private final String baseName;

	private final String examtype;

	private final boolean inArg;

	/**
	 * Null means no default value is given.
	 */
	private final String defaultValue;

	private final String description;

	/**
	 * @param baseName
	 *            the name in the service description (the key of the payload element)
	 * @param examtype
	 *            the type key, see {@link de.vw.exam.shared.common.someip.DataTypeHelper}
	 * @param inArg
	 *            true for an input, false for an output argument
	 * @param defaultValue
	 *            the default value as Python text, or null
	 * @param description
	 *            the description, never null
	 */
	public ArgumentProto(String baseName, String examtype, boolean inArg, String defaultValue, String description) {
		this.baseName = baseName;
		this.examtype = examtype;
		this.inArg = inArg;
		this.defaultValue = defaultValue;
		this.description = description;
	}

	public String getBaseName() {
		return baseName;
	}

	/**
	 * @return the name with its type prefix, e.g. "iSpeed" for the integer "speed"
	 */
	public String getTypedName() {
		// The prefix is derived on each call from the base name and the type key, so it always
		// follows the stored type key.
		return NameUtil.getTypedName(baseName, examtype);
	}

	public String getExamtype() {
		return examtype;
	}

	public boolean isInArg() {
		return inArg;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDescription() {
		return description;
	}
}
