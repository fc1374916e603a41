/*
 * Forms the base of the kind specific detail entities. Each detail row shares its three-part key
 * with an XmElementVersionPO and forwards every common attribute to it, keeping only its own lock
 * counter. startRecording and setInvalidSha1 reach both objects, while the detail's
 * changed-feature set holds only its own ids. Subclasses add columns, give them feature ids and
 * override updateSha1 when they have serialized columns to sign. The version must be set before
 * any delegating accessor is used.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.Confidentiality;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToOne;

/**
 * Base of the details: the kind specific columns of an element version, kept in a table
 * XMELMT&lt;kind&gt; with the key of the version (element, branch and version id). The common
 * attributes are those of the {@link XmElementVersionPO} with the same key; this class delegates to
 * it. The detail's own features are numbered from 5 on.
 */
@MappedSuperclass
public abstract class XmElementDetailPO extends AbstractRecordingPO implements IElementVersionPO {

	/** Feature id of the lock counter of the detail. */
	public static final int F_LOCKV2 = 2;

	/**
	 * Must equal the key of elementVersion: the join columns below reuse these same key columns
	 * and are read only, so only this id writes them.
	 */
	@EmbeddedId
	private IdObjBranchVersion id;

	/**
	 * Cascading PERSIST and MERGE means persisting or merging a detail also persists or merges its
	 * version, so a new detail and its new version can be saved with one call.
	 */
	@OneToOne(fetch = FetchType.EAGER, optional = false, cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumns({
			@JoinColumn(name = "ELEMENTID", referencedColumnName = "ELEMENTID", insertable = false, updatable = false),
			@JoinColumn(name = "BRANCHID", referencedColumnName = "BRANCHID", insertable = false, updatable = false),
			@JoinColumn(name = "VERSIONID", referencedColumnName = "VERSIONID", insertable = false, updatable = false) })
	private XmElementVersionPO elementVersion;

	/**
	 * The detail row's own counter, separate from the element counter that getLockv returns
	 * through the version.
	 */
	@Column(name = "LOCKV2", nullable = false)
	private short lockv2;

	@Override
	public IdObjBranchVersion getId() {
		return id;
	}

	public void setId(final IdObjBranchVersion id) {
		this.id = id;
	}

	@Override
	public XmElementVersionPO getElementVersion() {
		return elementVersion;
	}

	public void setElementVersion(final XmElementVersionPO elementVersion) {
		this.elementVersion = elementVersion;
	}

	/** @return the lock counter of this detail */
	public short getLockv2() {
		return lockv2;
	}

	public void setLockv2(final short lockv2) {
		// Passes the old value, boxed, to changed before overwriting it, under F_LOCKV2 in this
		// detail's own feature set.
		changed(F_LOCKV2, Short.valueOf(this.lockv2));
		this.lockv2 = lockv2;
	}

	/** Starts recording the changes of this detail and of its version. */
	@Override
	public void startRecording() {
		super.startRecording();
		// Also starts the version's recording, because setters such as setName forward to the
		// version and record there, not here. elementVersion is dereferenced without a check, so
		// it must be set first.
		elementVersion.startRecording();
	}

	@Override
	public XmElementPO getElement() {
		// The element row is reached through the version; the detail has no join of its own to it.
		return elementVersion.getElement();
	}

	@Override
	public Long getDomainId() {
		return elementVersion.getDomainId();
	}

	@Override
	public String getUuid() {
		return elementVersion.getUuid();
	}

	@Override
	public ElementKind getElementKind() {
		return elementVersion.getElementKind();
	}

	@Override
	public void setElementKind(final ElementKind elementKind) {
		// Kind, name and the other common setters change the version row, and their feature ids
		// from XmElementVersionPO land in the version's set, not in this one.
		elementVersion.setElementKind(elementKind);
	}

	@Override
	public String getName() {
		return elementVersion.getName();
	}

	@Override
	public void setName(final String name) {
		elementVersion.setName(name);
	}

	@Override
	public Long getParentId() {
		return elementVersion.getParentId();
	}

	@Override
	public void setParentId(final Long parentId) {
		elementVersion.setParentId(parentId);
	}

	@Override
	public long getLastWriteDate() {
		return elementVersion.getLastWriteDate();
	}

	@Override
	public void setLastWriteDate(final long lastWriteDate) {
		elementVersion.setLastWriteDate(lastWriteDate);
	}

	@Override
	public String getLastWriteBy() {
		return elementVersion.getLastWriteBy();
	}

	@Override
	public void setLastWriteBy(final String lastWriteBy) {
		elementVersion.setLastWriteBy(lastWriteBy);
	}

	@Override
	public short getLockv() {
		// Returns the element row's counter via the version, not lockv2.
		return elementVersion.getLockv();
	}

	@Override
	public void setLockv(final short lockv) {
		elementVersion.setLockv(lockv);
	}

	@Override
	public boolean isConflicted() {
		return elementVersion.isConflicted();
	}

	@Override
	public void setConflicted(final boolean conflicted) {
		elementVersion.setConflicted(conflicted);
	}

	@Override
	public boolean isGeneric() {
		return elementVersion.isGeneric();
	}

	@Override
	public void setGeneric(final boolean generic) {
		elementVersion.setGeneric(generic);
	}

	@Override
	public boolean isDeprecated() {
		return elementVersion.isDeprecated();
	}

	@Override
	public void setDeprecated(final boolean deprecated) {
		elementVersion.setDeprecated(deprecated);
	}

	@Override
	public Confidentiality getConfidentiality() {
		return elementVersion.getConfidentiality();
	}

	@Override
	public void setConfidentiality(final Confidentiality confidentiality) {
		elementVersion.setConfidentiality(confidentiality);
	}

	@Override
	public Long getIconStereotypeId() {
		return elementVersion.getIconStereotypeId();
	}

	@Override
	public void setIconStereotypeId(final Long iconStereotypeId) {
		elementVersion.setIconStereotypeId(iconStereotypeId);
	}

	@Override
	public String getDescriptionSerialized() {
		return elementVersion.getDescriptionSerialized();
	}

	@Override
	public void setDescriptionSerialized(final String descriptionSerialized) {
		elementVersion.setDescriptionSerialized(descriptionSerialized);
	}

	@Override
	public String getDescriptionSha1() {
		return elementVersion.getDescriptionSha1();
	}

	@Override
	public void setDescriptionSha1(final String descriptionSha1) {
		elementVersion.setDescriptionSha1(descriptionSha1);
	}

	@Override
	public String getStereoValSerialized() {
		return elementVersion.getStereoValSerialized();
	}

	@Override
	public void setStereoValSerialized(final String stereoValSerialized) {
		elementVersion.setStereoValSerialized(stereoValSerialized);
	}

	@Override
	public String getStereoValSha1() {
		return elementVersion.getStereoValSha1();
	}

	@Override
	public void setStereoValSha1(final String stereoValSha1) {
		elementVersion.setStereoValSha1(stereoValSha1);
	}

	/** Marks the signatures of this detail and of its version as to be calculated. */
	@Override
	public void setInvalidSha1(final boolean invalidSha1) {
		super.setInvalidSha1(invalidSha1);
		// Unlike the other delegating methods, this tolerates a missing version and then marks
		// only the detail.
		if (elementVersion != null) {
			elementVersion.setInvalidSha1(invalidSha1);
		}
	}

	/** Details without serialized columns have no signature to calculate. */
	@Override
	protected void updateSha1() {
		// overridden by the details with serialized columns
	}

	@Override
	public String toString() {
		// Uses only the key, so it works before the version is attached.
		return getClass().getSimpleName() + "(" + id + ")";
	}
}
