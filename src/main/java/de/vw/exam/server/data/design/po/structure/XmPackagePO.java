/*
 * Adds the sync columns to the package detail row. Each tracked setter passes its feature id and
 * the old value to changed before assigning, and updateSha1 signs the serialized sync context.
 */
package de.vw.exam.server.data.design.po.structure;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A package (XMELMTPACKAGE); packages may be synchronized with an outside tool (sync id, baseline, sync context).
 */
@Entity
@Table(name = "XMELMTPACKAGE")
public class XmPackagePO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_SYNC_ID = 5, F_EXTERNAL_BASELINE_ID = 6, F_SYNC_CONTEXT_SERIALIZED = 7;

	@Column(name = "SYNCID", length = 1000)
	private String syncId;

	@Column(name = "EXTERNALBASELINEID", length = 1000)
	private String externalBaselineId;

	@Column(name = "SYNCCONTEXTSER", columnDefinition = "text")
	private String syncContextSerialized;

	/**
	 * Set only by its setter or by updateSha1, and no feature id is recorded for it.
	 */
	@Column(name = "SYNCCONTEXTSHA1", length = 1000)
	private String syncContextSha1;

	public String getSyncId() {
		return syncId;
	}

	public void setSyncId(final String syncId) {
		// Ids 5 to 7 also occur among the version's ids, which does not clash because a detail's
		// changed set holds only its own features.
		changed(F_SYNC_ID, getSyncId());
		this.syncId = syncId;
	}

	public String getExternalBaselineId() {
		return externalBaselineId;
	}

	public void setExternalBaselineId(final String externalBaselineId) {
		changed(F_EXTERNAL_BASELINE_ID, getExternalBaselineId());
		this.externalBaselineId = externalBaselineId;
	}

	public String getSyncContextSerialized() {
		return syncContextSerialized;
	}

	public void setSyncContextSerialized(final String syncContextSerialized) {
		changed(F_SYNC_CONTEXT_SERIALIZED, getSyncContextSerialized());
		this.syncContextSerialized = syncContextSerialized;
	}

	public void setSyncContextSha1(final String syncContextSha1) {
		this.syncContextSha1 = syncContextSha1;
	}

	@Override
	protected void updateSha1() {
		// Replaces the base no-op; the version's two signatures are computed by the version
		// itself.
		syncContextSha1 = signatureOf(syncContextSerialized);
	}
}
