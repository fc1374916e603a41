/*
 * Maps a relation row whose columns all belong to its embedded key, so a relation is created,
 * found and removed by its key alone.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.po.types.IdRelation;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A relation (XMRELATION) of a given kind from an element version to an element. All its data is
 * its key.
 */
@Entity
@Table(name = "XMRELATION")
public class XmElementRelationPO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key holds the source element, branch and version, the target element and the relation
	 * kind, as the named query relatedTo of XmElementVersionPO reads them.
	 */
	@EmbeddedId
	private IdRelation id;

	/** Creates a relation without key. */
	public XmElementRelationPO() {
		// for JPA
	}

	/** Creates the relation with the given key. */
	public XmElementRelationPO(final IdRelation id) {
		this.id = id;
	}

	public IdRelation getId() {
		return id;
	}

	public void setId(final IdRelation id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "XmElementRelationPO(" + id + ")";
	}
}
