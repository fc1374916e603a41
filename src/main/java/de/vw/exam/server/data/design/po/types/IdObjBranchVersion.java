/*
 * Composite key of one version of an element on a branch. It orders keys by element, then branch,
 * then version, and its hashing matches equals over all three ids. toString and toStringImpl print
 * the same compact form, the latter so callers can append into their own builder.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of one version of an element on a branch: element id, branch id and version id (the key of
 * XMELMTVERSION and of every detail table).
 */
@Embeddable
public class IdObjBranchVersion implements Serializable, Comparable<IdObjBranchVersion> {

	private static final long serialVersionUID = 1L;

	@Column(name = "ELEMENTID", nullable = false)
	private long elementId;

	@Column(name = "BRANCHID", nullable = false)
	private int branchId;

	@Column(name = "VERSIONID", nullable = false)
	private int versionId;

	/** Creates an empty key (for JPA). */
	public IdObjBranchVersion() {
		// for JPA
	}

	/** Creates the key of the given element version. */
	public IdObjBranchVersion(final long elementId, final int branchId, final int versionId) {
		this.elementId = elementId;
		this.branchId = branchId;
		this.versionId = versionId;
	}

	public long getElementId() {
		return elementId;
	}

	public int getBranchId() {
		return branchId;
	}

	public int getVersionId() {
		return versionId;
	}

	@Override
	public int compareTo(final IdObjBranchVersion o) {
		// Example: I1(B2,V9) sorts before I1(B3,V0) because the branch decides before the version
		// is reached.
		int result = Long.compare(elementId, o.elementId);
		if (result == 0) {
			result = Integer.compare(branchId, o.branchId);
		}
		if (result == 0) {
			result = Integer.compare(versionId, o.versionId);
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Each id gets its own weight: (1,2,3) gives 961 + 62 + 3 = 1026. Overflow wraps and only
		// makes collisions more likely.
		return Long.hashCode(elementId) * 31 * 31 + branchId * 31 + versionId;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IdObjBranchVersion)) {
			return false;
		}
		IdObjBranchVersion other = (IdObjBranchVersion) obj;
		// Agrees with compareTo: two keys are equal exactly when compareTo returns 0.
		return elementId == other.elementId && branchId == other.branchId && versionId == other.versionId;
	}

	/**
	 * Appends the prefix and this key to the builder, e.g. "I12(B3,V4)".
	 *
	 * @return the builder
	 */
	public StringBuilder toStringImpl(final StringBuilder sb, final String prefix) {
		// Appends into the given builder and returns it, so calls can be chained without an extra
		// string.
		return sb.append(prefix).append('I').append(elementId).append("(B").append(branchId).append(",V")
				.append(versionId).append(')');
	}

	@Override
	public String toString() {
		// The 32 is only the initial capacity; the builder grows for longer ids.
		return toStringImpl(new StringBuilder(32), "").toString();
	}
}
