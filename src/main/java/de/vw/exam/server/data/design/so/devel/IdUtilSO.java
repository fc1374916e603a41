/*
 * Builds the XML id of an operation argument by joining the operation's XML id, the separator and
 * the argument's local id. Both convertArgumentId2XML overloads end in convertArgumentSO2XML, one
 * taking the operation's XML id and one its database id, so the format is defined in one place.
 */
package de.vw.exam.server.data.design.so.devel;

import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

/**
 * Ids of the parts of serialized objects that the clients see as elements of their own, such as
 * the arguments of an operation ({@link OpArgumentSO}): such an id is the XML id of the element
 * holding the part, {@link #ARGUMENT_SEPARATOR} and the part's local id.
 */
public final class IdUtilSO {

	/** separates the element's XML id from the local id of an argument */
	public static final String ARGUMENT_SEPARATOR = "#"; //$NON-NLS-1$

	private IdUtilSO() {
	}

	/**
	 * @param operationXmlId XML id of the operation
	 * @param argumentLocalId local id of the argument within the operation
	 * @return XML id of the argument
	 */
	public static String convertArgumentSO2XML(String operationXmlId, String argumentLocalId) {
		// Plain concatenation with no checks: operation id "op" and local id "a1" give "op#a1",
		// and a null part becomes the text "null".
		return operationXmlId + ARGUMENT_SEPARATOR + argumentLocalId;
	}

	/**
	 * @param operationXmlId XML id of the operation holding the argument
	 * @param argument the argument
	 * @return XML id of the argument
	 */
	public static String convertArgumentId2XML(String operationXmlId, OpArgumentSO argument) {
		return convertArgumentSO2XML(operationXmlId, argument.getLocalId());
	}

	/**
	 * @param operationId database id of the operation holding the argument
	 * @param argument the argument
	 * @return XML id of the argument
	 */
	public static String convertArgumentId2XML(long operationId, OpArgumentSO argument) {
		return convertArgumentSO2XML(IdUtil.asXML(operationId), argument.getLocalId());
	}
}
