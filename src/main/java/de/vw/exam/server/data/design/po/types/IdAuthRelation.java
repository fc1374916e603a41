/*
 * Composite key of a directed relation between two int subject ids. Equality and hashing use both
 * ids, so (1,2) and (2,1) are different keys.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** Key of a relation between two authorization subjects (user, group or circle ids). */
@Embeddable
public class IdAuthRelation implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "FROMID", nullable = false)
	private int fromId;

	@Column(name = "TOID", nullable = false)
	private int toId;

	/** Creates an empty key (for JPA). */
	public IdAuthRelation() {
		// for JPA
	}

	/** Creates the key of the relation from one subject to the other. */
	public IdAuthRelation(final int fromId, final int toId) {
		this.fromId = fromId;
		this.toId = toId;
	}

	public int getFromId() {
		return fromId;
	}

	public int getToId() {
		return toId;
	}

	@Override
	public int hashCode() {
		// Example: (1,2) gives 33, and so does (0,33); such collisions are resolved by equals.
		// Overflow wraps silently.
		return fromId * 31 + toId;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IdAuthRelation)) {
			return false;
		}
		IdAuthRelation o = (IdAuthRelation) obj;
		// Order matters: the from id is only compared with the other from id.
		return fromId == o.fromId && toId == o.toId;
	}

	@Override
	public String toString() {
		return "IdAuthRelation(" + fromId + "," + toId + ")";
	}
}
