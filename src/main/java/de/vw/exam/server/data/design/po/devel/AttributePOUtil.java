/*
 * Gives uniform access to the Python type and the default value of element details whose classes
 * store them in different fields. Python type access goes through the IWithPyType interface, so
 * any detail implementing it is covered; default values go through a chain of concrete class
 * checks. Getters answer null for unsupported details, but setters throw, so a caller may read
 * from any detail and may only write to a supported one.
 */
package de.vw.exam.server.data.design.po.devel;

import de.vw.exam.server.data.design.po.mappings.XmEventStatusVariablePO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterPO;
import de.vw.exam.server.data.design.po.testlibrary.XmAttributePO;
import de.vw.exam.server.data.design.po.types.IWithPyType;
import de.vw.exam.shared.ws1.basetypes.PythonType;

/**
 * The Python type and the default value of the details that have them (attributes, parameters,
 * status variables; enumerations and mapping variables have a type only).
 */
public final class AttributePOUtil {

	private AttributePOUtil() {
		// utility
	}

	/** @return the Python type of the detail, null when it has none */
	public static PythonType getPyType(final XmElementDetailPO detail) {
		// Null means either an unsupported detail or a supported one with no type set, and the
		// result cannot tell these apart.
		return detail instanceof IWithPyType ? ((IWithPyType) detail).getPyType() : null;
	}

	/**
	 * Sets the Python type of the detail.
	 *
	 * @throws IllegalArgumentException for details without Python type
	 */
	public static void setPyType(final XmElementDetailPO detail, final PythonType pyType) {
		if (!(detail instanceof IWithPyType)) {
			throw new IllegalArgumentException(detail + " has no Python type");
		}
		((IWithPyType) detail).setPyType(pyType);
	}

	/** @return the default value of the detail, null when it has none */
	public static String getDefaultValue(final XmElementDetailPO detail) {
		// Only these three classes are read. Any other detail, including one that has a Python
		// type only, yields null.
		if (detail instanceof XmAttributePO) {
			return ((XmAttributePO) detail).getDefaultValue();
		}
		if (detail instanceof XmParameterPO) {
			return ((XmParameterPO) detail).getDefaultValue();
		}
		if (detail instanceof XmEventStatusVariablePO) {
			return ((XmEventStatusVariablePO) detail).getDefaultValue();
		}
		return null;
	}

	/**
	 * Sets the default value of the detail.
	 *
	 * @throws IllegalArgumentException for details without default value
	 */
	public static void setDefaultValue(final XmElementDetailPO detail, final String defaultValue) {
		if (detail instanceof XmAttributePO) {
			((XmAttributePO) detail).setDefaultValue(defaultValue);
		} else if (detail instanceof XmParameterPO) {
			((XmParameterPO) detail).setDefaultValue(defaultValue);
		} else if (detail instanceof XmEventStatusVariablePO) {
			((XmEventStatusVariablePO) detail).setDefaultValue(defaultValue);
		} else {
			throw new IllegalArgumentException(detail + " has no default value");
		}
	}
}
