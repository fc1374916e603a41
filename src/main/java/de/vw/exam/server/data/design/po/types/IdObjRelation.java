/*
 * Composite key of a directed relation between two long object ids. It has no getters, so its ids
 * are only read through equality, hashing and toString.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** Key of a relation between two objects given by their ids (e.g. a configuration based on another one). */
@Embeddable
public class IdObjRelation implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "FROMID", nullable = false)
	private long fromId;

	@Column(name = "TOID", nullable = false)
	private long toId;

	/** Creates an empty key (for JPA). */
	public IdObjRelation() {
		// for JPA
	}

	/** Creates the key of the relation from one object to the other. */
	public IdObjRelation(final long fromId, final long toId) {
		this.fromId = fromId;
		this.toId = toId;
	}

	@Override
	public int hashCode() {
		// Both ids are folded with Long.hashCode; (1,2) gives 1 * 31 + 2 = 33, while (2,1) gives
		// 63.
		return Long.hashCode(fromId) * 31 + Long.hashCode(toId);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IdObjRelation)) {
			return false;
		}
		IdObjRelation o = (IdObjRelation) obj;
		// Direction counts: a relation from 1 to 2 does not equal one from 2 to 1.
		return fromId == o.fromId && toId == o.toId;
	}

	@Override
	public String toString() {
		return "IdObjRelation(" + fromId + "," + toId + ")";
	}
}
