/*
 * Keeps a test suite's serialized metadata and a signature of it. The setter records the previous
 * text under F_META_DATA_SERIALIZED, and the signature follows the text only when updateSha1 runs
 * or setMetaDataSha1 stores one.
 */
package de.vw.exam.server.data.design.po.testexecution;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A test suite (XMELMTTESTSUITE).
 */
@Entity
@Table(name = "XMELMTTESTSUITE")
public class XmTestSuitePO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_META_DATA_SERIALIZED = 5;

	@Column(name = "METASER", columnDefinition = "text")
	private String metaDataSerialized;

	@Column(name = "METASHA1", length = 1000)
	private String metaDataSha1;

	public String getMetaDataSerialized() {
		return metaDataSerialized;
	}

	public void setMetaDataSerialized(final String metaDataSerialized) {
		// Reads the old metadata before assigning, so the change record holds the replaced text.
		changed(F_META_DATA_SERIALIZED, getMetaDataSerialized());
		this.metaDataSerialized = metaDataSerialized;
	}

	public void setMetaDataSha1(final String metaDataSha1) {
		this.metaDataSha1 = metaDataSha1;
	}

	@Override
	protected void updateSha1() {
		// Only the metadata signature is recomputed; the base class's updateSha1 is not called.
		metaDataSha1 = signatureOf(metaDataSerialized);
	}
}
