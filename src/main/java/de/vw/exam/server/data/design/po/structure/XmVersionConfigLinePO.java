/*
 * Maps one line of a version configuration to a JPA entity keyed by an embedded composite id,
 * holding the chosen picker and a writable flag. A line holds no reference to its configuration or
 * its picker object; both are reached only through ids.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.po.types.IdVersionConfigLine;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A line of a version configuration (XMVERSIONCONFIGLINE): the picker the configuration uses for
 * one model domain, and whether the domain may be changed through it.
 */
@Entity
@Table(name = "XMVERSIONCONFIGLINE")
public class XmVersionConfigLinePO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key is an embeddable value, so its equality decides row identity: two lines with equal
	 * ids are the same row.
	 */
	@EmbeddedId
	private IdVersionConfigLine id;

	@Column(name = "PICKERID", nullable = false)
	private long pickerId;

	@Column(name = "ISWRITABLE", nullable = false)
	private boolean writable;

	@Column(name = "LOCKV", nullable = false)
	private short lockv;

	public IdVersionConfigLine getId() {
		return id;
	}

	public void setId(final IdVersionConfigLine id) {
		this.id = id;
	}

	public long getPickerId() {
		return pickerId;
	}

	public void setPickerId(final long pickerId) {
		this.pickerId = pickerId;
	}

	public boolean isWritable() {
		return writable;
	}

	public void setWritable(final boolean writable) {
		this.writable = writable;
	}

	public short getLockv() {
		return lockv;
	}

	public void setLockv(final short lockv) {
		this.lockv = lockv;
	}

	@Override
	public String toString() {
		// Appends ", writable" only when the flag is set; for example, a read-only line with
		// picker 42 gives "XmVersionConfigLinePO(<id>, picker I42)".
		return "XmVersionConfigLinePO(" + id + ", picker I" + pickerId + (writable ? ", writable)" : ")");
	}
}
