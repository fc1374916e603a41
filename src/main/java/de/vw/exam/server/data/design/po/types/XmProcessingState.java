/*
 * Maps processing states to the one-letter literals in STATUS columns and back; toString also
 * gives the literal.
 */
package de.vw.exam.server.data.design.po.types;

/** Processing state of a change log entry or generator mission (column STATUS holds the literal). */
public enum XmProcessingState {

	/** not processed yet */
	NEW("N"),

	/** being processed */
	PROCESSING("P"),

	/** processing failed */
	FAILED("F");

	private final String literal;

	private XmProcessingState(final String literal) {
		this.literal = literal;
	}

	/** @return the literal stored for this value */
	public String getLiteral() {
		return literal;
	}

	/** @return the value with the given literal, or null */
	public static XmProcessingState get(final String literal) {
		for (XmProcessingState kind : values()) {
			// Exact, case-sensitive match; a null or unknown literal yields null.
			if (kind.literal.equals(literal)) {
				return kind;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// Returning the literal means string concatenation shows the stored letter, not the
		// constant's name.
		return literal;
	}
}
