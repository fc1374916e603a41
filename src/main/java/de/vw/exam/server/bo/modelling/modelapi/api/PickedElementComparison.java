/*
 * Holds how two version pickers differ over a set of elements, split into three sets of element
 * ids that are fixed after construction. allElementVersionsMatch is true only when all three sets
 * are empty.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Result of comparing the element versions picked by two version pickers for a set of elements.
 */
public class PickedElementComparison {

	private final Set<Long> firstPickerOnly;
	private final Set<Long> secondPickerOnly;
	private final Set<Long> differentVersions;

	/**
	 * @param firstPickerOnly elements picked by the first picker only
	 * @param secondPickerOnly elements picked by the second picker only
	 * @param differentVersions elements picked by both, in different versions
	 */
	public PickedElementComparison(Collection<Long> firstPickerOnly, Collection<Long> secondPickerOnly,
			Collection<Long> differentVersions) {
		// Copying into hash sets detaches the instance from the caller's collections and drops
		// duplicate ids; a null collection throws NullPointerException.
		this.firstPickerOnly = new HashSet<>(firstPickerOnly);
		this.secondPickerOnly = new HashSet<>(secondPickerOnly);
		this.differentVersions = new HashSet<>(differentVersions);
	}

	/**
	 * @return true if both pickers pick the same versions of all compared elements
	 */
	public boolean allElementVersionsMatch() {
		return firstPickerOnly.isEmpty() && secondPickerOnly.isEmpty() && differentVersions.isEmpty();
	}

	/**
	 * @return the elements only the first picker picks
	 */
	public Collection<Long> elementsInFirstPickerOnly() {
		// Callers get a read-only view. The other two sets are read only by the match test.
		return Collections.unmodifiableSet(firstPickerOnly);
	}
}
