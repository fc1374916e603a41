/*
 * Computes the intersection and union of several sets in a single pass. Each set is added through
 * add, and combine merges another result. setCount records whether any set was folded in, because
 * an empty intersection means no sets when setCount is 0, but disjoint sets otherwise.
 */
package de.vw.exam.shared.ecore.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The intersection and the union of a number of sets, computed together. Further groups of sets
 * can be folded in with {@link #combine(IntersectionAndUnion)}.
 *
 * @param <T> element type
 */
public final class IntersectionAndUnion<T> {

	private final Set<T> intersection = new HashSet<>();

	private final Set<T> union = new HashSet<>();

	/**
	 * Number of sets folded in so far. With none, the intersection is empty and does not restrict
	 * a later combine.
	 */
	private int setCount;

	private IntersectionAndUnion() {
		// see create
	}

	/**
	 * Computes intersection and union of the given sets. Without any set both are empty.
	 */
	public static <T> IntersectionAndUnion<T> create(Collection<? extends Collection<T>> sets) {
		IntersectionAndUnion<T> result = new IntersectionAndUnion<>();
		// A collection with no sets leaves both results empty and setCount at 0.
		for (Collection<T> set : sets) {
			result.add(set);
		}
		return result;
	}

	private void add(Collection<T> set) {
		if (setCount == 0) {
			// The first set seeds the intersection. Calling retainAll on the empty start would
			// keep it empty forever.
			intersection.addAll(set);
		} else {
			intersection.retainAll(set);
		}
		union.addAll(set);
		setCount++;
	}

	/**
	 * Folds the sets behind other into this one: afterwards this holds the intersection and union
	 * of all sets of both.
	 */
	public void combine(IntersectionAndUnion<T> other) {
		// Without this check, the other result's empty intersection would clear this one.
		if (other.setCount == 0) {
			return;
		}
		if (setCount == 0) {
			// Example: {a, b} and {b, c} give intersection {b} and union {a, b, c}. Combining a
			// result built from {b, d} gives intersection {b} and union {a, b, c, d}.
			intersection.addAll(other.intersection);
		} else {
			intersection.retainAll(other.intersection);
		}
		union.addAll(other.union);
		setCount += other.setCount;
	}

	/**
	 * @return the elements contained in every set (live, modifiable view)
	 */
	public Set<T> getIntersection() {
		// Changes made through this set affect later combine calls.
		return intersection;
	}

	/**
	 * @return the elements contained in any set (live, modifiable view)
	 */
	public Set<T> getUnion() {
		return union;
	}
}
