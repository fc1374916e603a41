/*
 * Builds the string ids of composition calls from a test case uuid and a local id.
 */
package de.vw.exam.server.data.design.so.common;

/**
 * Call ids of the calls in a composition ({@code CPCallSO}): the root call has
 * {@link #ROOT_CALL_ID}, every other call the id {@code <uuid>_<localId>} of the test case
 * that contributes it.
 */
public final class CallIDUtil {

	/** call id of the root call of a composition */
	public static final String ROOT_CALL_ID = "root"; //$NON-NLS-1$

	/** separator between the uuid and the local id in a call id */
	public static final String SEPARATOR = "_"; //$NON-NLS-1$

	private CallIDUtil() {
	}

	/**
	 * @param uuid uuid of the test case the call belongs to
	 * @param localId local id of the call within that test case
	 * @return the call id {@code uuid_localId}
	 */
	public static String getCallId(String uuid, String localId) {
		// Plain concatenation: uuid "abc" and local id "7" give "abc_7"; a null argument appears
		// as the text null.
		return uuid + SEPARATOR + localId;
	}
}
