/*
 * Holds the set of rebuild states counted as scheduled or active, and merges two rebuild states
 * into the more urgent one by comparing the ranks from rank.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import de.vw.exam.shared.ws1.basetypes.RebuildAllState;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * States of "rebuild all" generator runs.
 */
public final class RebuildAllStateUtil {

	/** states of a rebuild that is scheduled or running */
	public static final Set<RebuildAllState> REBUILD_ALL_SCHEDULED_OR_ACTIVE_STATES = Collections
			.unmodifiableSet(EnumSet.of(RebuildAllState.PROCESSING));

	private RebuildAllStateUtil() {
	}

	/**
	 * The state of several rebuilds taken together: processing wins over required, required over
	 * not required; null (no rebuild) counts least.
	 *
	 * @return the more urgent of both states
	 */
	public static RebuildAllState aggregateRebuildAllStates(RebuildAllState first, RebuildAllState second) {
		// On equal rank the first argument wins: (REQUIRED, REQUIRED) returns the first one, and
		// (null, null) returns null.
		return rank(first) >= rank(second) ? first : second;
	}

	private static int rank(RebuildAllState state) {
		if (state == null) {
			return 0;
		}
		switch (state) {
		case PROCESSING:
			return 3;
		case REQUIRED:
			return 2;
		// Every other state ranks 1, above null (0) and below REQUIRED (2).
		default:
			return 1;
		}
	}
}
