/*
 * Repairs the order values of ordered children with as few changes as possible. longestIncreasing
 * compares all pairs of positions to pick the elements that keep their ordinals, and
 * recalculateOrdinals then fills the runs between them. When a run does not fit, everything is
 * renumbered in steps of STEP.
 */
package de.vw.exam.server.shared.common.ordinals;

import java.util.Arrays;

/**
 * Ordinals give the order of ordered children (their values need not be consecutive).
 */
public final class Algorithms {

	/** Distance of ordinals that are given anew. */
	public static final int STEP = 100;

	private Algorithms() {
		// static access only
	}

	/**
	 * Changes as few ordinals as possible so that they increase strictly in array order: a longest
	 * strictly increasing subsequence keeps its values, the others get values between their kept
	 * neighbours (spread evenly; after the last kept one in steps of {@link #STEP}, before the
	 * first one likewise). If there is no room between two kept neighbours, all ordinals are given
	 * anew in steps of {@link #STEP}.
	 *
	 * @param ordinals
	 *            the ordinals in the desired order; changed in place
	 * @param fixedIndices
	 *            indices whose ordinals must keep their values if possible, may be <code>null</code>
	 * @return the number of changed ordinals
	 */
	public static int recalculateOrdinals(final int[] ordinals, final int[] fixedIndices) {
		final int n = ordinals.length;
		if (n == 0) {
			return 0;
		}
		// Example: [10, 5, 20, 30] keeps indices 0, 2 and 3; index 1 lies between 10 and 20 and
		// becomes 10 + (20 - 10) / 2 = 15, so one ordinal changes.
		final boolean[] keep = longestIncreasing(ordinals, fixedIndices);
		final int[] result = ordinals.clone();
		int i = 0;
		int previousKept = -1;
		boolean fits = true;
		while (i < n && fits) {
			if (keep[i]) {
				previousKept = i;
				i++;
				continue;
			}
			int end = i;
			while (end < n && !keep[end]) {
				end++;
			}
			final int count = end - i;
			if (previousKept < 0 && end >= n) {
				// nothing kept (only possible for an empty array)
				fits = false;
			} else if (previousKept < 0) {
				for (int k = 0; k < count; k++) {
					// A leading run ends just below the first kept value: [30, 10, 20] keeps 10
					// and 20 and sets index 0 to 10 - 100 = -90.
					result[i + k] = ordinals[end] - (count - k) * STEP;
				}
			} else if (end >= n) {
				for (int k = 0; k < count; k++) {
					// A trailing run climbs after the last kept value: [10, 20, 5] sets index 2 to
					// 20 + 100 = 120.
					result[i + k] = ordinals[previousKept] + (k + 1) * STEP;
				}
			} else {
				// Computed in long so that high - low cannot overflow when the ordinals lie far
				// apart or have opposite signs.
				final long low = ordinals[previousKept];
				final long high = ordinals[end];
				// There must be count distinct integers strictly between low and high: [10, 11,
				// 12, 13, 5, 14] keeps 10 to 14, leaves no room for index 4 and is renumbered to
				// 100, 200, ..., 600.
				if (high - low - 1 < count) {
					fits = false;
				} else {
					final long gap = (high - low) / (count + 1);
					for (int k = 0; k < count; k++) {
						result[i + k] = (int) (low + gap * (k + 1));
					}
				}
			}
			i = end;
		}
		if (!fits) {
			for (int k = 0; k < n; k++) {
				result[k] = (k + 1) * STEP;
			}
		}
		int changed = 0;
		for (int k = 0; k < n; k++) {
			if (result[k] != ordinals[k]) {
				ordinals[k] = result[k];
				changed++;
			}
		}
		return changed;
	}

	/**
	 * @return which ordinals form a longest strictly increasing subsequence, preferring one that
	 *         contains the fixed indices
	 */
	private static boolean[] longestIncreasing(final int[] ordinals, final int[] fixedIndices) {
		final int n = ordinals.length;
		final boolean[] fixed = new boolean[n];
		if (fixedIndices != null) {
			for (final int index : fixedIndices) {
				if (index >= 0 && index < n) {
					fixed[index] = true;
				}
			}
		}
		// weight: fixed elements count more than all others together
		final long[] best = new long[n];
		final int[] predecessor = new int[n];
		Arrays.fill(predecessor, -1);
		int bestEnd = 0;
		for (int j = 0; j < n; j++) {
			// A fixed element weighs n + 1, more than all n unfixed ones together, so the chosen
			// subsequence holds as many fixed elements as possible: [10, 20, 30, 5] with index 3
			// fixed keeps only 5 and moves the others to -295, -195 and -95.
			final long own = fixed[j] ? n + 1L : 1L;
			best[j] = own;
			for (int k = 0; k < j; k++) {
				// The comparison is strict, so equal ordinals never both stay: [7, 7] keeps index
				// 0 and sets index 1 to 107.
				if (ordinals[k] < ordinals[j] && best[k] + own > best[j]) {
					best[j] = best[k] + own;
					predecessor[j] = k;
				}
			}
			if (best[j] > best[bestEnd]) {
				bestEnd = j;
			}
		}
		final boolean[] keep = new boolean[n];
		// Follows predecessor links back from the heaviest end; -1 marks the start of the
		// subsequence and ends the walk.
		for (int k = bestEnd; k >= 0; k = predecessor[k]) {
			keep[k] = true;
		}
		return keep;
	}
}
