/*
 * Pairs each user state with the one-letter literal stored in USERSTATE; no lookup from literal to
 * state exists here, and toString gives the literal rather than the name.
 */
package de.vw.exam.server.data.design.po.types;

/** State of a user with respect to the directory (column USERSTATE holds the literal). */
public enum XmUserState {

	/** the user exists in the directory */
	ACTIVE("A"),

	/** the user is no longer found in the directory */
	NOT_IN_LDAP("L");

	private final String literal;

	private XmUserState(final String literal) {
		this.literal = literal;
	}

	/** @return the literal stored for this value */
	public String getLiteral() {
		return literal;
	}

	@Override
	public String toString() {
		return literal;
	}
}
