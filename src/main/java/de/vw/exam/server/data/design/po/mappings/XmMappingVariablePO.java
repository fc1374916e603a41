/*
 * Maps one mapping variable row to an entity whose enum-valued attributes are stored as nullable
 * short codes and turned back into enum constants on each read. Each setter passes the current
 * value to the recording base class before overwriting it, so a recording started earlier learns
 * which features changed and what they held. The ordinal gives the variable its place among its
 * siblings, and the Python type is exposed through the shared typed interface.
 */
package de.vw.exam.server.data.design.po.mappings;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.types.IOrderedByOrdinal;
import de.vw.exam.server.data.design.po.types.IWithPyType;
import de.vw.exam.shared.ws1.basetypes.BusAttributeType;
import de.vw.exam.shared.ws1.basetypes.BusTypeDetail;
import de.vw.exam.shared.ws1.basetypes.PythonType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A mapping variable (XMELMTMAPPINGVARIABLE): an attribute mapped to a bus signal.
 */
@Entity
@Table(name = "XMELMTMAPPINGVARIABLE")
public class XmMappingVariablePO extends XmElementDetailPO implements IOrderedByOrdinal, IWithPyType {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_ORDINAL = 5, F_AR_UUID = 6, F_PV_UUID = 7, F_BUS_ID = 8, F_BUS_TYPE_DETAIL = 9, F_ATTR_TYPE = 10, F_PY_TYPE = 11;

	@Column(name = "ORDINAL", nullable = false)
	private int ordinal;

	@Column(name = "ARUUID", length = 1000)
	private String arUuid;

	@Column(name = "PVUUID", length = 1000)
	private String pvUuid;

	@Column(name = "BUSID", length = 1000)
	private String busId;

	/**
	 * Code of the bus type detail, null when unset; the getter and setter convert it through the
	 * enum's get and getValue.
	 */
	@Column(name = "BUSTYPEDETAIL")
	private Short busTypeDetailImpl;

	@Column(name = "ATTRTYPE")
	private Short attrTypeImpl;

	@Column(name = "PYTYPE")
	private Short pyTypeImpl;

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public void setOrdinal(final int ordinal) {
		// The old value must be read before the assignment, or the recording would hold the new
		// value as the old one.
		changed(F_ORDINAL, getOrdinal());
		this.ordinal = ordinal;
	}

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

	public BusTypeDetail getBusTypeDetail() {
		// A null column reads as null, not as a default constant.
		return busTypeDetailImpl == null ? null : BusTypeDetail.get(busTypeDetailImpl.intValue());
	}

	public void setBusTypeDetail(final BusTypeDetail busTypeDetail) {
		changed(F_BUS_TYPE_DETAIL, getBusTypeDetail());
		// The enum's int value is narrowed to short for the column, so a constant with value 3 is
		// stored as 3.
		this.busTypeDetailImpl = busTypeDetail == null ? null : Short.valueOf((short) busTypeDetail.getValue());
	}

	public BusAttributeType getAttrType() {
		return attrTypeImpl == null ? null : BusAttributeType.get(attrTypeImpl.intValue());
	}

	public void setAttrType(final BusAttributeType attrType) {
		changed(F_ATTR_TYPE, getAttrType());
		this.attrTypeImpl = attrType == null ? null : Short.valueOf((short) attrType.getValue());
	}

	@Override
	public PythonType getPyType() {
		return pyTypeImpl == null ? null : PythonType.get(pyTypeImpl.intValue());
	}

	@Override
	public void setPyType(final PythonType pyType) {
		changed(F_PY_TYPE, getPyType());
		// Clearing with null stores SQL NULL, which getPyType then returns as null.
		this.pyTypeImpl = pyType == null ? null : Short.valueOf((short) pyType.getValue());
	}
}
