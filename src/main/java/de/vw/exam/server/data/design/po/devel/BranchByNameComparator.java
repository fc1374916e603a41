/*
 * Sorts branches by name with the same name rule as element versions. Ties fall back to the branch
 * id, so two distinct branches with equal names still get a fixed and consistent order.
 */
package de.vw.exam.server.data.design.po.devel;

import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;

import java.util.Comparator;

/** Orders branches by name (case insensitive, then case sensitive), then by id. */
public final class BranchByNameComparator implements Comparator<XmVersionBranchPO> {

	/** The comparator. */
	public static final BranchByNameComparator INSTANCE = new BranchByNameComparator();

	private BranchByNameComparator() {
		// singleton
	}

	@Override
	public int compare(final XmVersionBranchPO b1, final XmVersionBranchPO b2) {
		int result = ElementPOByNameComparator.compareNames(b1.getName(), b2.getName());
		return result != 0 ? result : Integer.compare(b1.getId(), b2.getId());
	}
}
