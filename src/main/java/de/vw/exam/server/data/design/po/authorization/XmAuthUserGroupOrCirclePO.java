/*
 * Base of the subject hierarchy, mapped as a single table. JPA picks XmAuthUserPO, XmAuthGroupPO
 * or XmAuthCirclePO for each row by its one-character DISCRIMINATOR column, and the subclasses add
 * their own columns to the same table. The base holds the id, name, description and lock counter
 * shared by all three. The is-methods classify a loaded object by its Java type, which matches the
 * discriminator it was loaded with.
 */
package de.vw.exam.server.data.design.po.authorization;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A subject of the authorization (XMAUTHUSERGROUP, one table for all): a user (discriminator "U"),
 * a user group ("G") or a user circle ("C"). Rights on elements are given to subjects; users are
 * members of groups, groups of circles; circles are assigned to model domains.
 */
@Entity
@Table(name = "XMAUTHUSERGROUP")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DISCRIMINATOR", discriminatorType = DiscriminatorType.STRING, length = 1)
public abstract class XmAuthUserGroupOrCirclePO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No generated value is declared, so the id has to be set before the subject is persisted.
	 */
	@Id
	@Column(name = "ID")
	private int id;

	@Column(name = "THENAME", nullable = false, length = 255)
	private String name;

	@Column(name = "DESCRIPTION", length = 4000)
	private String description;

	@Column(name = "LOCKV", nullable = false)
	private short lockv;

	/** Whether the changes of this subject are to be written to the change records when saved. */
	@Transient
	private boolean enableRecordChanges;

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public short getLockv() {
		return lockv;
	}

	public void setLockv(final short lockv) {
		this.lockv = lockv;
	}

	public void setEnableRecordChanges(final boolean enableRecordChanges) {
		this.enableRecordChanges = enableRecordChanges;
	}

	/** @return whether this is a user */
	public boolean isUser() {
		return this instanceof XmAuthUserPO;
	}

	/** @return whether this is a user group */
	public boolean isUserGroup() {
		return this instanceof XmAuthGroupPO;
	}

	/** @return whether this is a user circle */
	public boolean isUserCircle() {
		return this instanceof XmAuthCirclePO;
	}

	@Override
	public String toString() {
		// Uses the runtime class name, for example XmAuthGroupPO(12, name), so logs show which
		// kind of subject it is.
		return getClass().getSimpleName() + "(" + id + ", " + name + ")";
	}
}
