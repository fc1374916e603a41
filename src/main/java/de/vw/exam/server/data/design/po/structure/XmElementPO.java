/*
 * Maps the element row shared by all versions of an element on all branches: its id, domain, kind,
 * unique uuid and lock counter. The kind is stored as a short and converted through ElementKind on
 * each read and write.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An element (XMELMT): what stays the same over all its versions on all branches. Model elements,
 * model domains, version pickers and version configurations all have one.
 */
@Entity
@Table(name = "XMELMT")
public class XmElementPO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by callers, since nothing here generates it; XmAbstractVersionControlPO rows join
	 * on this same id.
	 */
	@Id
	@Column(name = "ID")
	private long id;

	/** The model domain the element belongs to; a domain element has its own id here. */
	@Column(name = "DOMAINID")
	private Long domainId;

	/**
	 * Holds the numeric kind value; setElementKind casts it to short, so kind values must fit in
	 * 16 bits.
	 */
	@Column(name = "ELEMENTKIND", nullable = false)
	private short elementKindImpl;

	@Column(name = "UUID", nullable = false, length = 40, unique = true)
	private String uuid;

	/**
	 * XmElementVersionPO reads and writes this counter for every version of the element.
	 */
	@Column(name = "LOCKV", nullable = false)
	private short lockv;

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public Long getDomainId() {
		return domainId;
	}

	public void setDomainId(final Long domainId) {
		this.domainId = domainId;
	}

	public void setElementKindImpl(final short elementKindImpl) {
		this.elementKindImpl = elementKindImpl;
	}

	public ElementKind getElementKind() {
		return ElementKind.get(elementKindImpl);
	}

	public void setElementKind(final ElementKind elementKind) {
		this.elementKindImpl = (short) elementKind.getValue();
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}

	public short getLockv() {
		return lockv;
	}

	public void setLockv(final short lockv) {
		this.lockv = lockv;
	}

	@Override
	public String toString() {
		return "XmElementPO(I" + id + ", " + uuid + ")";
	}
}
