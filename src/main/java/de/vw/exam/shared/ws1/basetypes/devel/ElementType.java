/*
 * Classifies an XML id by its shape as the element itself or as one of the parts and views derived
 * from it, using the id parsing of IdUtil. getFromId tests the forms in a fixed order: local id
 * first, then an artificial operation suffix, then the kind carried after the kind separator.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * What an XML id names, judged from its form (see {@link IdUtil}): an element itself, a part of
 * an element's serialized data or a view of an element.
 */
public enum ElementType {
	/** a model element ("I42", also with another kind than a diagram or table, or read-only) */
	PO,
	/** an argument of a persistent operation ("I42#3") */
	ARGUMENT,
	/** an artificial operation of an element ("I42" and the operation's suffix) */
	ARTIFICIAL_OPERATION,
	/** an argument of an artificial operation (its id, "#" and the argument's index) */
	ARTIFICIAL_OPERATION_ARGUMENT,
	/** the activity diagram of an element ("I42~ACTIVITY_DIAGRAM") */
	ACTIVITY_DIAGRAM,
	/** the sequence diagram of an element ("I42~SEQUENCE_DIAGRAM") */
	SEQUENCE_DIAGRAM,
	/** the parameter table held by an element ("I42~PARAMETER_TABLE") */
	PARAMETER_TABLE;

	/**
	 * @param xmlId an XML id
	 * @return what the id names, null if it is no id of an element or of a part of one
	 */
	public static ElementType getFromId(String xmlId) {
		if (IdUtil.isNull(xmlId)) {
			return null;
		}
		String owner = IdUtil.getOwnerId(xmlId);
		// The local-id test has to come first: in "I42getName#1" the suffix also looks like an
		// artificial operation, so only the owner part "I42getName" decides between the two
		// argument kinds. A step id such as "I42-7" also has a local id and so gives ARGUMENT.
		if (IdUtil.getLocalId(xmlId) != null) {
			return isArtificialOperation(owner) ? ARTIFICIAL_OPERATION_ARGUMENT : ARGUMENT;
		}
		if (isArtificialOperation(xmlId)) {
			return ARTIFICIAL_OPERATION;
		}
		ElementKind kind = IdUtil.getElementKind(xmlId);
		if (kind == ElementKind.ACTIVITY_DIAGRAM) {
			return ACTIVITY_DIAGRAM;
		}
		if (kind == ElementKind.SEQUENCE_DIAGRAM) {
			return SEQUENCE_DIAGRAM;
		}
		if (kind == ElementKind.PARAMETER_TABLE) {
			return PARAMETER_TABLE;
		}
		// Plain ids, read-only ids and ids carrying any other kind all name the element itself.
		return PO;
	}

	/**
	 * @return whether the id (without local id) is the id of an artificial operation: an element id
	 *         with a suffix that is neither a kind nor the read-only marker
	 */
	private static boolean isArtificialOperation(String xmlId) {
		String suffix = IdUtil.getSuffix(xmlId);
		return suffix != null && !suffix.isEmpty() && !suffix.startsWith(IdUtil.KIND_SEPARATOR)
				&& !suffix.equals(IdUtil.READ_ONLY_SUFFIX);
	}
}
