/*
 * Maps each attachment kind to the integer stored in the database and back.
 */
package de.vw.exam.server.data.design.po.types;

/** Kind of an attachment (column ATTACHMENTTYPE of XMELMTATTACHMENT). */
public enum XmAttachmentKind {

	/** a generic file */
	GENERIC(0),

	/** a rich text document */
	RICH_TEXT_FILE(1),

	/** a Groovy script */
	GROOVY_SCRIPT(2),

	/** a zipped library of Python modules */
	LIB_MODULE(3),

	/** a directive of the test file generator */
	TFS_GENERATOR_DIRECTIVE(4),

	/** a selection statement */
	SELECTION_STATEMENT(5),

	/** a constraint of a classification */
	CLASSIFICATION_CONSTRAINT(6);

	/**
	 * The stored number; it equals the ordinal here, but lookups go through this field rather than
	 * the position.
	 */
	private final int value;

	private XmAttachmentKind(final int value) {
		this.value = value;
	}

	/** @return the value stored for this kind */
	public int getValue() {
		return value;
	}

	/** @return the kind with the given value, or null */
	public static XmAttachmentKind get(final int value) {
		// Linear search over the seven constants; an unknown number such as 7 yields null, so
		// callers must check the result.
		for (XmAttachmentKind kind : values()) {
			if (kind.value == value) {
				return kind;
			}
		}
		return null;
	}
}
