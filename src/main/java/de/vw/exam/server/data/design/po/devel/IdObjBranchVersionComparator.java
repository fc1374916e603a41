/*
 * Exposes the natural ordering of IdObjBranchVersion as a shared Comparator instance, for APIs
 * such as sorted collections that take a Comparator.
 */
package de.vw.exam.server.data.design.po.devel;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;

import java.util.Comparator;

/** Orders version ids by element, branch and version id. */
public final class IdObjBranchVersionComparator implements Comparator<IdObjBranchVersion> {

	/** The comparator. */
	public static final IdObjBranchVersionComparator INSTANCE = new IdObjBranchVersionComparator();

	private IdObjBranchVersionComparator() {
		// singleton
	}

	@Override
	public int compare(final IdObjBranchVersion id1, final IdObjBranchVersion id2) {
		return id1.compareTo(id2);
	}
}
