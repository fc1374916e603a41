/*
 * Persists one domain-to-circle assignment whose only data is its embedded IdDomainCircleRelation
 * key. A pair of domain and circle therefore exists at most once, and the entity is created and
 * deleted as a whole rather than updated.
 */
package de.vw.exam.server.data.design.po.authorization;

import de.vw.exam.server.data.design.po.types.IdDomainCircleRelation;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/** An assignment of a user circle to a model domain (XMAUTHRELDOMAIN2CIRCLE): the circle {@code toId} works on the domain {@code fromId}. */
@Entity
@Table(name = "XMAUTHRELDOMAIN2CIRCLE")
public class XmAuthRelDomain2CirclePO implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private IdDomainCircleRelation id;

	public IdDomainCircleRelation getId() {
		return id;
	}

	public void setId(final IdDomainCircleRelation id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "XmAuthRelDomain2CirclePO(" + id + ")";
	}
}
