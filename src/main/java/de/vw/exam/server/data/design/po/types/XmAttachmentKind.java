package de.vw.exam.server.data.design.po.types;

/** Kind of an attachment (column ATTACHMENTTYPE of XMELMTATTACHMENT). */
public enum XmAttachmentKind {

	/** a generic file */
	GENERIC(0, "GENERIC", "GENERIC"),

	/** a rich text document */
	RICH_TEXT_FILE(1, "RICH_TEXT_FILE", "RICH_TEXT_FILE"),

	/** a Groovy script */
	GROOVY_SCRIPT(2, "GROOVY_SCRIPT", "GROOVY_SCRIPT"),

	/** a zipped library of Python modules */
	LIB_MODULE(3, "LIB_MODULE", "LIB_MODULE"),

	/** a directive of the test file generator */
	TFS_GENERATOR_DIRECTIVE(4, "TFS_GENERATOR_DIRECTIVE", "TFS_GENERATOR_DIRECTIVE"),

	/** a selection statement */
	SELECTION_STATEMENT(5, "SELECTION_STATEMENT", "SELECTION_STATEMENT"),

	/** a constraint of a classification */
	CLASSIFICATION_CONSTRAINT(6, "CLASSIFICATION_CONSTRAINT", "CLASSIFICATION_CONSTRAINT");

	private final int value;

	private final String name;

	private final String literal;

	private XmAttachmentKind(final int value, final String name, final String literal) {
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
	public static XmAttachmentKind get(final int value) {
		for (XmAttachmentKind kind : values()) {
			if (kind.value == value) {
				return kind;
			}
		}
		return null;
	}

	/** @return the kind with the given literal or name, or null */
	public static XmAttachmentKind get(final String literalOrName) {
		for (XmAttachmentKind kind : values()) {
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
