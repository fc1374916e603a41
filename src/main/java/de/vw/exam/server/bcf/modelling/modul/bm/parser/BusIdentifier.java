package de.vw.exam.server.bcf.modelling.modul.bm.parser;

/**
 * Identifies a bus.
 * 
 *
 */
public class BusIdentifier {

	/**
	 * Project external bus identifier.
	 */
	private String busId;

	/**
	 * Autosar - arUuid.
	 */
	private String arUuid;

	/**
	 * Vector - pvUuid.
	 */
	private String pvUuid;

	/**
	 * @param pBusId
	 *            Bus external identifier.
	 * @param pArUuid
	 *            AUTOSAR identifier
	 * @param pPvUuid
	 *            Vector Identifier
	 */
	public BusIdentifier(final String pBusId, final String pArUuid, final String pPvUuid) {
		super();
		this.busId = pBusId;
		this.arUuid = pArUuid;
		this.pvUuid = pPvUuid;
	}

	/**
	 * @return the busId
	 */
	public String getBusId() {
		return busId;
	}

	/**
	 * @param pBusId
	 *            the busId to set
	 */
	public void setBusId(final String pBusId) {
		this.busId = pBusId;
	}

	/**
	 * @return the arUuid
	 */
	public String getArUuid() {
		return arUuid;
	}

	/**
	 * @param pArUuid
	 *            the arUuid to set
	 */
	public void setArUuid(final String pArUuid) {
		this.arUuid = pArUuid;
	}

	/**
	 * @return the pvUuid
	 */
	public String getPvUuid() {
		return pvUuid;
	}

	/**
	 * @param pPvUuid
	 *            the pvUuid to set
	 */
	public void setPvUuid(final String pPvUuid) {
		this.pvUuid = pPvUuid;
	}

	// CHECKSTYLE OFF: MagicNumber
	@Override
	public int hashCode() {
		// Uses all three fields, consistent with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((arUuid == null) ? 0 : arUuid.hashCode());
		result = prime * result + ((busId == null) ? 0 : busId.hashCode());
		result = prime * result + ((pvUuid == null) ? 0 : pvUuid.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		BusIdentifier other = (BusIdentifier) obj;
		if (arUuid == null) {
			if (other.arUuid != null) {
				return false;
			}
		} else if (!arUuid.equals(other.arUuid)) {
			return false;
		}
		if (busId == null) {
			if (other.busId != null) {
				return false;
			}
		} else if (!busId.equals(other.busId)) {
			return false;
		}
		if (pvUuid == null) {
			if (other.pvUuid != null) {
				return false;
			}
		} else if (!pvUuid.equals(other.pvUuid)) {
			return false;
		}
		return true;
	}

	// CHECKSTYLE ON: MagicNumber

	/**
	 * Compare 'other' to this object and compare by uuids and/or busIds.
	 * 
	 * @param other Other bus identifier.
	 * @param pMustHaveSameBusName true: bus ids are compared if no uuids are available on both sides
	 * @return true: Bus identifiers are matching, false otherwise
	 */
	public boolean isMatching(final BusIdentifier other, final boolean pMustHaveSameBusName) {
		// Precedence is pvUuid, then arUuid, then busId. The first field present on both sides
		// decides, so differing pvUuids give false even when the arUuids are equal. Unlike equals,
		// this can match identifiers whose bus ids differ. Example: equal arUuid, null pvUuid on
		// one side, busIds "A" and "B" gives true.
		if (other.getPvUuid() != null && this.getPvUuid() != null) {
			return other.getPvUuid().equals(this.getPvUuid());
		} else if (other.getArUuid() != null && this.getArUuid() != null) {
			return other.getArUuid().equals(this.getArUuid());
		} else if (other.getBusId() != null && this.getBusId() != null && pMustHaveSameBusName) {
			return other.getBusId().equals(this.getBusId());
		} else {
			// Missing identifiers never match, even if both sides are empty.
			return false;
		}
	}
}
