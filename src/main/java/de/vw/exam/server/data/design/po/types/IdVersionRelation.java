/*
 * Composite key of a domain dependency as seen by one picker, embedded by JPA and mapped to three
 * non-null columns. Equality compares all three ids and the hash code draws on all three, so keys
 * that differ only in picker, source or target are distinct.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** Key of a dependency of a model domain on another one (XMDOMAINRELATION), valid in the view of a picker of the depending domain. */
@Embeddable
public class IdVersionRelation implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "PICKERID", nullable = false)
	private long pickerId;

	@Column(name = "FROMELEMENTID", nullable = false)
	private long fromElementId;

	@Column(name = "TOELEMENTID", nullable = false)
	private long toElementId;

	/** Creates an empty key (for JPA). */
	public IdVersionRelation() {
		// for JPA
	}

	/** Creates the key of the dependency of domain {@code fromElementId} on domain {@code toElementId} for the picker. */
	public IdVersionRelation(final long pickerId, final long fromElementId, final long toElementId) {
		this.pickerId = pickerId;
		this.fromElementId = fromElementId;
		this.toElementId = toElementId;
	}

	public long getPickerId() {
		return pickerId;
	}

	public long getFromElementId() {
		return fromElementId;
	}

	public long getToElementId() {
		return toElementId;
	}

	@Override
	public int hashCode() {
		// Picker and source are each multiplied by 31 before the target is added: ids 1, 2 and 3
		// give 1 * 31 + 2 * 31 + 3 = 96.
		return Long.hashCode(pickerId) * 31 + Long.hashCode(fromElementId) * 31 + Long.hashCode(toElementId);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IdVersionRelation)) {
			return false;
		}
		IdVersionRelation o = (IdVersionRelation) obj;
		// All three ids must match and direction counts, so (p, a, b) and (p, b, a) with a
		// different from b are different keys.
		return pickerId == o.pickerId && fromElementId == o.fromElementId && toElementId == o.toElementId;
	}

	@Override
	public String toString() {
		return "IdVersionRelation(" + pickerId + "," + fromElementId + "," + toElementId + ")";
	}
}
