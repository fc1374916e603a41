/*
 * Persists one right of a subject on an element, carried entirely by the embedded
 * IdUserElementRelation key. Since there are no other columns, a right is granted or revoked by
 * adding or removing the entity.
 */
package de.vw.exam.server.data.design.po.authorization;

import de.vw.exam.server.data.design.po.types.IdUserElementRelation;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/** A right (XMAUTHRELUSER2ELEMENT): the user, group or circle has the right on the element (and the elements below it). */
@Entity
@Table(name = "XMAUTHRELUSER2ELEMENT")
public class XmAuthRelUser2ElementPO implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private IdUserElementRelation id;

	public IdUserElementRelation getId() {
		return id;
	}

	public void setId(final IdUserElementRelation id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "XmAuthRelUser2ElementPO(" + id + ")";
	}
}
