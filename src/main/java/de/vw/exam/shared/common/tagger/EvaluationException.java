/*
 * Checked exception signalling that a selection statement that parsed could not be evaluated; it
 * carries only a message and optionally the underlying cause, and no state of its own.
 */
package de.vw.exam.shared.common.tagger;

/**
 * A syntactically valid selection statement (tagger expression) could not be evaluated, for
 * example because it refers to something that does not exist or compares values of the wrong
 * kind.
 */
public class EvaluationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what could not be evaluated
	 */
	public EvaluationException(String message) {
		super(message);
	}

	/**
	 * @param message what could not be evaluated
	 * @param cause the underlying failure
	 */
	public EvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
