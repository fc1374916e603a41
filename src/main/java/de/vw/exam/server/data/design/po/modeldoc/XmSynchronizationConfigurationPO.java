/*
 * Stores a synchronization configuration as a generator kind, kept as a nullable short code, and a
 * serialized mapping text with its signature. The base class recalculates the signature before
 * insert or update after it was marked invalid. Setting the kind or the text records the old value
 * first.
 */
package de.vw.exam.server.data.design.po.modeldoc;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.shared.ws1.basetypes.TSSGenerator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A synchronization configuration (XMELMTSYNCCONFIG): the generator and the attribute mappings of a synchronization with an outside tool.
 */
@Entity
@Table(name = "XMELMTSYNCCONFIG")
public class XmSynchronizationConfigurationPO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_GENERATOR_KIND = 5, F_MAPPING_SERIALIZED = 6;

	/**
	 * Code of the generator enum, converted through get and getValue; null means no generator.
	 */
	@Column(name = "GENERATORKIND")
	private Short generatorKindImpl;

	@Column(name = "MAPPINGSER", columnDefinition = "text")
	private String mappingSerialized;

	/**
	 * Filled by updateSha1 from mappingSerialized; there is no getter, so it is only written.
	 */
	@Column(name = "MAPPINGSHA1", length = 1000)
	private String mappingSha1;

	public TSSGenerator getGeneratorKind() {
		return generatorKindImpl == null ? null : TSSGenerator.get(generatorKindImpl.intValue());
	}

	public void setGeneratorKind(final TSSGenerator generatorKind) {
		changed(F_GENERATOR_KIND, getGeneratorKind());
		this.generatorKindImpl = generatorKind == null ? null : Short.valueOf((short) generatorKind.getValue());
	}

	public String getMappingSerialized() {
		return mappingSerialized;
	}

	public void setMappingSerialized(final String mappingSerialized) {
		changed(F_MAPPING_SERIALIZED, getMappingSerialized());
		this.mappingSerialized = mappingSerialized;
	}

	/**
	 * Bypasses change recording and holds until the next recalculation overwrites it.
	 */
	public void setMappingSha1(final String mappingSha1) {
		this.mappingSha1 = mappingSha1;
	}

	@Override
	protected void updateSha1() {
		mappingSha1 = signatureOf(mappingSerialized);
	}
}
