/*
 * Stores a test specification tool as serialized text with a signature column. The base class
 * derives that column from the text before writing, when the signature was marked invalid.
 */
package de.vw.exam.server.data.design.po.modeldoc;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A test specification tool (XMELMTTESTSPECTOOL).
 */
@Entity
@Table(name = "XMELMTTESTSPECTOOL")
public class XmTestSpecToolPO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_TOOL_SERIALIZED = 5;

	@Column(name = "TOOLSER", columnDefinition = "text")
	private String toolSerialized;

	/**
	 * Holds the signature of toolSerialized; it is null when the text is null.
	 */
	@Column(name = "TOOLSHA1", length = 1000)
	private String toolSha1;

	public String getToolSerialized() {
		return toolSerialized;
	}

	public void setToolSerialized(final String toolSerialized) {
		changed(F_TOOL_SERIALIZED, getToolSerialized());
		this.toolSerialized = toolSerialized;
	}

	public void setToolSha1(final String toolSha1) {
		this.toolSha1 = toolSha1;
	}

	@Override
	protected void updateSha1() {
		// Called only from the base class's write hook, and only when the signature was marked
		// invalid.
		toolSha1 = signatureOf(toolSerialized);
	}
}
