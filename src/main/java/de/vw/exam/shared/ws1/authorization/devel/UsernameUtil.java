/*
 * Formats a user's display name from its name parts. It falls back to the login built by
 * UserBaseUtil when neither last nor first name is present.
 */
package de.vw.exam.shared.ws1.authorization.devel;

import de.vw.exam.shared.ws1.basetypes.devel.UserBaseUtil;
import de.vw.exam.shared.ws1.browser.UserBrowserTO;

/**
 * Builds the name of a user as it is shown to people: "Lastname, Firstname (Department)".
 */
public final class UsernameUtil {

	private UsernameUtil() {
	}

	/**
	 * The shown name of the user of the given TO.
	 *
	 * @param user the user
	 * @return see {@link #getFullName(String, String, String, String, String)}
	 */
	public static String getFullName(UserBrowserTO user) {
		// A null user throws NullPointerException here.
		return getFullName(user.getLastname(), user.getFirstname(), user.getDepartment(), user.getUserId(),
				user.getDomain());
	}

	/**
	 * The shown name of a user: "Lastname, Firstname", followed by " (Department)" when a department
	 * is known. Missing parts are left out, e.g. "Miller (K-EFT)" or "John". A user without last
	 * and first name is shown by its login, as {@link UserBaseUtil#getFullName(String, String)}
	 * builds it from user id and domain.
	 *
	 * @param lastName the last name, may be null
	 * @param foreName the first name, may be null
	 * @param department the department, may be null
	 * @param userId the login name
	 * @param domain the login domain, may be null
	 * @return the shown name, never null
	 */
	public static String getFullName(String lastName, String foreName, String department, String userId,
			String domain) {
		StringBuilder sb = new StringBuilder();
		if (!isEmpty(lastName)) {
			// Parts are trimmed, so "L " and " F" join as "L, F".
			sb.append(lastName.trim());
		}
		if (!isEmpty(foreName)) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(foreName.trim());
		}
		// Without any name the department is dropped too, and only the login is shown.
		if (sb.length() == 0) {
			String login = UserBaseUtil.getFullName(userId, domain);
			// The fallback maps null to "", so the result is never null.
			return login == null ? "" : login;
		}
		if (!isEmpty(department)) {
			// With department "D" the result is "L, F (D)".
			sb.append(" (").append(department.trim()).append(')');
		}
		return sb.toString();
	}

	private static boolean isEmpty(String s) {
		// Whitespace-only parts count as missing.
		return s == null || s.trim().isEmpty();
	}
}
