/*
 * Holds shared zero-length String and byte arrays that callers can return instead of allocating
 * new ones.
 */
package de.vw.exam.shared.common.constants;

/**
 * Shared empty arrays. Empty arrays cannot be changed, so one instance serves everybody.
 */
public final class Empty {

	/**
	 * The empty string array.
	 */
	public static final String[] NO_STRING = new String[0];

	/**
	 * The empty byte array.
	 */
	public static final byte[] NO_BYTE = new byte[0];

	private Empty() {
		// constants only
	}
}
