/*
 * Holds two values of any type, both possibly null, with value-based equality and hashing, so
 * pairs can serve as map keys or set elements.
 */
package de.vw.exam.shared.common.util.datatypes;

import java.util.Objects;

/**
 * An immutable pair of two values; equal when both values are equal.
 *
 * @param <T1> type of the first value
 * @param <T2> type of the second value
 */
public final class Pair<T1, T2> {

	private final T1 t1;

	private final T2 t2;

	/**
	 * @param t1 the first value, may be null
	 * @param t2 the second value, may be null
	 */
	public Pair(T1 t1, T2 t2) {
		this.t1 = t1;
		this.t2 = t2;
	}

	/**
	 * @return the first value
	 */
	public T1 getT1() {
		return t1;
	}

	/**
	 * @return the second value
	 */
	public T2 getT2() {
		return t2;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Type arguments are erased, so pairs with different declared types but equal values are
		// equal.
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		// Objects.equals makes two null values equal.
		return Objects.equals(t1, other.t1) && Objects.equals(t2, other.t2);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, as hash-based collections require.
		return Objects.hash(t1, t2);
	}

	@Override
	public String toString() {
		// A pair of "a" and null prints as (a, null).
		return "(" + t1 + ", " + t2 + ")";
	}
}
