/*
 * Builds and edits the text transfer objects of the types package: simple names, full names made
 * of name parts, and referencing strings made of plain and reference fragments. The creating
 * methods return new factory objects. The changing methods append in place to fragment lists or
 * full names, merging adjacent plain text. getDatabaseText flattens a referencing string into one
 * stored string through TextWithLinksUtil and writes each reference by its id only. copy uses
 * EcoreUtil, so contained children are duplicated along with the object.
 */
package de.vw.exam.shared.ws1.types.devel;

import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.types.ExpandedReferencingStringTO;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.NameTO;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.TextFragmentTO;
import de.vw.exam.shared.ws1.types.TextPlainTO;
import de.vw.exam.shared.ws1.types.TextReferenceTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Names and texts of the transfer objects: texts made of plain fragments and references to
 * elements, their database form and full names.
 */
public final class NameUtil {

	private NameUtil() {
	}

	// ---------------------------------------------------------------- creating

	/**
	 * @return a new simple name with the text
	 */
	public static SimpleNameTO createSimpleNameTO(String text) {
		SimpleNameTO result = TypesMeta.FACTORY.createSimpleNameTO();
		result.setDisplayText(text);
		return result;
	}

	/**
	 * @return a new plain text fragment
	 */
	public static TextPlainTO createTextPlainTO(String text) {
		TextPlainTO result = TypesMeta.FACTORY.createTextPlainTO();
		result.setDisplayText(text);
		return result;
	}

	/**
	 * @return a new text made of one plain fragment
	 */
	public static ExpandedReferencingStringTO createSimpleStringTO(String text) {
		// The display text and the single fragment hold the same text, so for non-null text
		// getDatabaseText gives the same result whether it reads the fragment or the display text.
		ExpandedReferencingStringTO result = TypesMeta.FACTORY.createExpandedReferencingStringTO();
		result.setDisplayText(text);
		result.getFragments().add(createTextPlainTO(text));
		return result;
	}

	/**
	 * @param id XML id of the referenced element
	 * @param type kind of the referenced element
	 * @param name name shown for it (also its tooltip)
	 * @param visible whether the user may see the element
	 * @return a new reference fragment
	 */
	public static TextReferenceTO createReference(String id, ElementKind type, String name, boolean visible) {
		TextReferenceTO result = TypesMeta.FACTORY.createTextReferenceTO();
		result.setId(id);
		result.setType(type);
		result.setDisplayText(name);
		// The name also serves as the tooltip; of all these fields, getDatabaseText keeps only the
		// id.
		result.setTooltip(name);
		result.setVisible(visible);
		return result;
	}

	/**
	 * @return a new full name of one part
	 */
	public static FullnameTO createFullnameTO(String text) {
		FullnameTO result = TypesMeta.FACTORY.createFullnameTO();
		// Only the parts are filled; no display text is set on the full name here.
		result.getParts().add(createSimpleNameTO(text));
		return result;
	}

	/**
	 * @return a copy of the transfer object and all it contains
	 */
	public static <T extends EObject> T copy(T to) {
		// EcoreUtil.copy duplicates the whole containment tree, and null passes through as null.
		return to == null ? null : EcoreUtil.copy(to);
	}

	// ---------------------------------------------------------------- changing

	/**
	 * Appends a plain text: to the last fragment when that is plain text, else as a new fragment.
	 */
	public static void addSuffix(List<TextFragmentTO> fragments, String text) {
		// Null or empty text leaves the list untouched, so this method never adds an empty
		// fragment.
		if (text == null || text.isEmpty()) {
			return;
		}
		// Merging keeps a run of plain text in one fragment. Appending "b" to [plain "a"] gives
		// [plain "ab"], while after a reference, or on an empty list, a new plain fragment is
		// added.
		if (!fragments.isEmpty() && fragments.get(fragments.size() - 1) instanceof TextPlainTO) {
			TextPlainTO last = (TextPlainTO) fragments.get(fragments.size() - 1);
			// A null display text on the last fragment counts as empty, so the fragment becomes
			// just text.
			last.setDisplayText(StringUtil.nonNull(last.getDisplayText()) + text);
		} else {
			fragments.add(createTextPlainTO(text));
		}
	}

	/**
	 * Appends the text between the two characters as plain text (e.g. "@id@").
	 */
	public static void addSuffix(List<TextFragmentTO> fragments, char before, String text, char after) {
		// char plus String concatenates as text, so '@', "id", '@' gives "@id@". A null text gives
		// "@@", which is never empty and so is always appended.
		addSuffix(fragments, before + StringUtil.nonNull(text) + after);
	}

	/**
	 * Appends a reference to an element.
	 */
	public static void addReference(List<TextFragmentTO> fragments, String id, ElementKind type, String name,
			boolean visible) {
		// A reference is always a new fragment and is never merged, so a plain suffix added
		// afterwards starts a new plain fragment.
		fragments.add(createReference(id, type, name, visible));
	}

	/**
	 * Appends the name as last part of the full name.
	 */
	public static void append(NameTO name, FullnameTO fullname) {
		// the full name's display text is derived from its parts
		fullname.getParts().add(copy(name));
	}

	// ---------------------------------------------------------------- converting

	/**
	 * @return the database form of the text (plain texts and references as
	 *         {@link TextWithLinksUtil} writes them); null for null
	 */
	public static String getDatabaseText(ExpandedReferencingStringTO text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// A text without fragments is stored from its display text alone; null is returned only
		// when that display text is null as well.
		if (text.getFragments().isEmpty()) {
			// a text without fragments is one plain text
			if (text.getDisplayText() == null) {
				return null;
			}
			TextWithLinksUtil.appendTxt(sb, text.getDisplayText());
			return sb.toString();
		}
		// Fragments are written in list order. A reference contributes only its id; any other
		// fragment contributes its display text, with null taken as empty.
		for (TextFragmentTO fragment : text.getFragments()) {
			if (fragment instanceof TextReferenceTO) {
				TextWithLinksUtil.appendRef(sb, ((TextReferenceTO) fragment).getId());
			} else {
				TextWithLinksUtil.appendTxt(sb, StringUtil.nonNull(fragment.getDisplayText()));
			}
		}
		return sb.toString();
	}
}
