/*
 * Fault MAINTENANCEONGOING with four parameters. Start and expected end stay Date values in
 * single-element lists rather than text, followed by the description and the current step as
 * names.
 */
package de.vw.exam.server.shared.common.exception;

import java.util.Date;

/**
 * The model is in maintenance; no call is accepted.
 * Parameters: start, expected end, description, step.
 */
public class MaintenanceOngoingException extends ServerFaultException {

	private static final long serialVersionUID = 1L;

	/** Exception id of this fault. */
	public static final String ID = "MAINTENANCEONGOING";

	/**
	 * @param start start of the maintenance
	 * @param end expected end of the maintenance
	 * @param description what is done
	 * @param step current step
	 */
	public MaintenanceOngoingException(final Date start, final Date end, final String description, final String step) {
		super(ID, null, java.util.Collections.singletonList(start), java.util.Collections.singletonList(end), wrapName(description),
				wrapName(step));
	}

}
