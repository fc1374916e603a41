package de.vw.exam.server.data.design.po.types;

/** How an operation or flow is implemented (column IMPLAS of the detail tables). */
public enum XmImplementedAsKind {

	/** not implemented by this element (e.g. an operation of an interface) */
	NOT_IMPLEMENTED_HERE(0, "NOT_IMPLEMENTED_HERE", "NOT_IMPLEMENTED_HERE"),

	/** implemented by a Python body */
	PYTHON_BODY(10, "PYTHON_BODY", "PYTHON_BODY"),

	/** implemented by an activity diagram */
	ACTIVITY_DIAGRAM(30, "ACTIVITY_DIAGRAM", "ACTIVITY_DIAGRAM"),

	/** implemented by a sequence diagram */
	SEQUENCE_DIAGRAM(20, "SEQUENCE_DIAGRAM", "SEQUENCE_DIAGRAM");

	private final int value;

	private final String name;

	private final String literal;

	private XmImplementedAsKind(final int value, final String name, final String literal) {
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
	public static XmImplementedAsKind get(final int value) {
		for (XmImplementedAsKind kind : values()) {
			if (kind.value == value) {
				return kind;
			}
		}
		return null;
	}

	/** @return the kind with the given literal or name, or null */
	public static XmImplementedAsKind get(final String literalOrName) {
		for (XmImplementedAsKind kind : values()) {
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
