/*
 * Reads the user name and domain from the security subject bound to the current access control
 * context, for calls that run under Subject.doAs. findUser does the search and returns user and
 * domain as a pair, or null if there is no user. The two public getters each call it anew and only
 * change the case of one part.
 */
package de.vw.exam.server.shared.common;

import java.security.AccessController;
import java.security.Principal;
import java.util.Locale;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;

/**
 * The Windows (NT) user the current call runs for, if the caller authenticated as one: the call
 * runs inside <code>Subject.doAs</code> with a subject that holds a Kerberos principal
 * (<code>user@REALM</code>) or the NT user and domain principals of the NT login module. An
 * authenticated NT user overrides the user name a client gives.
 */
@SuppressWarnings("removal")
public final class NTUserUtil {

	/**
	 * The NT principals are recognised by class name, so their classes are never referenced
	 * directly in the code.
	 */
	private static final String NT_USER_PRINCIPAL = "com.sun.security.auth.NTUserPrincipal"; //$NON-NLS-1$
	private static final String NT_DOMAIN_PRINCIPAL = "com.sun.security.auth.NTDomainPrincipal"; //$NON-NLS-1$

	private NTUserUtil() {
		// static helper
	}

	/**
	 * @return the lower case name of the authenticated NT user, an empty string if there is none
	 */
	public static String getNTusername() {
		final String[] user = findUser();
		return user == null ? "" : user[0].toLowerCase(Locale.ROOT); //$NON-NLS-1$
	}

	/**
	 * @return the upper case domain of the authenticated NT user, an empty string if there is none
	 */
	public static String getNTDomain() {
		final String[] user = findUser();
		return user == null ? "" : user[1].toUpperCase(Locale.ROOT); //$NON-NLS-1$
	}

	/**
	 * @return user name and domain, or <code>null</code>
	 */
	private static String[] findUser() {
		final Subject subject;
		try {
			// Either exception means the subject cannot be read here; that is treated like a call
			// without an NT user.
			subject = Subject.getSubject(AccessController.getContext());
		} catch (final SecurityException | UnsupportedOperationException e) {
			return null;
		}
		if (subject == null) {
			return null;
		}
		String ntUser = null;
		String ntDomain = null;
		// A Kerberos principal decides at once, wherever it stands in the set; the NT user and
		// domain principals count only when no Kerberos principal is found.
		for (final Principal principal : subject.getPrincipals()) {
			if (principal instanceof KerberosPrincipal) {
				final KerberosPrincipal kp = (KerberosPrincipal) principal;
				final String name = kp.getName();
				final int at = name.indexOf('@');
				final String user = at < 0 ? name : name.substring(0, at);
				final String realm = kp.getRealm() == null ? "" : kp.getRealm(); //$NON-NLS-1$
				// the NetBIOS domain is the first label of the realm
				final int dot = realm.indexOf('.');
				return new String[] { user, dot < 0 ? realm : realm.substring(0, dot) };
			}
			final String type = principal.getClass().getName();
			if (NT_USER_PRINCIPAL.equals(type)) {
				ntUser = principal.getName();
			} else if (NT_DOMAIN_PRINCIPAL.equals(type)) {
				ntDomain = principal.getName();
			}
		}
		// A domain principal without a user principal gives no user at all, while a user without a
		// domain principal gets an empty domain.
		if (ntUser == null || ntUser.isEmpty()) {
			return null;
		}
		return new String[] { ntUser, ntDomain == null ? "" : ntDomain }; //$NON-NLS-1$
	}
}
