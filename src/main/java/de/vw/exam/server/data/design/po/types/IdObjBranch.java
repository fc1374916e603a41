/*
 * Composite key of one element on one branch, without a version. Both ids decide equality and
 * hashing, and toString prints a short form.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** Key of an element on a branch (soft locks are held per element and branch). */
@Embeddable
public class IdObjBranch implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "ELEMENTID", nullable = false)
	private long elementId;

	@Column(name = "BRANCHID", nullable = false)
	private int branchId;

	/** Creates an empty key (for JPA). */
	public IdObjBranch() {
		// for JPA
	}

	/** Creates the key of the element on the branch. */
	public IdObjBranch(final long elementId, final int branchId) {
		this.elementId = elementId;
		this.branchId = branchId;
	}

	public long getElementId() {
		return elementId;
	}

	public int getBranchId() {
		return branchId;
	}

	@Override
	public int hashCode() {
		// Example: element 1 on branch 2 gives 1 * 31 + 2 = 33; collisions are left to equals.
		return Long.hashCode(elementId) * 31 + branchId;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IdObjBranch)) {
			return false;
		}
		IdObjBranch other = (IdObjBranch) obj;
		return elementId == other.elementId && branchId == other.branchId;
	}

	@Override
	public String toString() {
		// Prints element 5 on branch 2 as I5(B2), the same style as the versioned key without the
		// version.
		return "I" + elementId + "(B" + branchId + ")";
	}
}
