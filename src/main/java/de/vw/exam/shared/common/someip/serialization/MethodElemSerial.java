/*
 * Immutable description of one payload element with its name, data type text and optional TLV data
 * id.
 */
package de.vw.exam.shared.common.someip.serialization;

/**
 * One element of a SOME/IP payload: an argument of a method or the data of an event, with its
 * data type (see {@link de.vw.exam.shared.common.someip.DataTypeHelper}) and, for TLV encoded
 * payloads, its data id.
 */
public class MethodElemSerial {

	private final String name;

	private final String datatype;

	/**
	 * An Integer so that null can mean the element has no TLV data id; a real id of 0 therefore
	 * stays distinct from having none.
	 */
	private final Integer dataId;

	/**
	 * @param name
	 *            name of the element in the service description
	 * @param datatype
	 *            the data type, e.g. "uint16" or "struct Position"
	 * @param dataId
	 *            the TLV data id, or null if the element has none
	 */
	public MethodElemSerial(String name, String datatype, Integer dataId) {
		this.name = name;
		this.datatype = datatype;
		this.dataId = dataId;
	}

	public String getName() {
		return name;
	}

	public String getDatatype() {
		return datatype;
	}

	public Integer getDataId() {
		return dataId;
	}
}
