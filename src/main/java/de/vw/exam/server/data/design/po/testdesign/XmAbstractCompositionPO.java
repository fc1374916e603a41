/*
 * Holds the serialized composition text and its signature for compositions: setting the text
 * records a change under feature id 5, and updateSha1 derives the signature. The setter does not
 * refresh the signature; it changes only when updateSha1 runs or setCompositionSha1 is called.
 */
package de.vw.exam.server.data.design.po.testdesign;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Base of the compositions and test compositions: the composition of calls they hold.
 */
@MappedSuperclass
public abstract class XmAbstractCompositionPO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_COMPOSITION_SERIALIZED = 5;

	@Column(name = "COMPSER", columnDefinition = "text")
	private String compositionSerialized;

	@Column(name = "COMPSHA1", length = 1000)
	private String compositionSha1;

	public String getCompositionSerialized() {
		return compositionSerialized;
	}

	public void setCompositionSerialized(final String compositionSerialized) {
		// Passes the old value to changed before assigning, so the text being replaced is what
		// gets recorded.
		changed(F_COMPOSITION_SERIALIZED, getCompositionSerialized());
		this.compositionSerialized = compositionSerialized;
	}

	public void setCompositionSha1(final String compositionSha1) {
		this.compositionSha1 = compositionSha1;
	}

	@Override
	protected void updateSha1() {
		// A null text is passed to signatureOf as it is.
		compositionSha1 = signatureOf(compositionSerialized);
	}
}
