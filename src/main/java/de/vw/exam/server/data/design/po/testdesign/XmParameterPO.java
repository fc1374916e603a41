/*
 * Maps a parameter row with its position, optional Python type and default value text, recording
 * each change under feature ids 5 to 7. The type is stored as a nullable short and converted
 * through PythonType on access. These accessors also satisfy IOrderedByOrdinal and IWithPyType.
 */
package de.vw.exam.server.data.design.po.testdesign;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.types.IOrderedByOrdinal;
import de.vw.exam.server.data.design.po.types.IWithPyType;
import de.vw.exam.shared.ws1.basetypes.PythonType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A parameter (XMELMTPARAMETER).
 */
@Entity
@Table(name = "XMELMTPARAMETER")
public class XmParameterPO extends XmElementDetailPO implements IOrderedByOrdinal, IWithPyType {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_ORDINAL = 5, F_PY_TYPE = 6, F_DEFAULT_VALUE = 7;

	@Column(name = "ORDINAL", nullable = false)
	private int ordinal;

	/**
	 * Null means no type; getPyType then returns null without calling PythonType.get.
	 */
	@Column(name = "PYTYPE")
	private Short pyTypeImpl;

	@Column(name = "DEFAULTVALUE", columnDefinition = "text")
	private String defaultValue;

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public void setOrdinal(final int ordinal) {
		// Records the old ordinal, boxed, before the new one is assigned.
		changed(F_ORDINAL, getOrdinal());
		this.ordinal = ordinal;
	}

	@Override
	public PythonType getPyType() {
		return pyTypeImpl == null ? null : PythonType.get(pyTypeImpl.intValue());
	}

	@Override
	public void setPyType(final PythonType pyType) {
		changed(F_PY_TYPE, getPyType());
		// Narrows the type's value to short; for example, value 3 is stored as 3, and a null type
		// stays null.
		this.pyTypeImpl = pyType == null ? null : Short.valueOf((short) pyType.getValue());
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(final String defaultValue) {
		changed(F_DEFAULT_VALUE, getDefaultValue());
		this.defaultValue = defaultValue;
	}
}
