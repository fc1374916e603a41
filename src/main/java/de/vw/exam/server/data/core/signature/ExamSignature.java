/*
 * Wraps a signature string in the form it is stored in; getSignature and toString both return it
 * unchanged.
 */
package de.vw.exam.server.data.core.signature;

/** A signature of a text or content, as stored beside it (the SHA1 columns, "#$$$" lines). */
public class ExamSignature {

	private final String signature;

	/** @param signature the signature in its stored form */
	public ExamSignature(final String signature) {
		// The value is stored as given; no format or null check is made.
		this.signature = signature;
	}

	/** @return the signature in its stored form */
	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return signature;
	}
}
