/*
 * Maps an enumeration whose only own column is an optional Python type, stored as a nullable short
 * code and converted back to a PythonType on each read.
 */
package de.vw.exam.server.data.design.po.testlibrary;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.types.IWithPyType;
import de.vw.exam.shared.ws1.basetypes.PythonType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An enumeration (XMELMTENUM).
 */
@Entity
@Table(name = "XMELMTENUM")
public class XmEnumPO extends XmElementDetailPO implements IWithPyType {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_PY_TYPE = 5;

	@Column(name = "PYTYPE")
	private Short pyTypeImpl;

	@Override
	public PythonType getPyType() {
		// A null code gives null; any other code is looked up again on every call.
		return pyTypeImpl == null ? null : PythonType.get(pyTypeImpl.intValue());
	}

	@Override
	public void setPyType(final PythonType pyType) {
		changed(F_PY_TYPE, getPyType());
		// The previous type is recorded first; the cast keeps only the low 16 bits of the value.
		this.pyTypeImpl = pyType == null ? null : Short.valueOf((short) pyType.getValue());
	}
}
