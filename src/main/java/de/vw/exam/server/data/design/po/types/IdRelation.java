/*
 * Composite key of a relation that starts at one element version and points to an element. It
 * stores the kind as a short code and turns it back into a RelationKind when read. getFromVersion
 * rebuilds the start as an IdObjBranchVersion. All five fields take part in equality and hashing,
 * and the setters can move a key to another start, kind or target.
 */
package de.vw.exam.server.data.design.po.types;

import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a relation (XMRELATION): the version it starts at, its kind and the element it points to.
 * A relation belongs to the version it starts at and points at an element, not at a version.
 */
@Embeddable
public class IdRelation implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "FROMELEMENTID", nullable = false)
	private long fromElementId;

	@Column(name = "FROMBRANCHID", nullable = false)
	private int fromBranchId;

	@Column(name = "FROMVERSIONID", nullable = false)
	private int fromVersionId;

	/**
	 * Holds RelationKind.getValue cast to a short; setRelationTypeImpl writes the code directly,
	 * without a lookup.
	 */
	@Column(name = "RELATIONTYPE", nullable = false)
	private short relationTypeImpl;

	@Column(name = "TOELEMENTID", nullable = false)
	private long toElementId;

	/** Creates an empty key (for JPA). */
	public IdRelation() {
		// for JPA
	}

	/** Creates the key of a relation of the given kind from a version to an element. */
	public IdRelation(final long fromElementId, final int fromBranchId, final int fromVersionId,
			final long toElementId, final RelationKind relationType) {
		this.fromElementId = fromElementId;
		this.fromBranchId = fromBranchId;
		this.fromVersionId = fromVersionId;
		this.toElementId = toElementId;
		// Calling getValue means a null kind throws a NullPointerException here, and the cast
		// keeps only the low 16 bits.
		this.relationTypeImpl = (short) relationType.getValue();
	}

	public long getFromElementId() {
		return fromElementId;
	}

	/**
	 * Every setter changes equals and hashCode, so change fields only while the key is not held in
	 * a hash-based collection.
	 */
	public void setFromElementId(final long fromElementId) {
		this.fromElementId = fromElementId;
	}

	public int getFromBranchId() {
		return fromBranchId;
	}

	public void setFromBranchId(final int fromBranchId) {
		this.fromBranchId = fromBranchId;
	}

	public int getFromVersionId() {
		return fromVersionId;
	}

	public void setFromVersionId(final int fromVersionId) {
		this.fromVersionId = fromVersionId;
	}

	public void setRelationTypeImpl(final short relationTypeImpl) {
		this.relationTypeImpl = relationTypeImpl;
	}

	public RelationKind getRelationType() {
		// Converts the stored code on every call; the short is widened to the parameter type of
		// RelationKind.get.
		return RelationKind.get(relationTypeImpl);
	}

	public long getToElementId() {
		return toElementId;
	}

	public void setToElementId(final long toElementId) {
		this.toElementId = toElementId;
	}

	/** The version this relation starts at. */
	public IdObjBranchVersion getFromVersion() {
		// Returns a new key on each call; changing it does not affect this relation.
		return new IdObjBranchVersion(fromElementId, fromBranchId, fromVersionId);
	}

	@Override
	public int hashCode() {
		// Example: from I1(B2,V3) with kind code 4 to element 5 gives ((31 + 2) * 31 + 3) * 31 + 4
		// + 5 * 17 = 31895. The target only gets weight 17, and overflow wraps.
		return ((Long.hashCode(fromElementId) * 31 + fromBranchId) * 31 + fromVersionId) * 31 + relationTypeImpl
				+ Long.hashCode(toElementId) * 17;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IdRelation)) {
			return false;
		}
		IdRelation o = (IdRelation) obj;
		// Relations that differ only in kind or target are distinct keys, even when they share the
		// same start version.
		return fromElementId == o.fromElementId && fromBranchId == o.fromBranchId && fromVersionId == o.fromVersionId
				&& relationTypeImpl == o.relationTypeImpl && toElementId == o.toElementId;
	}

	@Override
	public String toString() {
		// Prints the raw kind code, not the kind's name: the example above becomes
		// I1(B2,V3)-4->I5.
		return "I" + fromElementId + "(B" + fromBranchId + ",V" + fromVersionId + ")-" + relationTypeImpl + "->I"
				+ toElementId;
	}
}
