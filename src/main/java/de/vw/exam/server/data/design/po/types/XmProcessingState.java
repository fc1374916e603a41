package de.vw.exam.server.data.design.po.types;

/** Processing state of a change log entry or generator mission (column STATUS holds the literal). */
public enum XmProcessingState {

	/** not processed yet */
	NEW(0, "NEW", "N"),

	/** being processed */
	PROCESSING(1, "PROCESSING", "P"),

	/** processing failed */
	FAILED(2, "FAILED", "F");

	private final int value;

	private final String name;

	private final String literal;

	private XmProcessingState(final int value, final String name, final String literal) {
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
	public static XmProcessingState get(final int value) {
		for (XmProcessingState kind : values()) {
			if (kind.value == value) {
				return kind;
			}
		}
		return null;
	}

	/** @return the kind with the given literal or name, or null */
	public static XmProcessingState get(final String literalOrName) {
		for (XmProcessingState kind : values()) {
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
