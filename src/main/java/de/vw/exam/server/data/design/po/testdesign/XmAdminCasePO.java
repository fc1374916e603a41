/*
 * Maps an admin case row that adds, beyond the admin case base, a serialized parameter table of
 * variants and its signature. It fulfils IMainFlowPO through these variant accessors plus the
 * implementation setters inherited from XmAbstractFlowPO. Feature id 11 is also used by the test
 * case chain, but admin cases do not extend that chain, so the two ids never meet.
 */
package de.vw.exam.server.data.design.po.testdesign;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An admin case (XMELMTADMINCASE): a main flow with a parameter table of variants.
 */
@Entity
@Table(name = "XMELMTADMINCASE")
public class XmAdminCasePO extends XmAbstractAdminCasePO implements IMainFlowPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_VARIANTS_SERIALIZED = 11;

	@Column(name = "VARIANTSSER", columnDefinition = "text")
	private String variantsSerialized;

	@Column(name = "VARIANTSSHA1", length = 1000)
	private String variantsSha1;

	public String getVariantsSerialized() {
		return variantsSerialized;
	}

	public void setVariantsSerialized(final String variantsSerialized) {
		// Records the old variants text before replacing it.
		changed(F_VARIANTS_SERIALIZED, getVariantsSerialized());
		this.variantsSerialized = variantsSerialized;
	}

	public void setVariantsSha1(final String variantsSha1) {
		this.variantsSha1 = variantsSha1;
	}

	@Override
	protected void updateSha1() {
		// Calls super first so the implementation signature is refreshed as well; without that
		// call IMPLSHA1 would not be recomputed.
		super.updateSha1();
		variantsSha1 = signatureOf(variantsSerialized);
	}
}
