/*
 * Keeps a test group's serialized content with its signature and a default run count. Both setters
 * report the previous value under their own feature id before assigning, and updateSha1 derives
 * the signature from the content text alone.
 */
package de.vw.exam.server.data.design.po.testexecution;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A test group (XMELMTTESTGROUP): the group content and the default number of runs.
 */
@Entity
@Table(name = "XMELMTTESTGROUP")
public class XmTestGroupPO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_IMPLEMENTATION_SERIALIZED = 5, F_DEFAULT_RUNS = 7;

	@Column(name = "IMPLSER", columnDefinition = "text")
	private String implementationSerialized;

	@Column(name = "IMPLSHA1", length = 1000)
	private String implementationSha1;

	/**
	 * A primitive, so a new group starts at 0 runs, and the column can never hold null.
	 */
	@Column(name = "DEFAULTRUNS", nullable = false)
	private int defaultRuns;

	public String getImplementationSerialized() {
		return implementationSerialized;
	}

	public void setImplementationSerialized(final String implementationSerialized) {
		// The old text is read first, so the change record gets what is being replaced.
		changed(F_IMPLEMENTATION_SERIALIZED, getImplementationSerialized());
		this.implementationSerialized = implementationSerialized;
	}

	public void setImplementationSha1(final String implementationSha1) {
		this.implementationSha1 = implementationSha1;
	}

	public int getDefaultRuns() {
		return defaultRuns;
	}

	/**
	 * Any int is accepted, including 0 and negatives; no range is checked here.
	 */
	public void setDefaultRuns(final int defaultRuns) {
		changed(F_DEFAULT_RUNS, getDefaultRuns());
		this.defaultRuns = defaultRuns;
	}

	@Override
	protected void updateSha1() {
		// The run count is not part of the signature, so changing only defaultRuns leaves
		// implementationSha1 as it was.
		implementationSha1 = signatureOf(implementationSerialized);
	}
}
