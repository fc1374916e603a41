/*
 * Unchecked exception thrown when conversion finds sequence diagrams that differ; it may carry a
 * message describing the difference.
 */
package de.vw.exam.server.bcf.modelling.modul.pm.convert;

/**
 * Exception during converting main flows
 */
public class ConvertException extends RuntimeException {

	private static final long serialVersionUID = 8626945983785390887L;

	public ConvertException() {
		super();
	}

	public ConvertException(String message) {
		super(message);
	}

}
