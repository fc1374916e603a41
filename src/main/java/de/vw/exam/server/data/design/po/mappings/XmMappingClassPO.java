/*
 * Maps a mapping class: identifiers, the bus type and its detail, and three flags. Every setter
 * reports its feature id and the current value through changed before assigning, so the recorded
 * value is always the one being replaced. The bus type and its detail are enums stored as nullable
 * shorts and resolved again on each read.
 */
package de.vw.exam.server.data.design.po.mappings;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.shared.ws1.basetypes.BusType;
import de.vw.exam.shared.ws1.basetypes.BusTypeDetail;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A mapping class (XMELMTMAPPINGCLASS): a class mapped to a bus frame or PDU.
 */
@Entity
@Table(name = "XMELMTMAPPINGCLASS")
public class XmMappingClassPO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_AR_UUID = 5, F_PV_UUID = 6, F_BUS_ID = 7, F_BUS_TYPE = 8, F_BUS_TYPE_DETAIL = 9, F_BUS = 10, F_LEAN = 11, F_ROUTED = 12;

	@Column(name = "ARUUID", length = 1000)
	private String arUuid;

	@Column(name = "PVUUID", length = 1000)
	private String pvUuid;

	@Column(name = "BUSID", length = 1000)
	private String busId;

	@Column(name = "BUSTYPE")
	private Short busTypeImpl;

	@Column(name = "BUSTYPEDETAIL")
	private Short busTypeDetailImpl;

	/**
	 * Primitive booleans on non-nullable columns, so a new instance starts with all three flags
	 * false.
	 */
	@Column(name = "ISBUS", nullable = false)
	private boolean bus;

	@Column(name = "ISLEAN", nullable = false)
	private boolean lean;

	@Column(name = "ISROUTED", nullable = false)
	private boolean routed;

	public String getArUuid() {
		return arUuid;
	}

	public void setArUuid(final String arUuid) {
		changed(F_AR_UUID, getArUuid());
		this.arUuid = arUuid;
	}

	public String getPvUuid() {
		return pvUuid;
	}

	public void setPvUuid(final String pvUuid) {
		changed(F_PV_UUID, getPvUuid());
		this.pvUuid = pvUuid;
	}

	public String getBusId() {
		return busId;
	}

	public void setBusId(final String busId) {
		changed(F_BUS_ID, getBusId());
		this.busId = busId;
	}

	public BusType getBusType() {
		return busTypeImpl == null ? null : BusType.get(busTypeImpl.intValue());
	}

	public void setBusType(final BusType busType) {
		changed(F_BUS_TYPE, getBusType());
		// The enum's value v is narrowed to (short) v and read back through BusType.get(v); null
		// clears the column.
		this.busTypeImpl = busType == null ? null : Short.valueOf((short) busType.getValue());
	}

	public BusTypeDetail getBusTypeDetail() {
		return busTypeDetailImpl == null ? null : BusTypeDetail.get(busTypeDetailImpl.intValue());
	}

	public void setBusTypeDetail(final BusTypeDetail busTypeDetail) {
		changed(F_BUS_TYPE_DETAIL, getBusTypeDetail());
		// Uses the same storage as the bus type, resolved through BusTypeDetail.get on read.
		this.busTypeDetailImpl = busTypeDetail == null ? null : Short.valueOf((short) busTypeDetail.getValue());
	}

	public boolean isBus() {
		return bus;
	}

	public void setBus(final boolean bus) {
		// isBus() reads the field before the assignment, so the old flag is the one recorded.
		changed(F_BUS, isBus());
		this.bus = bus;
	}

	public boolean isLean() {
		return lean;
	}

	public void setLean(final boolean lean) {
		changed(F_LEAN, isLean());
		this.lean = lean;
	}

	public boolean isRouted() {
		return routed;
	}

	public void setRouted(final boolean routed) {
		changed(F_ROUTED, isRouted());
		this.routed = routed;
	}
}
