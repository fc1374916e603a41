/*
 * Maps change kinds to the one-letter literals stored in the change log and back.
 */
package de.vw.exam.server.data.design.po.types;

/** Kind of a change written to the change log (column CHANGEKIND of XMGENCHANGELOG holds the literal). */
public enum XmChangeKind {

	/** an element version was created or picked */
	CREATE("C"),

	/** an element version was modified */
	MODIFY("M"),

	/** an element version was deleted or unpicked */
	DELETE("D");

	private final String literal;

	private XmChangeKind(final String literal) {
		this.literal = literal;
	}

	/** @return the name of this kind */
	public String getName() {
		return name();
	}

	/** @return the literal stored for this value */
	public String getLiteral() {
		return literal;
	}

	/** @return the value with the given literal, or null */
	public static XmChangeKind get(final String literal) {
		for (XmChangeKind kind : values()) {
			// A null or unknown literal matches no constant and the result is null; the comparison
			// is case-sensitive, so "c" is not CREATE.
			if (kind.literal.equals(literal)) {
				return kind;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// Because toString gives the literal rather than the name, get, not valueOf, turns it back
		// into a constant.
		return literal;
	}
}
