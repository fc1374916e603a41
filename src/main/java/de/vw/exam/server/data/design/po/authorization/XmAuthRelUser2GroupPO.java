/*
 * Persists one membership link whose only content is the embedded IdAuthRelation key. The same
 * member and container pair cannot be stored twice, and toString shows nothing beyond that key.
 */
package de.vw.exam.server.data.design.po.authorization;

import de.vw.exam.server.data.design.po.types.IdAuthRelation;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/** A membership (XMAUTHRELUSER2GROUP): the user or group {@code fromId} is a member of the group or circle {@code toId}. */
@Entity
@Table(name = "XMAUTHRELUSER2GROUP")
public class XmAuthRelUser2GroupPO implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private IdAuthRelation id;

	public IdAuthRelation getId() {
		return id;
	}

	public void setId(final IdAuthRelation id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "XmAuthRelUser2GroupPO(" + id + ")";
	}
}
