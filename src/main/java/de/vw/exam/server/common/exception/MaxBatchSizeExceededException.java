/*
 * Request fault with three parameters in a fixed order (size, maximum, operation), each passed
 * through wrapName as text.
 */
package de.vw.exam.server.common.exception;

import de.vw.exam.server.shared.common.exception.AbstractRequestParametersException;

/**
 * A request holds more objects than one call may process.
 * Parameters: size of the request, maximum, operation.
 */
public class MaxBatchSizeExceededException extends AbstractRequestParametersException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "MAXBATCHSIZEEXCEEDED";

	/**
	 * @param size number of objects in the request
	 * @param max maximum number per call
	 * @param operation the operation
	 */
	public MaxBatchSizeExceededException(final int size, final int max, final String operation) {
		// Numbers become strings first; for example size 120 and max 100 become the parameters 120
		// and 100.
		super(ID, null, wrapName(Integer.toString(size)), wrapName(Integer.toString(max)), wrapName(operation));
	}

}
