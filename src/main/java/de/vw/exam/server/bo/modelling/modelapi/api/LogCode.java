/*
 * Each enum constant builds its code text once, from PREFIX and its zero-padded number, and code()
 * returns that text.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.shared.common.log.ILogCode;

/**
 * Log codes of the model API. Each code is the prefix followed by a 4-digit number.
 */
public enum LogCode implements ILogCode {

	DBG(0), //

	ERR_FETCHING_FULLNAME(101), //
	WARN_MODELAPI(102), //
	INFO_MODELAPI(103), //

	INFO_MODEL_IMPORT(200);

	/** model API code prefix */
	public static final String PREFIX = "MAP";

	private final String code;

	LogCode(int value) {
		// PREFIX is a compile-time constant, which is why the enum constructor may read it; 101
		// gives MAP0101, and 0 gives MAP0000.
		this.code = PREFIX + String.format("%04d", value);
	}

	@Override
	public String code() {
		return code;
	}
}
