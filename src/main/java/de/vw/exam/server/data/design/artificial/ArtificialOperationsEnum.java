/*
 * Defines the operations that parameters, mapping variables and event status variables offer
 * without being stored. Each constant has an element kind, an id suffix, a name prefix, a flag for
 * a value argument and a usage rule. isApplicable checks the kind and usage against an element's
 * flags to decide whether the element offers the operation. getOpId builds an operation id from an
 * element id and the suffix, and getByOperationId and getByOperationName recognise the operation
 * again from its id or its name.
 */
package de.vw.exam.server.data.design.artificial;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

/**
 * The operations that value holding elements offer without being stored as operations: getters
 * of parameters and status variables, getters and setters of mapping variables (only a getter on a
 * lean mapping), waiting for a mapping variable of an event type. The id of such an operation is
 * the XML id (or uuid) of its element followed by the operation's suffix; the id of its value
 * argument adds "#0".
 */
public enum ArtificialOperationsEnum {

	/** the getter of a parameter */
	PARAM_GETTER(ElementKind.PARAMETER, "_pget", "get", false, Usage.ALWAYS),

	/** the getter of a mapping variable */
	VAR_GETTER(ElementKind.MAPPING_VARIABLE, "_vget", "get", false, Usage.VALUE),

	/** the setter of a mapping variable (not on lean mappings) */
	VAR_SETTER(ElementKind.MAPPING_VARIABLE, "_vset", "set", true, Usage.WRITABLE_VALUE),

	/** waiting for an event of a mapping variable of an event type */
	VAR_WAIT_FOR_EVENT(ElementKind.MAPPING_VARIABLE, "_vwait", "waitFor", false, Usage.EVENT),

	/** the getter of a status variable of an event */
	STATUS_GETTER(ElementKind.EVENT_STATUS_VARIABLE, "_sget", "get", false, Usage.ALWAYS);

	/** When an element offers the operation. */
	private enum Usage {
		/**
		 * ALWAYS means any element of the kind; VALUE means non-event values; WRITABLE_VALUE means
		 * non-event values outside lean mappings; EVENT means event values only.
		 */
		ALWAYS, VALUE, WRITABLE_VALUE, EVENT
	}

	/**
	 * The kind of element that offers the operation; isApplicable and getByOperationName both
	 * require an exact match on it.
	 */
	private final ElementKind elementKind;

	/**
	 * All five suffixes differ and none ends another, so an id ends with at most one of them.
	 */
	private final String opIdSuffix;

	/**
	 * The prefix "get" is shared by three constants, which is why looking up a name also needs the
	 * element kind.
	 */
	private final String opNamePrefix;

	private final boolean valueArgument;

	private final Usage usage;

	private ArtificialOperationsEnum(final ElementKind elementKind, final String opIdSuffix, final String opNamePrefix,
			final boolean valueArgument, final Usage usage) {
		this.elementKind = elementKind;
		this.opIdSuffix = opIdSuffix;
		this.opNamePrefix = opNamePrefix;
		this.valueArgument = valueArgument;
		this.usage = usage;
	}

	/** @return the suffix appended to the element's id to form the operation's id */
	public String getOpIdSuffix() {
		return opIdSuffix;
	}

	/** @return the prefix put before the element's name to form the operation's name */
	public String getOpNamePrefix() {
		return opNamePrefix;
	}

	/** @return whether the operation has an argument: the value to set */
	public boolean hasValueArgument() {
		return valueArgument;
	}

	/** @return the XML id of the operation of the element */
	public String getOpId(final long elementId) {
		// VAR_SETTER, for example, gives the element's XML id followed by "_vset".
		return IdUtil.asXML(elementId) + opIdSuffix;
	}

	/** @return the XML id of the operation of the element */
	public String getOpId(final Long elementId) {
		// Unboxing means a null element id throws NullPointerException.
		return getOpId(elementId.longValue());
	}

	/**
	 * @param elementKind the kind of the element
	 * @param isLeanMapping whether the element is part of a lean mapping (read only)
	 * @param isPythonTypeEvent whether the element's value is an event
	 * @return whether the element offers the operation
	 */
	public boolean isApplicable(final ElementKind elementKind, final boolean isLeanMapping,
			final boolean isPythonTypeEvent) {
		if (this.elementKind != elementKind) {
			return false;
		}
		// A mapping variable of an event type in a lean mapping offers only VAR_WAIT_FOR_EVENT. A
		// non-event one in a lean mapping offers VAR_GETTER but not VAR_SETTER.
		switch (usage) {
		case VALUE:
			return !isPythonTypeEvent;
		case WRITABLE_VALUE:
			return !isPythonTypeEvent && !isLeanMapping;
		case EVENT:
			return isPythonTypeEvent;
		default:
			return true;
		}
	}

	/** @return the operation whose id (or uuid based id) ends with its suffix, null for others */
	public static ArtificialOperationsEnum getByOperationId(final String operationId) {
		if (operationId == null) {
			return null;
		}
		String id = IdUtil.getOwnerId(operationId);
		for (ArtificialOperationsEnum aoe : values()) {
			// The first match in declaration order wins; since the suffixes are distinct, the
			// order does not change the result.
			if (id.endsWith(aoe.opIdSuffix)) {
				return aoe;
			}
		}
		return null;
	}

	/**
	 * @param operationName the operation's name (prefix and element name)
	 * @param elementKind the kind of the element offering it
	 * @return the operation of such elements whose name prefix the name starts with, null if none
	 */
	public static ArtificialOperationsEnum getByOperationName(final String operationName,
			final ElementKind elementKind) {
		ArtificialOperationsEnum result = null;
		for (ArtificialOperationsEnum aoe : values()) {
			// The name must be longer than the prefix, so "get" alone matches nothing. Among
			// matches, the longest prefix wins. For a mapping variable, "waitForX" gives
			// VAR_WAIT_FOR_EVENT and "getX" gives VAR_GETTER, while "setX" on a parameter gives
			// null because the kind differs.
			if (aoe.elementKind == elementKind && operationName.startsWith(aoe.opNamePrefix)
					&& operationName.length() > aoe.opNamePrefix.length()
					&& (result == null || aoe.opNamePrefix.length() > result.opNamePrefix.length())) {
				result = aoe;
			}
		}
		return result;
	}

	/**
	 * @param argumentId the XML id of an argument of an artificial operation ("&lt;op id&gt;#&lt;index&gt;")
	 * @return the argument's position in the operation's argument list
	 * @throws IllegalArgumentException for an id without argument index
	 */
	public static int getArgumentIndex(final String argumentId) {
		String localId = IdUtil.getLocalId(argumentId);
		if (localId == null) {
			throw new IllegalArgumentException("No argument id: " + argumentId);
		}
		// A non-numeric index throws NumberFormatException from parseInt.
		return Integer.parseInt(localId);
	}
}
