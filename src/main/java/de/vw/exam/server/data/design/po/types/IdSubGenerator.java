/*
 * Composite key pairing a configuration or picker id with a short sub-generator id. Both decide
 * equality and hashing, and only the sub-generator id has a getter.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** Key of the state of a sub-generator for one configuration or picker. */
@Embeddable
public class IdSubGenerator implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "CONFIGORPICKERID", nullable = false)
	private long configOrPickerId;

	/**
	 * A short, so the constructor accepts only ids that fit 16 bits.
	 */
	@Column(name = "SUBGENERATORID", nullable = false)
	private short subGeneratorID;

	/** Creates an empty key (for JPA). */
	public IdSubGenerator() {
		// for JPA
	}

	/** Creates the key of the sub-generator for the configuration or picker. */
	public IdSubGenerator(final long configOrPickerId, final short subGeneratorID) {
		this.configOrPickerId = configOrPickerId;
		this.subGeneratorID = subGeneratorID;
	}

	public short getSubGeneratorID() {
		return subGeneratorID;
	}

	@Override
	public int hashCode() {
		// The short is sign-extended before the addition: (2,3) gives 65, and (2,-1) gives 61.
		return Long.hashCode(configOrPickerId) * 31 + subGeneratorID;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IdSubGenerator)) {
			return false;
		}
		IdSubGenerator o = (IdSubGenerator) obj;
		// Both parts must match; the same sub-generator under another configuration or picker is a
		// different key.
		return configOrPickerId == o.configOrPickerId && subGeneratorID == o.subGeneratorID;
	}

	@Override
	public String toString() {
		return "IdSubGenerator(" + configOrPickerId + "," + subGeneratorID + ")";
	}
}
