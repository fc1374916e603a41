/*
 * Composite key of one right held by a subject on an element: an int subject id, the right as a
 * short code and a long element id. All three decide equality and hashing, and only the element id
 * can be read back.
 */
package de.vw.exam.server.data.design.po.types;

import de.vw.exam.shared.ws1.basetypes.AuthRight;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** Key of a right (XMAUTHRELUSER2ELEMENT): a user, group or circle has a right on an element. */
@Embeddable
public class IdUserElementRelation implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "SUBJECTID", nullable = false)
	private int subjectId;

	/**
	 * Holds AuthRight.getValue cast to a short; it is never turned back into an AuthRight here.
	 */
	@Column(name = "AUTHRIGHT", nullable = false)
	private short rightImpl;

	@Column(name = "ELEMENTID", nullable = false)
	private long elementId;

	/** Creates an empty key (for JPA). */
	public IdUserElementRelation() {
		// for JPA
	}

	/** Creates the key of the subject's right on the element. */
	public IdUserElementRelation(final int subjectId, final AuthRight right, final long elementId) {
		this.subjectId = subjectId;
		// A null right throws a NullPointerException at getValue, and the cast keeps only the low
		// 16 bits.
		this.rightImpl = (short) right.getValue();
		this.elementId = elementId;
	}

	public long getElementId() {
		return elementId;
	}

	@Override
	public int hashCode() {
		// Example: subject 1, right code 2 and element 3 give (31 + 2) * 31 + 3 = 1026; overflow
		// wraps.
		return (subjectId * 31 + rightImpl) * 31 + Long.hashCode(elementId);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IdUserElementRelation)) {
			return false;
		}
		IdUserElementRelation o = (IdUserElementRelation) obj;
		// Each right is its own key, so a subject holding two rights on one element has two keys.
		return subjectId == o.subjectId && rightImpl == o.rightImpl && elementId == o.elementId;
	}

	@Override
	public String toString() {
		return "IdUserElementRelation(" + subjectId + "," + rightImpl + ",I" + elementId + ")";
	}
}
