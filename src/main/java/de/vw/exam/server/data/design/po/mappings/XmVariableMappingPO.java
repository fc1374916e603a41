/*
 * Stores a variable mapping as a category and a serialized mapping text, with a signature column
 * derived from the text. The signature is recalculated by the base class before insert or update,
 * but only after it was marked invalid.
 */
package de.vw.exam.server.data.design.po.mappings;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A variable mapping (XMELMTVARIABLEMAPPING).
 */
@Entity
@Table(name = "XMELMTVARIABLEMAPPING")
public class XmVariableMappingPO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_CATEGORY = 5, F_MAPPING_SERIALIZED = 6;

	@Column(name = "CATEGORY", length = 1000)
	private String category;

	@Column(name = "MAPPINGSER", columnDefinition = "text")
	private String mappingSerialized;

	/**
	 * Derived from mappingSerialized by updateSha1, so it goes stale if the text changes without
	 * the base class being told to recompute.
	 */
	@Column(name = "MAPPINGSHA1", length = 1000)
	private String mappingSha1;

	public String getCategory() {
		return category;
	}

	public void setCategory(final String category) {
		changed(F_CATEGORY, getCategory());
		this.category = category;
	}

	public String getMappingSerialized() {
		return mappingSerialized;
	}

	public void setMappingSerialized(final String mappingSerialized) {
		changed(F_MAPPING_SERIALIZED, getMappingSerialized());
		this.mappingSerialized = mappingSerialized;
	}

	/**
	 * Sets the signature directly without recording a change, such as when loading a known value.
	 */
	public void setMappingSha1(final String mappingSha1) {
		this.mappingSha1 = mappingSha1;
	}

	@Override
	protected void updateSha1() {
		mappingSha1 = signatureOf(mappingSerialized);
	}
}
