package de.vw.exam.server.bo.authorization;

import de.vw.exam.shared.ws1.basetypes.AuthRole;

import java.util.EnumSet;

/**
 * Changes of the authorization data (see {@code AuthChange}).
 */
public interface IAuthChange {

	/**
	 * The roles a new user gets unless more are given: use the model (a guest).
	 * Do not modify; copy it instead.
	 */
	EnumSet<AuthRole> DEFAULT_ROLES = EnumSet.of(AuthRole.USE);
}
