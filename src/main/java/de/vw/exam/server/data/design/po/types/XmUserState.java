package de.vw.exam.server.data.design.po.types;

/** State of a user with respect to the directory (column USERSTATE holds the literal). */
public enum XmUserState {

	/** the user exists in the directory */
	ACTIVE(0, "ACTIVE", "A"),

	/** the user is no longer found in the directory */
	NOT_IN_LDAP(1, "NOT_IN_LDAP", "L");

	private final int value;

	private final String name;

	private final String literal;

	private XmUserState(final int value, final String name, final String literal) {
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
	public static XmUserState get(final int value) {
		for (XmUserState kind : values()) {
			if (kind.value == value) {
				return kind;
			}
		}
		return null;
	}

	/** @return the kind with the given literal or name, or null */
	public static XmUserState get(final String literalOrName) {
		for (XmUserState kind : values()) {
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
