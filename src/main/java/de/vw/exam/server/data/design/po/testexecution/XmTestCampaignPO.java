/*
 * Keeps a campaign's serialized implementation and a signature of it. setImplementationSerialized
 * records the previous text under F_IMPLEMENTATION_SERIALIZED, while the signature is only
 * rewritten by updateSha1 or set directly through setImplementationSha1.
 */
package de.vw.exam.server.data.design.po.testexecution;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A test campaign (XMELMTTESTCAMPAIGN).
 */
@Entity
@Table(name = "XMELMTTESTCAMPAIGN")
public class XmTestCampaignPO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_IMPLEMENTATION_SERIALIZED = 5;

	@Column(name = "IMPLSER", columnDefinition = "text")
	private String implementationSerialized;

	@Column(name = "IMPLSHA1", length = 1000)
	private String implementationSha1;

	public String getImplementationSerialized() {
		return implementationSerialized;
	}

	public void setImplementationSerialized(final String implementationSerialized) {
		// Reads the old text before overwriting it, so the change record holds the replaced value.
		changed(F_IMPLEMENTATION_SERIALIZED, getImplementationSerialized());
		this.implementationSerialized = implementationSerialized;
	}

	/**
	 * Stores the given signature without comparing it to the text; the next updateSha1 overwrites
	 * it.
	 */
	public void setImplementationSha1(final String implementationSha1) {
		this.implementationSha1 = implementationSha1;
	}

	@Override
	protected void updateSha1() {
		// Recomputes only this signature and does not call the base class's updateSha1.
		implementationSha1 = signatureOf(implementationSerialized);
	}
}
