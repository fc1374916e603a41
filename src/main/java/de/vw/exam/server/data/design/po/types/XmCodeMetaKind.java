/*
 * Reads the stored CODEKIND number back into a kind; the number serves only that lookup and has no
 * getter.
 */
package de.vw.exam.server.data.design.po.types;

/** Kind of a generated code file (column CODEKIND of XMGENCODEMETA). */
public enum XmCodeMetaKind {

	/** a single generated file */
	PYTHON_FILE(0),

	/** a zipped library whose modules are transferred one by one */
	ZIPPED_LIBRARY(1);

	private final int value;

	private XmCodeMetaKind(final int value) {
		this.value = value;
	}

	/** @return the kind with the given value, or null */
	public static XmCodeMetaKind get(final int value) {
		for (XmCodeMetaKind kind : values()) {
			// Any other number, such as 2, gives null.
			if (kind.value == value) {
				return kind;
			}
		}
		return null;
	}
}
