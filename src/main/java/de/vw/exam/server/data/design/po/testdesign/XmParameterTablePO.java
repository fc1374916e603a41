/*
 * Maps a parameter table row whose variants are a serialized text with a signature. It uses the
 * same VARIANTSSER and VARIANTSSHA1 column names as XmAdminCasePO, but in its own table. Setting
 * the variants records the old text under feature id 5, and updateSha1 derives the signature
 * afterwards.
 */
package de.vw.exam.server.data.design.po.testdesign;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A parameter table (XMELMTPARAMETERTABLE): its variants.
 */
@Entity
@Table(name = "XMELMTPARAMETERTABLE")
public class XmParameterTablePO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_VARIANTS_SERIALIZED = 5;

	@Column(name = "VARIANTSSER", columnDefinition = "text")
	private String variantsSerialized;

	@Column(name = "VARIANTSSHA1", length = 1000)
	private String variantsSha1;

	public String getVariantsSerialized() {
		return variantsSerialized;
	}

	public void setVariantsSerialized(final String variantsSerialized) {
		changed(F_VARIANTS_SERIALIZED, getVariantsSerialized());
		// The old text goes to changed before it is overwritten.
		this.variantsSerialized = variantsSerialized;
	}

	public void setVariantsSha1(final String variantsSha1) {
		this.variantsSha1 = variantsSha1;
	}

	@Override
	protected void updateSha1() {
		// Does not call super, unlike XmAdminCasePO, which also has an implementation signature to
		// keep current.
		variantsSha1 = signatureOf(variantsSerialized);
	}
}
