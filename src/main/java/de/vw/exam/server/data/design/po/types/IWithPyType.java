package de.vw.exam.server.data.design.po.types;

import de.vw.exam.shared.ws1.basetypes.PythonType;

/** A detail that has a Python type (parameters, attributes, variables, enumerations). */
public interface IWithPyType {

	/** @return the Python type */
	PythonType getPyType();

	/** @param pyType the Python type */
	void setPyType(PythonType pyType);
}
