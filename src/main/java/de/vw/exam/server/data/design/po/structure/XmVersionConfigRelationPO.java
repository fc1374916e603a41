/*
 * Maps a relation between two version configurations to a JPA entity that consists only of its
 * embedded key, so a relation either exists as a row or does not, and has no other columns. A
 * relation is created and written through setId; no getter exists, so toString is the only place
 * where the key shows.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.po.types.IdObjRelation;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A relation between two version configurations (XMVERSIONCONFIGRELATION): the configuration
 * {@code fromId} is based on (takes the domains not named by its own lines from) the configuration
 * {@code toId}.
 */
@Entity
@Table(name = "XMVERSIONCONFIGRELATION")
public class XmVersionConfigRelationPO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key is the whole row, so storing the same from/to pair twice addresses the same row.
	 */
	@EmbeddedId
	private IdObjRelation id;

	public void setId(final IdObjRelation id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "XmVersionConfigRelationPO(" + id + ")";
	}
}
