/*
 * Holds one shared, unmodifiable empty set of AuthRight values for callers to pass where no right
 * applies; the class cannot be instantiated.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import de.vw.exam.shared.ws1.basetypes.AuthRight;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Sets of data rights ({@link AuthRight}).
 */
public final class AuthRightUtil {

	/** no right at all (unmodifiable) */
	public static final Set<AuthRight> SET_NONE = Collections.unmodifiableSet(EnumSet.noneOf(AuthRight.class));

	private AuthRightUtil() {
	}
}
