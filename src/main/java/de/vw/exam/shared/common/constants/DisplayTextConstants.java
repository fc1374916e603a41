/*
 * Holds the separator strings used when full qualified names and DOORS paths are built or split
 * for display. The class cannot be instantiated, and the DOORS separator may also serve as a split
 * pattern.
 */
package de.vw.exam.shared.common.constants;

/**
 * Separators in texts shown to users.
 */
public final class DisplayTextConstants {

	/**
	 * Separates the names of a full qualified name, for example "Root.Package.Element".
	 */
	public static final String FULL_QUALIFIED_NAME_SEPARATOR_STRING = ".";

	/**
	 * Separates the folders of a path in DOORS, for example "Project/Module/Chapter". It is also
	 * used as a regular expression, so it contains no regex metacharacter.
	 */
	public static final String DOORS_PATH_SEPARATOR_STRING = "/";

	private DisplayTextConstants() {
		// constants only
	}
}
