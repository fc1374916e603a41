/*
 * Maps an event mapping whose serialized text is kept alongside a signature column. Setting the
 * mapping records the change under F_MAPPING_SERIALIZED, and updateSha1 recomputes the signature
 * from the current mapping text.
 */
package de.vw.exam.server.data.design.po.mappings;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An event mapping (XMELMTEVENTMAPPING).
 */
@Entity
@Table(name = "XMELMTEVENTMAPPING")
public class XmEventMappingPO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_MAPPING_SERIALIZED = 5;

	@Column(name = "MAPPINGSER", columnDefinition = "text")
	private String mappingSerialized;

	@Column(name = "MAPPINGSHA1", length = 1000)
	private String mappingSha1;

	public String getMappingSerialized() {
		return mappingSerialized;
	}

	public void setMappingSerialized(final String mappingSerialized) {
		// The old value is recorded before the assignment; in the reverse order the new value
		// would be recorded instead.
		changed(F_MAPPING_SERIALIZED, getMappingSerialized());
		this.mappingSerialized = mappingSerialized;
	}

	/**
	 * Writes the signature directly and, unlike the mapping setter, records no change.
	 */
	public void setMappingSha1(final String mappingSha1) {
		this.mappingSha1 = mappingSha1;
	}

	@Override
	protected void updateSha1() {
		mappingSha1 = signatureOf(mappingSerialized);
	}
}
