/*
 * Maps one soft lock row, which records that a client process of a user holds an element on a
 * branch, together with when the lock was last set or extended. Expiry and ownership checks on
 * these values are done in SoftLockUtil.
 */
package de.vw.exam.server.data.design.po.softlock;

import de.vw.exam.server.data.design.po.types.IdObjBranch;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A soft lock (XMSOFTLOCK) on an element on a branch: the client process of a user edits it. The
 * lock expires some time after it was last extended (see {@code SoftLockUtil}).
 */
@Entity
@Table(name = "XMSOFTLOCK")
public class XmSoftLockPO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Composite key embedded from the element and branch, so each element holds at most one lock
	 * per branch.
	 */
	@EmbeddedId
	private IdObjBranch id;

	@Column(name = "USERID", nullable = false)
	private int userId;

	/**
	 * Identifies the holding client process; a null value never matches an owner check.
	 */
	@Column(name = "CLIENTPROCESSUUID", length = 255)
	private String clientProcessUuid;

	/** When the lock was set or last extended, in ms. */
	@Column(name = "EXTENDEDAT", nullable = false)
	private long extendedAt;

	public IdObjBranch getId() {
		return id;
	}

	public void setId(final IdObjBranch id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(final int userId) {
		this.userId = userId;
	}

	public String getClientProcessUuid() {
		return clientProcessUuid;
	}

	public void setClientProcessUuid(final String clientProcessUuid) {
		this.clientProcessUuid = clientProcessUuid;
	}

	public long getExtendedAt() {
		return extendedAt;
	}

	public void setExtendedAt(final long extendedAt) {
		this.extendedAt = extendedAt;
	}

	@Override
	public String toString() {
		// Shows only the key and user, leaving out the process id and time.
		return "XmSoftLockPO(" + id + ", user " + userId + ")";
	}
}
