/*
 * Maps a class attribute with an optional Python type and a default value text. The type is stored
 * as a nullable short code and turned back into a PythonType on each read; both setters record the
 * previous value before assigning.
 */
package de.vw.exam.server.data.design.po.testlibrary;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.types.IWithPyType;
import de.vw.exam.shared.ws1.basetypes.PythonType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An attribute of a class (XMELMTATTRIBUTE).
 */
@Entity
@Table(name = "XMELMTATTRIBUTE")
public class XmAttributePO extends XmElementDetailPO implements IWithPyType {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_PY_TYPE = 5, F_DEFAULT_VALUE = 6;

	/**
	 * Null means no type is set; otherwise it holds the code from PythonType.getValue.
	 */
	@Column(name = "PYTYPE")
	private Short pyTypeImpl;

	@Column(name = "DEFAULTVALUE", columnDefinition = "text")
	private String defaultValue;

	@Override
	public PythonType getPyType() {
		// Builds the PythonType from the stored code on every call, and null stays null.
		return pyTypeImpl == null ? null : PythonType.get(pyTypeImpl.intValue());
	}

	@Override
	public void setPyType(final PythonType pyType) {
		changed(F_PY_TYPE, getPyType());
		// The cast keeps only the low 16 bits of getValue, so a code only round-trips through
		// getPyType if it fits a short.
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
