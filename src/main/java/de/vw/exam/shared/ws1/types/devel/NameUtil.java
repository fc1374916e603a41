package de.vw.exam.shared.ws1.types.devel;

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

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Names and texts of the transfer objects: texts made of plain fragments and references to
 * elements, their database form, full names and names fit for Python.
 */
public final class NameUtil {

	/** separates the parts of a full name */
	public static final String FULLNAME_SEPARATOR = "."; //$NON-NLS-1$

	private static final Set<String> PYTHON_KEYWORDS = new HashSet<>(Arrays.asList("False", "None", "True", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"and", "as", "assert", "async", "await", "break", "class", "continue", "def", "del", "elif", "else", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
			"except", "finally", "for", "from", "global", "if", "import", "in", "is", "lambda", "nonlocal", "not", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
			"or", "pass", "raise", "return", "try", "while", "with", "yield")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$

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
		result.setTooltip(name);
		result.setVisible(visible);
		return result;
	}

	/**
	 * @return a new full name of one part
	 */
	public static FullnameTO createFullnameTO(String text) {
		FullnameTO result = TypesMeta.FACTORY.createFullnameTO();
		result.getParts().add(createSimpleNameTO(text));
		return result;
	}

	/**
	 * @return a copy of the transfer object and all it contains
	 */
	public static <T extends EObject> T copy(T to) {
		return to == null ? null : EcoreUtil.copy(to);
	}

	// ---------------------------------------------------------------- changing

	/**
	 * Appends a plain text: to the last fragment when that is plain text, else as a new fragment.
	 */
	public static void addSuffix(List<TextFragmentTO> fragments, String text) {
		if (text == null || text.isEmpty()) {
			return;
		}
		if (!fragments.isEmpty() && fragments.get(fragments.size() - 1) instanceof TextPlainTO) {
			TextPlainTO last = (TextPlainTO) fragments.get(fragments.size() - 1);
			last.setDisplayText(nonNull(last.getDisplayText()) + text);
		} else {
			fragments.add(createTextPlainTO(text));
		}
	}

	/**
	 * Appends the text between the two characters as plain text (e.g. "@id@").
	 */
	public static void addSuffix(List<TextFragmentTO> fragments, char before, String text, char after) {
		addSuffix(fragments, before + nonNull(text) + after);
	}

	/**
	 * Appends a reference to an element.
	 */
	public static void addReference(List<TextFragmentTO> fragments, String id, ElementKind type, String name,
			boolean visible) {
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
		if (text.getFragments().isEmpty()) {
			// a text without fragments is one plain text
			if (text.getDisplayText() == null) {
				return null;
			}
			TextWithLinksUtil.appendTxt(sb, text.getDisplayText());
			return sb.toString();
		}
		for (TextFragmentTO fragment : text.getFragments()) {
			if (fragment instanceof TextReferenceTO) {
				TextWithLinksUtil.appendRef(sb, ((TextReferenceTO) fragment).getId());
			} else {
				TextWithLinksUtil.appendTxt(sb, nonNull(fragment.getDisplayText()));
			}
		}
		return sb.toString();
	}

	/**
	 * @param baseName name of a value
	 * @param typePrefix the short form of its type (e.g. "i" for integers), may be empty
	 * @return the name with its type prefix, e.g. "iSpeed" for "speed" of type "i"
	 */
	public static String getTypedName(String baseName, String typePrefix) {
		if (baseName == null || baseName.isEmpty() || typePrefix == null || typePrefix.isEmpty()) {
			return baseName;
		}
		return typePrefix + Character.toUpperCase(baseName.charAt(0)) + baseName.substring(1);
	}

	/**
	 * Makes a name usable as a Python name: characters other than letters, digits and "_" become
	 * "_", a leading digit gets "_" before it, keywords get "_" after them.
	 *
	 * @param name the name
	 * @param keepCase true for identifiers (the case is kept), false for module and package names
	 *            (lower case)
	 * @return the Python name; "_" for null or empty names
	 */
	public static String makePythonConformant(String name, boolean keepCase) {
		if (name == null || name.isEmpty()) {
			return "_"; //$NON-NLS-1$
		}
		StringBuilder sb = new StringBuilder(name.length() + 1);
		for (char c : name.toCharArray()) {
			boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_';
			char out = ok ? c : '_';
			sb.append(keepCase ? out : Character.toLowerCase(out));
		}
		if (Character.isDigit(sb.charAt(0))) {
			sb.insert(0, '_');
		}
		String result = sb.toString();
		return PYTHON_KEYWORDS.contains(result) ? result + '_' : result;
	}

	private static String nonNull(String text) {
		return text == null ? "" : text; //$NON-NLS-1$
	}
}
