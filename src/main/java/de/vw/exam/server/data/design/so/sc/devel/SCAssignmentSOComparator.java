/*
 * Compares two assignments by interface id and falls back to implementation id only on a tie,
 * using one shared null-first natural string order.
 */
package de.vw.exam.server.data.design.so.sc.devel;

import java.util.Comparator;

import de.vw.exam.server.data.design.so.sc.SCAssignmentSO;

/**
 * Orders the assignments of a system configuration by interface id, then by implementation id;
 * {@code null} ids come first.
 */
public final class SCAssignmentSOComparator implements Comparator<SCAssignmentSO> {

	/** the one instance */
	public static final SCAssignmentSOComparator INSTANCE = new SCAssignmentSOComparator();

	private static final Comparator<String> IDS = Comparator.nullsFirst(Comparator.naturalOrder());

	private SCAssignmentSOComparator() {
	}

	@Override
	public int compare(SCAssignmentSO a1, SCAssignmentSO a2) {
		// Interface ids "a" and "b" alone decide the order, whatever the implementations are.
		int result = IDS.compare(a1.getInterface(), a2.getInterface());
		if (result != 0) {
			return result;
		}
		return IDS.compare(a1.getImplementation(), a2.getImplementation());
	}
}
