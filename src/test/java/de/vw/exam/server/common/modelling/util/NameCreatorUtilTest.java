/*
 * Checks calculateFreeName with a wanted name and the names already taken, covering the plain
 * name, counting on from a trailing number and names whose ending does not count as a number.
 */
package de.vw.exam.server.common.modelling.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Names of copied, pasted and renamed elements and configurations: the wanted name if free, else
 * the next free number, counted on from a number the name already ends with.
 */
class NameCreatorUtilTest {

	@Test
	void freeNamesCountOn() {
		assertEquals("Pkg", NameCreatorUtil.calculateFreeName("Pkg", List.of("Other", "Pkg_1")));
		assertEquals("Pkg_1", NameCreatorUtil.calculateFreeName("Pkg", List.of("Pkg")));
		assertEquals("Pkg_3", NameCreatorUtil.calculateFreeName("Pkg", List.of("Pkg", "Pkg_1", "Pkg_2")));
		// Pkg_1 is taken, so counting goes on from 1 to Pkg_2 and does not restart at Pkg_1.
		assertEquals("Pkg_2", NameCreatorUtil.calculateFreeName("Pkg_1", List.of("Pkg", "Pkg_1")));
		// The count may grow a digit: 9 plus 1 gives Pkg_10.
		assertEquals("Pkg_10", NameCreatorUtil.calculateFreeName("Pkg_9", List.of("Pkg_9")));
		// Only the last number counts: from v1_0, v1_1 is taken, so v1_2.
		assertEquals("v1_2", NameCreatorUtil.calculateFreeName("v1_0", List.of("v1_0", "v1_1")));
		// not a number to count on: a trailing "_", a name that is only a number, a number of 9 digits
		assertEquals("Pkg__1", NameCreatorUtil.calculateFreeName("Pkg_", List.of("Pkg_")));
		assertEquals("_7_1", NameCreatorUtil.calculateFreeName("_7", List.of("_7")));
		// Nine digits aren't read as a count, so _1 is appended to the whole name.
		assertEquals("A_123456789_1", NameCreatorUtil.calculateFreeName("A_123456789", List.of("A_123456789")));
	}
}
