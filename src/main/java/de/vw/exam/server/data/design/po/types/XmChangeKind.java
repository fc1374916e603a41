package de.vw.exam.server.data.design.po.types;

/** Kind of a change written to the change log (column CHANGEKIND of XMGENCHANGELOG holds the literal). */
public enum XmChangeKind {

	/** an element version was created or picked */
	CREATE(0, "CREATE", "C"),

	/** an element version was modified */
	MODIFY(1, "MODIFY", "M"),

	/** an element version was deleted or unpicked */
	DELETE(2, "DELETE", "D");

	private final int value;

	private final String name;

	private final String literal;

	private XmChangeKind(final int value, final String name, final String literal) {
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
	public static XmChangeKind get(final int value) {
		for (XmChangeKind kind : values()) {
			if (kind.value == value) {
				return kind;
			}
		}
		return null;
	}

	/** @return the kind with the given literal or name, or null */
	public static XmChangeKind get(final String literalOrName) {
		for (XmChangeKind kind : values()) {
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
