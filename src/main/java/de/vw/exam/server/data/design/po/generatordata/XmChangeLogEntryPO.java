/*
 * Maps one row of the change log: which element version changed, how, by whom and in which
 * transaction, plus serialized properties and a processing status. The change kind and the status
 * are stored as one-character literals and converted in the accessors. Element, branch and version
 * together name the affected version.
 */
package de.vw.exam.server.data.design.po.generatordata;

import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.server.data.design.po.types.XmProcessingState;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An entry of the change log (XMGENCHANGELOG): an element version was created, modified or deleted
 * in a picker's view. The generator processes the entries; the properties (ChangeLogEntrySO) hold
 * the details of the change.
 */
@Entity
@Table(name = "XMGENCHANGELOG")
public class XmChangeLogEntryPO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private long id;

	/** The literal of the {@link XmChangeKind}. */
	@Column(name = "CHANGEKIND", nullable = false, length = 1)
	private String changeKindImpl;

	/** The literal of the {@link XmProcessingState}, NULL counts as new. */
	@Column(name = "STATUS", length = 1)
	private String statusImpl;

	@Column(name = "TXTIMESTAMP", nullable = false)
	private long transactionTimestamp;

	@Column(name = "CAUSINGUSER", length = 255)
	private String causingUser;

	/**
	 * Element, branch and version are all required columns and together identify the changed
	 * version.
	 */
	@Column(name = "ELEMENTID", nullable = false)
	private long elementId;

	@Column(name = "BRANCHID", nullable = false)
	private int branchId;

	@Column(name = "VERSIONID", nullable = false)
	private int versionId;

	/**
	 * Declared as text, so the serialized properties are not limited by a column length.
	 */
	@Column(name = "PROPERTIESSER", columnDefinition = "text")
	private String propertiesSerialized;

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public XmChangeKind getChangeKind() {
		// A null column yields null without a lookup; a non-null literal is resolved by
		// XmChangeKind.get.
		return changeKindImpl == null ? null : XmChangeKind.get(changeKindImpl);
	}

	public void setChangeKind(final XmChangeKind changeKind) {
		// changeKind must not be null, because getLiteral is called on it; the column is not
		// nullable either.
		this.changeKindImpl = changeKind.getLiteral();
	}

	public void setStatus(final XmProcessingState status) {
		// status must not be null for the same reason. The status is only written in this class;
		// no getter reads it back.
		this.statusImpl = status.getLiteral();
	}

	public long getTransactionTimestamp() {
		return transactionTimestamp;
	}

	public void setTransactionTimestamp(final long transactionTimestamp) {
		this.transactionTimestamp = transactionTimestamp;
	}

	public String getCausingUser() {
		return causingUser;
	}

	public void setCausingUser(final String causingUser) {
		this.causingUser = causingUser;
	}

	public long getElementId() {
		return elementId;
	}

	public void setElementId(final long elementId) {
		this.elementId = elementId;
	}

	public int getBranchId() {
		return branchId;
	}

	public void setBranchId(final int branchId) {
		this.branchId = branchId;
	}

	public int getVersionId() {
		return versionId;
	}

	public void setVersionId(final int versionId) {
		this.versionId = versionId;
	}

	/** @return the serialized ChangeLogEntrySO */
	public String getPropertiesSerialized() {
		return propertiesSerialized;
	}

	public void setPropertiesSerialized(final String propertiesSerialized) {
		this.propertiesSerialized = propertiesSerialized;
	}
}
