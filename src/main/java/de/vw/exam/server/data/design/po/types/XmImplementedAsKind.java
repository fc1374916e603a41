/*
 * Maps implementation kinds to the numbers stored in IMPLAS and back.
 */
package de.vw.exam.server.data.design.po.types;

/** How an operation or flow is implemented (column IMPLAS of the detail tables). */
public enum XmImplementedAsKind {

	/** not implemented by this element (e.g. an operation of an interface) */
	NOT_IMPLEMENTED_HERE(0),

	/** implemented by a Python body */
	PYTHON_BODY(10),

	/** implemented by an activity diagram */
	ACTIVITY_DIAGRAM(30),

	/** implemented by a sequence diagram */
	SEQUENCE_DIAGRAM(20);

	/**
	 * The numbers are not in declaration order (SEQUENCE_DIAGRAM is 20, ACTIVITY_DIAGRAM 30), so
	 * ordinal and value differ; the column holds this value.
	 */
	private final int value;

	private XmImplementedAsKind(final int value) {
		this.value = value;
	}

	/** @return the value stored for this kind */
	public int getValue() {
		return value;
	}

	/** @return the kind with the given value, or null */
	public static XmImplementedAsKind get(final int value) {
		for (XmImplementedAsKind kind : values()) {
			if (kind.value == value) {
				// An unknown number such as 15 gives null.
				return kind;
			}
		}
		return null;
	}
}
