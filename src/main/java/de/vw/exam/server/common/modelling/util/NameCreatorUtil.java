/*
 * Picks a name that is not in a given collection, by appending an underscore and a number or by
 * counting on a number the name already ends with.
 */
package de.vw.exam.server.common.modelling.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Names for new elements that do not clash with the names of their siblings.
 */
public final class NameCreatorUtil {

	private NameCreatorUtil() {
		// static access only
	}

	/**
	 * @param name
	 *            the wanted name
	 * @param existingNames
	 *            the names in use
	 * @return the wanted name if it is free, else the name with the smallest number appended that
	 *         gives a free name: <code>name_1</code>, <code>name_2</code>, ... (a number the name
	 *         already ends with is counted on)
	 */
	public static String calculateFreeName(final String name, final Collection<String> existingNames) {
		final Set<String> names = new HashSet<>(existingNames);
		if (!names.contains(name)) {
			return name;
		}
		String base = name;
		int number = 1;
		final int underscore = name.lastIndexOf('_');
		// A suffix counts only if the underscore is not the first character, at least one digit
		// follows, only digits follow and there are at most eight, so parseInt cannot overflow; if
		// "a_3" is taken, the base is "a" and "a_4" is tried first, while a taken "_3" or "a_"
		// gets a new "_1" appended.
		if (underscore > 0 && underscore < name.length() - 1 && name.substring(underscore + 1).chars().allMatch(Character::isDigit)
				&& name.length() - underscore <= 9) {
			base = name.substring(0, underscore);
			number = Integer.parseInt(name.substring(underscore + 1)) + 1;
		}
		String candidate = base + '_' + number;
		while (names.contains(candidate)) {
			number++;
			candidate = base + '_' + number;
		}
		return candidate;
	}
}
