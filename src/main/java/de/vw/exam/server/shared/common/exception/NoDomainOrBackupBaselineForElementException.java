/*
 * Fault NODOMAINORBACKUPBASELINEFORELEMENT with the baseline id, then the element id, as text
 * parameters. String.valueOf turns a null Long into the text "null" rather than a null entry.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * The baseline is neither a baseline of the element's domain nor the backup baseline of its branch.
 * Parameters: baseline id, element id.
 */
public class NoDomainOrBackupBaselineForElementException extends ServerFaultException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "NODOMAINORBACKUPBASELINEFORELEMENT";

	/**
	 * @param baselineId id of the baseline
	 * @param elementId id of the element
	 */
	public NoDomainOrBackupBaselineForElementException(final Long baselineId, final Long elementId) {
		super(ID, null, wrapName(String.valueOf(baselineId)), wrapName(String.valueOf(elementId)));
	}

}
