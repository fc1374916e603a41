/*
 * Mutable boolean holder that a caller passes in and a method or lambda updates with set, since
 * local variables captured by a lambda cannot be reassigned; toString prints true or false.
 */
package de.vw.exam.shared.common.types;

/**
 * A modifiable boolean, for methods and lambdas that return a flag through a parameter.
 */
public final class BooleanByRef {

	private boolean value;

	/**
	 * Creates the flag with value false.
	 */
	public BooleanByRef() {
		this(false);
	}

	/**
	 * @param value the initial value
	 */
	public BooleanByRef(boolean value) {
		this.value = value;
	}

	/**
	 * @param value the new value
	 */
	public void set(boolean value) {
		this.value = value;
	}

	/**
	 * @return the current value
	 */
	public boolean toBoolean() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
