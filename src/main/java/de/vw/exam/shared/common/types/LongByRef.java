/*
 * Mutable long holder that starts at 0 and is overwritten by set; toString shows the decimal
 * value.
 */
package de.vw.exam.shared.common.types;

/**
 * A modifiable long, for methods that return an additional value through a parameter.
 */
public final class LongByRef {

	private long value;

	/**
	 * @param value the new value
	 */
	public void set(long value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
