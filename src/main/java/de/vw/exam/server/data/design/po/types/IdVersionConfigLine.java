/*
 * Composite key of a configuration line that JPA embeds into the owning entity's id and maps to
 * the non-null columns CONFIGID and LOCALID. Two keys are equal exactly when both numbers match.
 * The hash code is built from the same two fields, so the key behaves consistently in hash sets
 * and maps.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** Key of a line of a version configuration: the configuration and the local number of the line. */
@Embeddable
public class IdVersionConfigLine implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "CONFIGID", nullable = false)
	private long configId;

	@Column(name = "LOCALID", nullable = false)
	private short localId;

	/** Creates an empty key (for JPA). */
	public IdVersionConfigLine() {
		// for JPA
	}

	/** Creates the key of a line of the configuration. */
	public IdVersionConfigLine(final long configId, final short localId) {
		this.configId = configId;
		this.localId = localId;
	}

	public long getConfigId() {
		return configId;
	}

	public short getLocalId() {
		return localId;
	}

	@Override
	public int hashCode() {
		// For configId 5 and localId 2 the hash is 5 * 31 + 2 = 157; a negative localId lowers it.
		return Long.hashCode(configId) * 31 + localId;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IdVersionConfigLine)) {
			return false;
		}
		IdVersionConfigLine o = (IdVersionConfigLine) obj;
		return configId == o.configId && localId == o.localId;
	}

	@Override
	public String toString() {
		return "IdVersionConfigLine(" + configId + "," + localId + ")";
	}
}
