/*
 * Maps a version branch row to a JPA entity made of plain column values, with getters and setters
 * and no logic except toString. A branch is tied to its domain, and to its root baseline when it
 * forks, only by numeric ids, not by entity references, so callers must load the related rows
 * themselves. The id is an int, while the other id columns are nullable Longs. The uuid must be
 * unique across the table and may be at most 40 characters.
 */
package de.vw.exam.server.data.design.po.structure;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A branch of a model domain (XMVERSIONBRANCH): a line of versions of the domain's elements. Each
 * domain has the branch "Main"; further branches start at a baseline (root baseline).
 */
@Entity
@Table(name = "XMVERSIONBRANCH")
public class XmVersionBranchPO implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Name of the branch every domain has. */
	public static final String MAIN = "Main";

	/**
	 * No generation strategy is declared, so the caller must assign the key through setId; until
	 * then it stays 0.
	 */
	@Id
	@Column(name = "ID")
	private int id;

	@Column(name = "DOMAINID")
	private Long domainId;

	@Column(name = "THENAME", nullable = false, length = 1000)
	private String name;

	@Column(name = "UUID", nullable = false, length = 40, unique = true)
	private String uuid;

	/** The picker (baseline) the branch starts from, null for "Main". */
	@Column(name = "ROOTBASELINEID")
	private Long rootBaselineId;

	/**
	 * Both flags are non-null columns, so a row written without calling setVisible or setWritable
	 * stores false.
	 */
	@Column(name = "ISVISIBLE", nullable = false)
	private boolean visible;

	@Column(name = "ISWRITABLE", nullable = false)
	private boolean writable;

	@Column(name = "LOCKV", nullable = false)
	private short lockv;

	/**
	 * The serialized description and its signature are set separately, and nothing here keeps
	 * DESCRSHA1 in step with DESCRSER.
	 */
	@Column(name = "DESCRSER", columnDefinition = "text")
	private String descriptionSerialized;

	@Column(name = "DESCRSHA1", length = 1000)
	private String descriptionSha1;

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public Long getDomainId() {
		return domainId;
	}

	public void setDomainId(final Long domainId) {
		this.domainId = domainId;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}

	public Long getRootBaselineId() {
		return rootBaselineId;
	}

	public void setRootBaselineId(final Long rootBaselineId) {
		this.rootBaselineId = rootBaselineId;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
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

	public String getDescriptionSerialized() {
		return descriptionSerialized;
	}

	public void setDescriptionSerialized(final String descriptionSerialized) {
		this.descriptionSerialized = descriptionSerialized;
	}

	public void setDescriptionSha1(final String descriptionSha1) {
		this.descriptionSha1 = descriptionSha1;
	}

	@Override
	public String toString() {
		// Prints the id with a B prefix; for example, id 5 named Main gives "XmVersionBranchPO(B5,
		// Main)".
		return "XmVersionBranchPO(B" + id + ", " + name + ")";
	}
}
