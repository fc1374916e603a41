/*
 * Checks names against Python's identifier syntax and reserved words, using a precompiled ASCII
 * pattern and a fixed keyword set.
 */
package de.vw.exam.shared.common.python;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Rules of the Python language that names in the model must follow, because they appear in the
 * generated Python code.
 */
public final class PythonUtil {

	/**
	 * An identifier: a letter or underscore, then letters, digits or underscores (ASCII).
	 */
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/**
	 * Reserved words of Python 3, and those of Python 2 that are no longer reserved.
	 */
	private static final Set<String> KEYWORDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
			"False", "None", "True", "and", "as", "assert", "async", "await", "break", "class", "continue", "def",
			"del", "elif", "else", "except", "finally", "for", "from", "global", "if", "import", "in", "is",
			"lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with", "yield",
			"exec", "print")));

	private PythonUtil() {
		// static methods only
	}

	/**
	 * True when the name can be used as a Python identifier: it has the form of an identifier and
	 * is no reserved word. Null is not conform.
	 */
	public static boolean isPythonConformName(String name) {
		// The null check comes first so the matcher never gets null. matches() needs the whole
		// string to fit, so "" and "2x" fail by form and "class" fails as a keyword.
		return name != null && IDENTIFIER.matcher(name).matches() && !isKeyword(name);
	}

	/**
	 * True when the name is a reserved word of Python 3 or 2.
	 */
	public static boolean isKeyword(String name) {
		// The lookup is case-sensitive: "None" is reserved, "none" is not.
		return KEYWORDS.contains(name);
	}
}
