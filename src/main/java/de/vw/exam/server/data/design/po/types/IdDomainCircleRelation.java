/*
 * Composite key linking a long domain id to an int circle id. Both ids take part in equality and
 * hashing, and the key keeps no other state.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** Key of the relation of a model domain (element id) to a user circle. */
@Embeddable
public class IdDomainCircleRelation implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "DOMAINID", nullable = false)
	private long fromId;

	@Column(name = "CIRCLEID", nullable = false)
	private int toId;

	/** Creates an empty key (for JPA). */
	public IdDomainCircleRelation() {
		// for JPA
	}

	/** Creates the key of the relation of the domain to the circle. */
	public IdDomainCircleRelation(final long fromId, final int toId) {
		this.fromId = fromId;
		this.toId = toId;
	}

	public long getFromId() {
		return fromId;
	}

	public int getToId() {
		return toId;
	}

	@Override
	public int hashCode() {
		// Long.hashCode folds the high and low halves of the id, so (1,2) hashes to 33 while ids
		// differing only above bit 31 can still collide.
		return Long.hashCode(fromId) * 31 + toId;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IdDomainCircleRelation)) {
			return false;
		}
		IdDomainCircleRelation o = (IdDomainCircleRelation) obj;
		// Compares both ids exactly, so a domain paired with two circles makes two distinct keys.
		return fromId == o.fromId && toId == o.toId;
	}

	@Override
	public String toString() {
		return "IdDomainCircleRelation(" + fromId + "," + toId + ")";
	}
}
