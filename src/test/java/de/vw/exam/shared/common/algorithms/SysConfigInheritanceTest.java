/*
 * Builds a small inheritance graph of system configurations in two maps, serves it through an
 * anonymous SysConfigProvider, and checks what SysConfigInheritance.calculateAssignments reports
 * for each interface: the configuration's own value, the one value its bases agree on, and whether
 * its bases disagree. config fills both maps and must run before calculateAssignments reads them.
 * Later config calls inside a test extend the same graph, so the assertions after them see the
 * larger graph. JUnit creates a new instance for each test method, so each test starts with empty
 * maps.
 */
package de.vw.exam.shared.common.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The effective interface assignments the system configuration editor shows (own, inherited,
 * conflicted) over multi-level, multiple and cyclic inheritance.
 */
class SysConfigInheritanceTest {

	/**
	 * Direct bases of each configuration, in the order they were given; the provider returns an
	 * empty list for an id with no entry, so such a configuration has no bases.
	 */
	private final Map<String, List<String>> parents = new HashMap<>();

	/**
	 * Own assignments of each configuration, mapping interface to value; a missing id reads as no
	 * assignments.
	 */
	private final Map<String, Map<String, String>> own = new HashMap<>();

	/**
	 * Reads the two maps on every call, so configurations added after the provider was created are
	 * still seen.
	 */
	private final SysConfigProvider provider = new SysConfigProvider() {
		@Override
		public List<String> getParentSysConfigs(String sysConfig) {
			return parents.getOrDefault(sysConfig, Collections.emptyList());
		}

		@Override
		public Map<String, String> getAssignments(String sysConfig) {
			return own.getOrDefault(sysConfig, Collections.emptyMap());
		}
	};

	/**
	 * Takes space-separated interface=value pairs, so "i1=X i2=P" gives {i1=X, i2=P}; splitting ""
	 * yields one empty element, which the isEmpty check skips, so "" gives an empty map. Calling
	 * it again with the same id replaces both the bases and the assignments.
	 */
	private void config(String id, String assignments, String... bases) {
		parents.put(id, Arrays.asList(bases));
		Map<String, String> map = new HashMap<>();
		for (String pair : assignments.split(" ")) {
			if (!pair.isEmpty()) {
				map.put(pair.split("=")[0], pair.split("=")[1]);
			}
		}
		own.put(id, map);
	}

	/**
	 * Checks the three facets of one result: the configuration's own value, the agreed value of
	 * its bases (null when there is none or they conflict), and the conflict flag; the result's
	 * toString is the failure message.
	 */
	private void assertAssignment(SysConfigConflicted c, String assigned, String inherited, boolean conflicted) {
		assertEquals(assigned, c.getAssignedValue(), c.toString());
		assertEquals(inherited, c.getParentNonConflictedValue(), c.toString());
		assertEquals(conflicted, c.isParentConflicted(), c.toString());
	}

	@Test
	void basesThatDisagreeConflictUntilTheConfigurationDecides() {
		config("A", "i1=X i2=P");
		config("B", "i1=Y i2=P i3=Q");
		config("C", "", "A", "B");
		config("D", "i1=Z", "C");
		config("E", "", "C");
		config("F", "", "A");

		// C assigns nothing and has bases A and B: i1 is X against Y, so it conflicts; i2 is P in
		// both, so P is inherited; i3 exists only in B, so Q is inherited.
		Map<String, SysConfigConflicted> c = SysConfigInheritance.calculateAssignments(provider, "C");
		// Compares against the iteration order of the returned map, so the keys must come back in
		// this order.
		assertEquals(Arrays.asList("i1", "i2", "i3"), Arrays.asList(c.keySet().toArray()));
		assertAssignment(c.get("i1"), null, null, true);
		assertAssignment(c.get("i2"), null, "P", false);
		// a base without the interface is not asked
		assertAssignment(c.get("i3"), null, "Q", false);

		// the conflict passes down until a configuration assigns the interface itself
		assertAssignment(SysConfigInheritance.calculateAssignments(provider, "E").get("i1"), null, null, true);
		// D's own Z does not clear the flag: the own value and the conflict of its bases are
		// reported side by side.
		assertAssignment(SysConfigInheritance.calculateAssignments(provider, "D").get("i1"), "Z", null, true);

		// two bases that agree (also over a diamond) do not conflict
		config("G", "", "C", "F");
		config("H", "", "F", "A");
		// H reaches A both directly and through F, and both paths give X, so X is inherited
		// without conflict.
		assertAssignment(SysConfigInheritance.calculateAssignments(provider, "H").get("i1"), null, "X", false);
		// G mixes the conflicted C with F's X, and the conflict survives.
		assertTrue(SysConfigInheritance.calculateAssignments(provider, "G").get("i1").isParentConflicted());

		// an override deeper down wins over what the top assigns
		config("I", "i1=W", "A");
		config("J", "", "I");
		assertAssignment(SysConfigInheritance.calculateAssignments(provider, "J").get("i1"), null, "W", false);
		// A has no bases, so it has its own X and inherits nothing.
		assertAssignment(SysConfigInheritance.calculateAssignments(provider, "A").get("i1"), "X", null, false);
	}

	@Test
	void cyclesAreCut() {
		config("A", "i=X", "B");
		config("B", "j=Y", "A");
		// A and B are each other's base. A keeps its own X for i, inherits Y for j from B, and the
		// path from B back to A is not followed again.
		Map<String, SysConfigConflicted> a = SysConfigInheritance.calculateAssignments(provider, "A");
		assertAssignment(a.get("i"), "X", null, false);
		assertAssignment(a.get("j"), null, "Y", false);
		config("S", "", "S");
		// S lists only itself as base and assigns nothing, so the result is empty.
		assertTrue(SysConfigInheritance.calculateAssignments(provider, "S").isEmpty());
		// Seen from B, i is inherited from A without conflict, and nothing comes back around the
		// cycle for j, so j has no inherited value.
		assertFalse(SysConfigInheritance.calculateAssignments(provider, "B").get("i").isParentConflicted());
		assertNull(SysConfigInheritance.calculateAssignments(provider, "B").get("j").getParentNonConflictedValue());
	}
}
