/*
 * Turns names from service descriptions into Python-usable names, either plain or with a
 * one-letter type prefix, and relies on PythonUtil for the keyword list.
 */
package de.vw.exam.shared.common.someip;

import de.vw.exam.shared.common.python.PythonUtil;

/**
 * Names of imported service elements: Python conformant names and names with a type prefix.
 */
public final class NameUtil {

	private NameUtil() {
		// static methods only
	}

	/**
	 * Makes a name usable in Python: every character other than a letter, digit or underscore
	 * becomes an underscore, and a name starting with a digit gets a leading underscore. For
	 * example "Speed-Limit 2" gives "Speed_Limit_2". The result of a conformant name is the name
	 * itself.
	 *
	 * @param name
	 *            the name
	 * @param isIdentifier
	 *            true if the name becomes an identifier in Python code (a class, operation,
	 *            attribute or argument), which then must not be a keyword: "class" gives "class_"
	 * @return the conformant name
	 */
	public static String makePythonConformant(String name, boolean isIdentifier) {
		// Null and empty names give "_", so the result always has a first character for the digit
		// check below.
		if (name == null || name.isEmpty()) {
			return "_";
		}
		StringBuilder sb = new StringBuilder(name.length() + 1);
		for (char c : name.toCharArray()) {
			// The c < 128 test keeps only ASCII, since Character.isLetterOrDigit also accepts
			// letters such as "ä", which PythonUtil's pattern rejects; "ä" becomes "_".
			sb.append((c < 128 && (Character.isLetterOrDigit(c) || c == '_')) ? c : '_');
		}
		if (Character.isDigit(sb.charAt(0))) {
			sb.insert(0, '_');
		}
		String result = sb.toString();
		// The keyword check runs on the replaced text, so "class" gives "class_", while "class-x"
		// gives "class_x" with nothing appended.
		if (isIdentifier && PythonUtil.isKeyword(result)) {
			result = result + "_";
		}
		return result;
	}

	/**
	 * Prefixes a name with its type key and makes it conformant: "speed" of type "i" gives
	 * "iSpeed", "UDPTransporter" of type "a" gives "aUDPTransporter".
	 *
	 * @param name
	 *            the name
	 * @param examType
	 *            the type key (see {@link DataTypeHelper}), or null for no prefix
	 * @return the typed name
	 */
	public static String getTypedName(String name, String examType) {
		String base = name == null ? "" : name;
		if (examType == null || examType.isEmpty() || base.isEmpty()) {
			return makePythonConformant(base, true);
		}
		// Only the first character of the name is upper-cased and the rest keeps its case; the
		// joined text is then made conformant.
		return makePythonConformant(examType + Character.toUpperCase(base.charAt(0)) + base.substring(1), true);
	}
}
