/*
 * Immutable pair of an attribute name and its type key for the generated client class, whose
 * prefixed name is derived on each call.
 */
package de.vw.exam.shared.common.someip.exammodel;

import de.vw.exam.shared.common.someip.NameUtil;

/**
 * An attribute of the imported client class, e.g. its service configuration or its transporters.
 */
public class AttributeProto {

	private final String name;

	private final String examtype;

	/**
	 * @param name
	 *            the name without type prefix, e.g. "UDPTransporter"
	 * @param examtype
	 *            the type key, see {@link de.vw.exam.shared.common.someip.DataTypeHelper}
	 */
	public AttributeProto(String name, String examtype) {
		this.name = name;
		this.examtype = examtype;
	}

	/**
	 * @return the name with its type prefix, e.g. "aUDPTransporter"
	 */
	public String getTypedName() {
		// The prefix comes from the type key, so two attributes with the same name but different
		// type keys get different typed names.
		return NameUtil.getTypedName(name, examtype);
	}

	public String getExamtype() {
		return examtype;
	}
}
