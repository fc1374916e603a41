/*
 * Builds a full login name from a user id and an optional domain.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

/**
 * Login names of users.
 */
public final class UserBaseUtil {

	/** separates the domain from the user id in a full login name */
	public static final String DOMAIN_SEPARATOR = "\\"; //$NON-NLS-1$

	private UserBaseUtil() {
	}

	/**
	 * @param userId the user id (login name without domain)
	 * @param domain the login domain, may be null or empty
	 * @return "DOMAIN\\userId", or the user id alone without a domain; null for a null user id
	 */
	public static String getFullName(String userId, String domain) {
		if (userId == null) {
			return null;
		}
		if (domain == null || domain.isEmpty()) {
			return userId;
		}
		return domain + DOMAIN_SEPARATOR + userId;
	}
}
