/*
 * Orders element versions by name and then by id, so sorting gives the same order every time, even
 * for equal names. compareNames is package-visible so that BranchByNameComparator applies the same
 * name rule.
 */
package de.vw.exam.server.data.design.po.devel;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;

import java.util.Comparator;

/** Orders element versions by name (case insensitive, then case sensitive), then by id. */
public final class ElementPOByNameComparator implements Comparator<IElementVersionPO> {

	/** The comparator. */
	public static final ElementPOByNameComparator INSTANCE = new ElementPOByNameComparator();

	private ElementPOByNameComparator() {
		// singleton
	}

	@Override
	public int compare(final IElementVersionPO po1, final IElementVersionPO po2) {
		int result = compareNames(po1.getName(), po2.getName());
		return result != 0 ? result : po1.getId().compareTo(po2.getId());
	}

	/** Compares names case insensitively first; null names come first. */
	static int compareNames(final String n1, final String n2) {
		if (n1 == null || n2 == null) {
			// (null, "a") gives -1, ("a", null) gives 1, and two nulls give 0.
			return n1 == null ? (n2 == null ? 0 : -1) : 1;
		}
		int result = String.CASE_INSENSITIVE_ORDER.compare(n1, n2);
		// Names equal apart from case are then ordered case-sensitively: "ABC" and "abc" tie when
		// case is ignored, and 'A' (65) then sorts before 'a' (97).
		return result != 0 ? result : n1.compareTo(n2);
	}
}
