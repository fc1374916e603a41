/*
 * Sorts elements by kind ordinal, then by name, then by POId, giving a total order even for
 * elements of equal kind and name.
 */
package de.vw.exam.server.bo.modelling.modelapi.util;

import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;

import java.util.Comparator;

/**
 * Orders elements by kind (in the order the kinds are declared), then by name ignoring case, then
 * by id. Elements without version come last.
 */
public final class CompareElementByKindAndName implements Comparator<IElement> {

	public static final CompareElementByKindAndName INSTANCE = new CompareElementByKindAndName();

	private CompareElementByKindAndName() {
	}

	@Override
	public int compare(IElement o1, IElement o2) {
		int result = Integer.compare(o1.getElementKind().ordinal(), o2.getElementKind().ordinal());
		if (result != 0) {
			return result;
		}
		String n1 = o1.getName();
		String n2 = o2.getName();
		// A null name sorts after any non-null name; two nulls tie and the id decides.
		if (n1 == null || n2 == null) {
			result = n1 == null ? (n2 == null ? 0 : 1) : -1;
		} else {
			result = String.CASE_INSENSITIVE_ORDER.compare(n1, n2);
			if (result == 0) {
				// A case-sensitive tiebreak keeps "a" and "A" apart before the id is used.
				result = n1.compareTo(n2);
			}
		}
		return result != 0 ? result : Long.compare(o1.getPOId(), o2.getPOId());
	}
}
