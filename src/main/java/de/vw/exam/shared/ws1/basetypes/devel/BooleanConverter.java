/*
 * Maps the web service's three-state flag to a Java boolean and back; reading turns the unset
 * state into false, so a round trip never yields NULL.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;

/**
 * Conversion between {@link BooleanOrNull} (the three-state flag of the web service) and
 * {@code boolean}.
 */
public final class BooleanConverter {

	private BooleanConverter() {
	}

	/**
	 * @return true only for {@link BooleanOrNull#TRUE}; null and {@link BooleanOrNull#NULL} count as
	 *         false
	 */
	public static boolean asBool(BooleanOrNull value) {
		// Identity comparison is enough for enum constants and turns a null argument into false.
		return value == BooleanOrNull.TRUE;
	}

	/**
	 * @return {@link BooleanOrNull#TRUE} or {@link BooleanOrNull#FALSE}
	 */
	public static BooleanOrNull convert(boolean value) {
		return value ? BooleanOrNull.TRUE : BooleanOrNull.FALSE;
	}
}
