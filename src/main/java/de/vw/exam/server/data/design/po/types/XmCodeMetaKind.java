package de.vw.exam.server.data.design.po.types;

/** Kind of a generated code file (column CODEKIND of XMGENCODEMETA). */
public enum XmCodeMetaKind {

	/** a single generated file */
	PYTHON_FILE(0, "PYTHON_FILE", "PYTHON_FILE"),

	/** a zipped library whose modules are transferred one by one */
	ZIPPED_LIBRARY(1, "ZIPPED_LIBRARY", "ZIPPED_LIBRARY");

	private final int value;

	private final String name;

	private final String literal;

	private XmCodeMetaKind(final int value, final String name, final String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	/** @return the value stored for this kind */
	public int getValue() {
		return value;
	}

	/** @return the name of this kind */
	public String getName() {
		return name;
	}

	/** @return the literal of this kind */
	public String getLiteral() {
		return literal;
	}

	/** @return the kind with the given value, or null */
	public static XmCodeMetaKind get(final int value) {
		for (XmCodeMetaKind kind : values()) {
			if (kind.value == value) {
				return kind;
			}
		}
		return null;
	}

	/** @return the kind with the given literal or name, or null */
	public static XmCodeMetaKind get(final String literalOrName) {
		for (XmCodeMetaKind kind : values()) {
			if (kind.literal.equals(literalOrName) || kind.name.equals(literalOrName)) {
				return kind;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return literal;
	}
}
