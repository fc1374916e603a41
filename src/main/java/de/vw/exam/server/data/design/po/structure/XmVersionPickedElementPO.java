/*
 * Maps the row that tells which branch and version of an element a picker shows. The key pairs the
 * picker with the element, so there is one row per pair. Branch and version are plain columns, and
 * getVersion combines them with the key's element id into a version key. The deleted flag is held
 * as TRUE or null, never FALSE, so queries can select live rows with IS NULL.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdPickerElementRelation;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A picked element (XMVERSIONRELPICKER2ELEMENT): the version of an element a picker shows. A
 * picker shows at most one version per element. When the element is deleted in the picker's view,
 * the row stays with the deleted flag set (stored as "1", otherwise NULL).
 */
@Entity
@Table(name = "XMVERSIONRELPICKER2ELEMENT")
public class XmVersionPickedElementPO implements Serializable {

	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private IdPickerElementRelation id;

	@Column(name = "BRANCHID", nullable = false)
	private int branchId;

	@Column(name = "VERSIONID", nullable = false)
	private int versionId;

	/** TRUE when deleted, null otherwise (JPQL: {@code P.deleted IS NULL} for not deleted). */
	@Column(name = "ISDELETED", length = 1)
	@Convert(converter = OneOrNullConverter.class)
	private Boolean deleted;

	public IdPickerElementRelation getId() {
		return id;
	}

	public void setId(final IdPickerElementRelation id) {
		this.id = id;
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

	/** @return the key of the picked version */
	public IdObjBranchVersion getVersion() {
		// Builds a new key on each call from the embedded id's element id plus the branch and
		// version columns; it throws NullPointerException while id is unset.
		return new IdObjBranchVersion(id.getElementId(), branchId, versionId);
	}

	public boolean isDeleted() {
		// Reads null as not deleted, so a freshly created row is live.
		return Boolean.TRUE.equals(deleted);
	}

	public void setDeleted(final boolean deleted) {
		this.deleted = deleted ? Boolean.TRUE : null;
	}

	@Override
	public String toString() {
		// For example, branch 2, version 9, deleted gives "XmVersionPickedElementPO(<id>, B2, V9,
		// deleted)".
		return "XmVersionPickedElementPO(" + id + ", B" + branchId + ", V" + versionId + (isDeleted() ? ", deleted)" : ")");
	}
}
