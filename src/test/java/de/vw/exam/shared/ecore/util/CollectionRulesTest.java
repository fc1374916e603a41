/*
 * Checks CollectionUtil's set algebra, in-place list moves and map merges, and how
 * IntersectionAndUnion combines groups of sets. The set operations must return new collections and
 * leave their arguments untouched. moveIfNeeded must reorder in place, which on an EMF containment
 * list keeps the moved object contained. A group with no sets acts as a neutral element until it
 * takes over another group's sets.
 */
package de.vw.exam.shared.ecore.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.types.NameTO;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Set algebra, list moves and map merges used by the assemblers, and the parameter toolbox's
 * intersection and union of parameter sets.
 */
class CollectionRulesTest {

	@Test
	void setAlgebraLeavesItsArgumentsAlone() {
		// MAIN_FLOW_KINDS holds TEST_CASE and ADMIN_CASE, as the expected union shows, and
		// TEST_SEQUENCE is added to a new set.
		EnumSet<ElementKind> union = CollectionUtil.union(ElementKindUtil.MAIN_FLOW_KINDS, ElementKind.TEST_SEQUENCE);
		assertEquals(EnumSet.of(ElementKind.TEST_CASE, ElementKind.ADMIN_CASE, ElementKind.TEST_SEQUENCE), union);
		assertEquals(EnumSet.of(ElementKind.PACKAGE), CollectionUtil.union(new HashSet<>(), ElementKind.PACKAGE));
		// An empty HashSet works as long as an extra element is given; with none, the call throws
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> CollectionUtil.union(new HashSet<ElementKind>()));

		EnumSet<ElementKind> first = EnumSet.of(ElementKind.PACKAGE, ElementKind.TEST_CASE);
		// Keeps the elements of the first set that also occur in the list, and the result stays an
		// EnumSet.
		Set<ElementKind> cut = CollectionUtil.intersect(first, Arrays.asList(ElementKind.TEST_CASE, ElementKind.ENUM));
		assertTrue(cut instanceof EnumSet);
		assertEquals(EnumSet.of(ElementKind.TEST_CASE), cut);
		assertEquals(EnumSet.of(ElementKind.PACKAGE), CollectionUtil.subtraction(first, cut));
		// first still has both elements, so neither intersect nor subtraction changed it.
		assertEquals(2, first.size());
		// Subtraction on a list keeps the list's order: 3, 2, 1 minus 2 gives 3, 1.
		assertEquals(Arrays.asList(3L, 1L), new ArrayList<>(CollectionUtil.subtraction(Arrays.asList(3L, 2L, 1L), Arrays.asList(2L))));
		// Duplicates and order survive: c, b, a, c minus b gives c, a, c.
		assertEquals(Arrays.asList("c", "a", "c"), CollectionUtil.subtractionOrdered(Arrays.asList("c", "b", "a", "c"), Collections.singleton("b")));
		assertTrue(CollectionUtil.containsAny(first, Arrays.asList(ElementKind.ENUM, ElementKind.PACKAGE)));
		// An empty second collection never matches.
		assertFalse(CollectionUtil.containsAny(first, Collections.emptyList()));

		Map<String, Integer> target = new HashMap<>(Map.of("a", 1, "b", 2));
		// On a key collision the function combines the values, so b becomes 2 + 5 = 7; keys
		// missing in the target, such as c, are copied.
		CollectionUtil.mergeMaps(target, Map.of("b", 5, "c", 3), Integer::sum);
		assertEquals(Map.of("a", 1, "b", 7, "c", 3), target);
		// With a null function the incoming value replaces the old one, so b becomes 0.
		CollectionUtil.mergeMaps(target, Map.of("b", 0), null);
		assertEquals(0, target.get("b"));

	}

	@Test
	void moveKeepsEveryElementAndContainment() {
		List<String> plain = new ArrayList<>(Arrays.asList("a", "b", "c", "d"));
		// The element is taken out and placed at the index, shifting the others: d to 1 gives a,
		// d, b, c; then a to 3 gives d, b, c, a.
		CollectionUtil.moveIfNeeded(plain, "d", 1);
		assertEquals(Arrays.asList("a", "d", "b", "c"), plain);
		CollectionUtil.moveIfNeeded(plain, "a", 3);
		assertEquals(Arrays.asList("d", "b", "c", "a"), plain);
		// Moving an element that is not in the list throws.
		assertThrows(IllegalArgumentException.class, () -> CollectionUtil.moveIfNeeded(plain, "x", 0));

		// a containment list keeps its objects contained (remove and add would detach them)
		FullnameTO name = TypesMeta.FACTORY.createFullnameTO();
		List<NameTO> parts = name.getParts();
		for (String s : new String[] { "p", "q", "r" }) {
			parts.add(TypesMeta.FACTORY.createSimpleNameTO());
		}
		NameTO r = parts.get(2);
		// Moving r to the front leaves it in the list's owner and keeps three entries.
		CollectionUtil.moveIfNeeded(parts, r, 0);
		assertEquals(r, parts.get(0));
		assertEquals(name, r.eContainer());
		assertEquals(3, parts.size());
	}

	@Test
	void intersectionAndUnionOverGroupsOfSets() {
		// The intersection is {2, 3} and the union is {1, 2, 3, 4}.
		IntersectionAndUnion<Long> old = IntersectionAndUnion.create(Arrays.asList(set(1, 2, 3), set(2, 3, 4)));
		assertEquals(set(2, 3), old.getIntersection());
		assertEquals(set(1, 2, 3, 4), old.getUnion());
		// combine changes old in place: {2, 3} ∩ {3, 5} = {3}, and 5 joins the union.
		old.combine(IntersectionAndUnion.create(Arrays.asList(set(3, 5))));
		assertEquals(set(3), old.getIntersection());
		assertEquals(set(1, 2, 3, 4, 5), old.getUnion());

		// a group without sets restricts nothing, and takes over the other's sets
		IntersectionAndUnion<Long> none = IntersectionAndUnion.create(Collections.emptyList());
		// An empty group leaves both results of old as they were.
		old.combine(none);
		assertEquals(set(3), old.getIntersection());
		// The empty group adopts the other's sets: the intersection {8} and the union {7, 8}.
		none.combine(IntersectionAndUnion.create(Arrays.asList(set(7, 8), set(8))));
		assertEquals(set(8), none.getIntersection());
		assertEquals(set(7, 8), none.getUnion());
		none.combine(IntersectionAndUnion.create(Arrays.asList(set(9))));
		// Once it holds sets, combining with {9} empties the intersection, since {8} ∩ {9} = {}.
		assertTrue(none.getIntersection().isEmpty());
	}

	/**
	 * Builds a HashSet of boxed longs; Set.equals compares contents, so it equals any returned set
	 * with the same elements.
	 */
	private static Set<Long> set(long... values) {
		Set<Long> result = new HashSet<>();
		for (long v : values) {
			result.add(v);
		}
		return result;
	}
}
