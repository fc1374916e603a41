/*
 * Picks the requirements attribute TO class for a tag definition type and returns a new, empty
 * instance of it. Only BOOL, ENUM and RICH_TEXT have classes of their own.
 */
package de.vw.exam.shared.ws1.requirements.devel;

import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.requirements.RQSyncAttributeTO;
import de.vw.exam.shared.ws1.requirements.RequirementsMeta;

/**
 * Creates the synchronized attribute TO that carries a value of a tag definition type.
 */
public final class SyncAttributeTOFactory {

	private SyncAttributeTOFactory() {
	}

	/**
	 * Creates an empty attribute TO for values of the given type: a boolean attribute for BOOL, an
	 * enum attribute for ENUM, a rich text attribute for RICH_TEXT and a string attribute for every
	 * other type (STRING, REFERENCES) and for null.
	 *
	 * @param type the type of the tag definition the value belongs to
	 * @return the new attribute TO
	 */
	public static RQSyncAttributeTO create(TagDefType type) {
		// Null is tested first because switching on a null enum throws NullPointerException; it
		// gets the same string attribute as the default branch.
		if (type == null) {
			return RequirementsMeta.FACTORY.createRQStringAttributeTO();
		}
		switch (type) {
		case BOOL:
			return RequirementsMeta.FACTORY.createRQBooleanAttributeTO();
		case ENUM:
			return RequirementsMeta.FACTORY.createRQEnumAttributeTO();
		case RICH_TEXT:
			return RequirementsMeta.FACTORY.createRQRichtextAttributeTO();
		// Every type without a case, including STRING and REFERENCES, gets the string attribute.
		default:
			return RequirementsMeta.FACTORY.createRQStringAttributeTO();
		}
	}
}
