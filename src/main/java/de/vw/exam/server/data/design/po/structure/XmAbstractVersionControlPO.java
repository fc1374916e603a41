/*
 * Holds the columns shared by the version picker and version configuration tables and links each
 * row to the element row with the same ID. The element relation is read only in the mapping, so
 * the id field alone writes the key column and must equal the element's id. Unlike the element
 * versions, these setters record no feature changes, and descriptionSha1 is never computed in this
 * class.
 */
package de.vw.exam.server.data.design.po.structure;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToOne;

/**
 * Base of the version pickers and version configurations: the columns both tables share. The id
 * is the id of the object's element row.
 */
@MappedSuperclass
public abstract class XmAbstractVersionControlPO implements IWithElementPO, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private long id;

	/**
	 * Joined on this row's own ID column and neither insertable nor updatable, so setElement
	 * changes only the in-memory link, never the stored key.
	 */
	@OneToOne(fetch = FetchType.EAGER, optional = false)
	@JoinColumn(name = "ID", insertable = false, updatable = false)
	private XmElementPO element;

	@Column(name = "THENAME", nullable = false, length = 1000)
	private String name;

	@Column(name = "LASTWRITEDATE", nullable = false)
	private long lastWriteDate;

	@Column(name = "LASTWRITEBY", length = 255)
	private String lastWriteBy;

	@Column(name = "LOCKV", nullable = false)
	private short lockv;

	@Column(name = "DESCRSER", columnDefinition = "text")
	private String descriptionSerialized;

	@Column(name = "DESCRSHA1", length = 1000)
	private String descriptionSha1;

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	@Override
	public XmElementPO getElement() {
		return element;
	}

	public void setElement(final XmElementPO element) {
		this.element = element;
	}

	/** @return the uuid of the object's element */
	public String getUuid() {
		// Null-safe: an object whose element is not yet set yields a null uuid instead of
		// throwing.
		return element == null ? null : element.getUuid();
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public long getLastWriteDate() {
		return lastWriteDate;
	}

	public void setLastWriteDate(final long lastWriteDate) {
		this.lastWriteDate = lastWriteDate;
	}

	public String getLastWriteBy() {
		return lastWriteBy;
	}

	public void setLastWriteBy(final String lastWriteBy) {
		this.lastWriteBy = lastWriteBy;
	}

	public short getLockv() {
		return lockv;
	}

	public void setLockv(final short lockv) {
		this.lockv = lockv;
	}

	public String getDescriptionSerialized() {
		return descriptionSerialized;
	}

	public void setDescriptionSerialized(final String descriptionSerialized) {
		this.descriptionSerialized = descriptionSerialized;
	}

	public void setDescriptionSha1(final String descriptionSha1) {
		this.descriptionSha1 = descriptionSha1;
	}
}
