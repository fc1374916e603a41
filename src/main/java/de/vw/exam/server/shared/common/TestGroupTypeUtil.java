/*
 * Gives the name under which the test group of a test group type is known, which is the type's own
 * name.
 */
package de.vw.exam.server.shared.common;

import de.vw.exam.shared.ws1.basetypes.TestGroupType;

/**
 * Names of the test groups of a test suite.
 */
public final class TestGroupTypeUtil {

	private TestGroupTypeUtil() {
		// static access only
	}

	/**
	 * The test group of a type carries the type's name (e.g. <code>execute</code>), so that
	 * <code>TestGroupType.getByName(group name)</code> gives the type back.
	 *
	 * @param type
	 *            a test group type
	 * @return the name of the test group of the type
	 */
	public static String getName(final TestGroupType type) {
		// A null type makes this throw a NullPointerException.
		return type.getName();
	}
}
