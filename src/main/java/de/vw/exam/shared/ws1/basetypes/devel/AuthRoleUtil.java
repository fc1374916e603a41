/*
 * Defines fixed, unmodifiable groups of AuthRole values that callers test role membership against.
 * Each group is an EnumSet wrapped read-only, so iteration follows the enum's declaration order.
 * REGULAR_ROLES is built as the complement of the emergency user, so a role added to AuthRole
 * joins it without a change here, while every other group lists its roles one by one.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import static de.vw.exam.shared.ws1.basetypes.AuthRole.*;

import de.vw.exam.shared.ws1.basetypes.AuthRole;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Groups of user roles ({@link AuthRole}); all unmodifiable.
 */
public final class AuthRoleUtil {

	/** the roles assigned as ordinary roles: all but the emergency user, which is assigned apart */
	public static final Set<AuthRole> REGULAR_ROLES = Collections.unmodifiableSet(EnumSet.complementOf(EnumSet
			.of(EMERGENCY_USER)));

	/** roles whose users may log in even when they cannot see the model's root */
	public static final Set<AuthRole> LOGIN_EVEN_IF_INVISIBLE = Collections.unmodifiableSet(EnumSet.of(ADMIN,
			SUPPORT, OPERATE, EMERGENCY_USER));

	/** roles whose users see every user, group and circle */
	public static final Set<AuthRole> CAN_SEE_ALL_SUBJECTS = Collections.unmodifiableSet(EnumSet.of(MODEL, OPERATE,
			SUPPORT, ADMIN, EMERGENCY_USER));

	/** roles that grant editing user groups */
	public static final Set<AuthRole> EDIT_GROUP = Collections.unmodifiableSet(EnumSet.of(MODEL, DOMAIN, RIGHTS,
			OPERATE, EMERGENCY_USER));

	/** roles that make their users members of a system circle or group */
	public static final Set<AuthRole> WITH_AFFECTED_SYSTEM_CIRCLE_OR_GROUP = Collections.unmodifiableSet(EnumSet.of(
			MODEL, OPERATE, SUPPORT, ADMIN));

	/**
	 * Private so the class serves only as a holder of constants.
	 */
	private AuthRoleUtil() {
	}
}
