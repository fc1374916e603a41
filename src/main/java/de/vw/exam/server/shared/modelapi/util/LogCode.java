/*
 * Log codes of the model API utilities; each constant carries a fixed code string, so
 * WARN_INTERNAL entries start with "MAU0001: ".
 */
package de.vw.exam.server.shared.modelapi.util;

import de.vw.exam.server.shared.common.log.ILogCode;

/**
 * Log codes of the model API utilities.
 */
public enum LogCode implements ILogCode {
	/** an internal inconsistency that the caller works around */
	WARN_INTERNAL("MAU0001"); //$NON-NLS-1$

	private final String code;

	LogCode(final String aCode) {
		this.code = aCode;
	}

	@Override
	public String code() {
		return this.code;
	}
}
