/*
 * Static helpers that shape values for SQL and results coming back from it. They split and pad
 * IN-list values, convert numeric result columns to Long or Integer, and join enumerator values
 * with commas.
 */
package de.vw.exam.server.data.core.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;

/** Helpers for query parameters and results. */
public final class QueryUtil {

	private QueryUtil() {
		// utility
	}

	/**
	 * Splits the values into parts of at most {@code size} values, in their order.
	 *
	 * @return the parts, none for no values
	 */
	public static <T> List<List<T>> partition(final Collection<T> values, final int size) {
		// size must be at least 1, because zero fails in this division. The capacity is only an
		// estimate.
		List<List<T>> result = new ArrayList<>(values.size() / size + 1);
		List<T> part = null;
		for (T value : values) {
			// A new part starts at the first value and whenever the current part is full. For
			// example, 5 values with size 2 give [a,b], [c,d], [e].
			if (part == null || part.size() == size) {
				// Capping the capacity at the value count avoids large allocations when size is
				// far bigger than the input.
				part = new ArrayList<>(Math.min(size, values.size()));
				result.add(part);
			}
			part.add(value);
		}
		return result;
	}

	/**
	 * Pads the values to the next of the given sizes by repeating the last value, so that
	 * statements with IN lists come in a few lengths only and can be reused. More values than the
	 * largest size, and no values, are returned as they are.
	 *
	 * @param sizes ascending list lengths
	 * @return a new list
	 */
	public static <T> List<T> enlarge(final Collection<T> values, final int[] sizes) {
		// A copy is returned even when nothing is padded, so the caller's collection is never
		// changed.
		List<T> result = new ArrayList<>(values);
		if (result.isEmpty()) {
			return result;
		}
		// Takes the first size that is at least the value count. With sizes {10, 50, 100} and 12
		// values, the list grows to 50 by repeating the 12th value 38 times. Sizes that are not
		// ascending would give the first fitting size rather than the smallest one.
		for (int size : sizes) {
			// A count equal to a size leaves the list as it is, because the while loop adds
			// nothing.
			if (size >= result.size()) {
				T last = result.get(result.size() - 1);
				while (result.size() < size) {
					result.add(last);
				}
				break;
			}
		}
		return result;
	}

	/** @return the numbers as longs */
	public static List<Long> asListOfLong(final Collection<? extends Number> numbers) {
		List<Long> result = new ArrayList<>(numbers.size());
		for (Number number : numbers) {
			// Null entries stay null, so positions keep lining up with the input.
			result.add(asLongOrNull(number));
		}
		return result;
	}

	/** @return the numbers as ints */
	public static List<Integer> asListOfInt(final Collection<? extends Number> numbers) {
		List<Integer> result = new ArrayList<>(numbers.size());
		for (Number number : numbers) {
			// intValue silently narrows values outside the int range.
			result.add(number == null ? null : Integer.valueOf(number.intValue()));
		}
		return result;
	}

	/** @return the number as long (a query result column, never null) */
	public static long asLong(final Number number) {
		// Throws NullPointerException for null; use asLongOrNull for nullable columns.
		return number.longValue();
	}

	/** @return the number as Long, null for null */
	public static Long asLongOrNull(final Number number) {
		return number == null ? null : Long.valueOf(number.longValue());
	}

	/** @return the values of the enumerators separated by commas, for an IN list in SQL */
	public static String toValuesString(final Collection<? extends Enumerator> enumerators) {
		StringBuilder sb = new StringBuilder();
		// Appends Enumerator.getValue, the literal's int value rather than its name, giving
		// something like "1,3,7". An empty collection gives an empty string.
		for (Iterator<? extends Enumerator> it = enumerators.iterator(); it.hasNext();) {
			sb.append(it.next().getValue());
			if (it.hasNext()) {
				sb.append(',');
			}
		}
		return sb.toString();
	}
}
