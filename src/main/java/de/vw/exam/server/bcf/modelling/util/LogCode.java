package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.shared.common.log.ILogCode;

import java.util.ArrayList;
import java.util.List;

/**
 * The following rules must be obeyed, if codes are added: - use 4-digit numbers
 * always - For the base of a module use the next 0-digit if code is in 100-step
 * - Errors and warnings must be prefixed ERR_ and WARN_ in the enum name.
 *
 */
public enum LogCode implements ILogCode {

	/**
	 * The first constant must pass a start value. The implicit constructor reads the predecessor
	 * at ordinal - 1, which does not exist for ordinal 0. DBG gives MOF0000 and TIME gives
	 * MOF0001.
	 */
	DBG(0), //
	TIME,

	/**
	 * Implicit codes count up from the last explicit one. BASE_MODELLING is MOF0100 and
	 * JOB_NOT_RESPONDING, four constants later, is MOF0104. Nothing checks that a module stays
	 * below the next base, so a 100th follower would collide with it.
	 */
	BASE_MODELLING(100), //
	ERR_MODELLING_INTERNAL, //
	WARN_MODELLING_TRIGGER_GENERATOR, //

	JOB_CANCELED, //
	JOB_NOT_RESPONDING,

	BASE_MODUL_AD(200), //
	ERR_MODUL_AD,

	BASE_MODUL_BM(300), //
	ERR_MODUL_BM, //
	ERR_MODUL_BM_FILEIO,

	BASE_MODUL_CA(400), //
	ERR_MODUL_CA, //
	WARN_MODUL_CA_SYNTAX,

	BASE_MODUL_CP(500), //
	ERR_MODUL_CP,

	BASE_MODUL_DEBUG(600), //
	ERR_MODUL_DEBUG,

	BASE_MODUL_EM(700), //
	ERR_MODUL_EM,

	BASE_MODUL_FILE(800), //
	ERR_MODUL_FILE,

	BASE_MODUL_GENERATOR(900), //
	ERR_MODUL_GENERATOR, //
	ERR_MODUL_GENERATOR_NOT_AVAILABLE,

	BASE_MODUL_GS(1000), //
	ERR_MODUL_GS,

	BASE_MODUL_JOB(1100), //
	ERR_MODUL_JOB,

	BASE_MODUL_ME(1200), //
	ERR_MODUL_ME,

	BASE_MODUL_MODEL(1300), //
	ERR_MODUL_MODEL,

	BASE_MODUL_MODELER(1400), //
	ERR_MODUL_MODELER, //
	WARN_MODUL_MODELER,

	BASE_MODUL_PB(1500), //
	ERR_MODUL_PB,

	BASE_MODUL_PM(1600), //
	ERR_MODUL_PM,

	BASE_MODUL_PROPERTIES(1700), //
	ERR_MODUL_PROPERTIES,

	BASE_MODUL_RD(1800), //
	ERR_MODUL_RD,

	BASE_MODUL_REFACTORING(1900), //
	ERR_MODUL_REFACTORING,

	BASE_MODUL_RQ(2000), //
	ERR_MODUL_RQ,

	BASE_MODUL_SC(2100), //
	ERR_MODUL_SC,

	BASE_MODUL_SD(2200), //
	ERR_MODUL_SD,

	BASE_MODUL_SE(2300), //
	ERR_MODUL_SE,

	BASE_MODUL_SESSION(2400), //
	ERR_MODUL_SESSION,

	BASE_MODUL_SG(2500), //
	ERR_MODUL_SG,

	BASE_MODUL_SOFTLOCK(2600), //
	ERR_MODUL_SOFTLOCK,

	BASE_MODUL_TG(2700), //
	ERR_MODUL_TG,

	BASE_MODUL_TP(2800), //
	ERR_MODUL_TP,

	BASE_MODUL_TV(2900), //
	ERR_MODUL_TV,

	BASE_MODUL_UT(3000), //
	ERR_MODUL_UT,

	BASE_MODUL_VM(3100), //
	ERR_MODUL_VM,

	BASE_SERVER_ADMINISTRATION(3200), //
	INFO_SERVER_ADMINISTRATION_MODEL_IMPORT, //
	INFO_SERVER_ADMINISTRATION_MODEL_REPAIR, //
	INFO_SERVER_ADMINISTRATION_REGISTER, //
	INFO_SERVER_ADMINISTRATION_UNREGISTER, //
	WARN_SERVER_ADMINISTRATION_MAINTENANCE_MODE, //
	ERR_SERVER_ADMINISTRATION, //
	ERR_SERVER_ADMINISTRATION_MODEL_IMPORT, //
	ERR_SERVER_ADMINISTRATION_SCHEDULE_MODEL_IMPORT, //
	ERR_SERVER_ADMINISTRATION_GET_SCHEDULED_MODEL_IMPORTS, //
	ERR_SERVER_ADMINISTRATION_GET_MODEL_IMPORT_HISTORY, //
	ERR_SERVER_ADMINISTRATION_ABORT_SCHEDULED_MODEL_IMPORT, //
	ERR_SERVER_ADMINISTRATION_MODEL_REPAIR, //
	ERR_SERVER_ADMINISTRATION_SCHEDULE_MODEL_REPAIR, //
	ERR_SERVER_ADMINISTRATION_GET_SCHEDULED_MODEL_REPAIR, //
	ERR_SERVER_ADMINISTRATION_GET_MODEL_REPAIR_HISTORY, //
	ERR_SERVER_ADMINISTRATION_ABORT_SCHEDULED_MODEL_REPAIR, //
	ERR_SERVER_ADMINISTRATION_SET_MAINTENANCE_SCHEDULE, //
	ERR_SERVER_ADMINISTRATION_SET_MAINTENANCE_SCHEDULE_START, //
	ERR_SERVER_ADMINISTRATION_SET_MAINTENANCE_SCHEDULE_END, //
	ERR_SERVER_ADMINISTRATION_CLEAR_MAINTENANCE_SCHEDULE, //
	ERR_SERVER_ADMINISTRATION_GET_MAINTENANCE_SCHEDULE, //
	ERR_SERVER_ADMINISTRATION_CLEAR_CACHE,

	BASE_MODUL_AU(3300), //
	INF_AU_ASSIGN_EMERGENCY_USER, //
	INF_AU_REVOKE_EMERGENCY_USER, //
	INF_AU_ASSIGN_ROLE, //
	INF_AU_REMOVE_ROLE,

	/**
	 * An explicit value restarts counting inside a module. The AU infos get MOF3301 to MOF3304,
	 * ERR_MODUL_AU gets MOF3330 and ERR_MODUL_LDAP_ACCESS gets MOF3331.
	 */
	ERR_MODUL_AU(3330), //
	ERR_MODUL_LDAP_ACCESS,

	BASE_SCHEMA_ADMINISTRATION(3400), //
	ERR_SCHEMA_ADMINISTRATION_GET_SCHEMA_STATUS, //
	ERR_SCHEMA_ADMINISTRATION_UPDATE, //
	ERR_SCHEMA_ADMINISTRATION_MODELDOMAINS,

	;

	/** exam server bcf modelling code prefix */
	public static final String PREFIX = "MOF";

	private final String code;
	private final int startValue;
	private final int baseOrdinal;

	/**
	 * This is a holder interface because a static field of the enum itself is only initialised
	 * after all constants are constructed. The interface field exists as soon as the first
	 * constructor touches it.
	 */
	private interface Helper {
		List<LogCode> VALUES = new ArrayList<>(100);
	}

	/**
	 * Standard constructor. The start value is implicitly detected based on the
	 * previously defined code. However, the corresponding constructor
	 * {@link #LogCode(int)} should be used if there is the first code for a
	 * certain module. This implicit construction is only active if no startValue is
	 * specified explicitly.
	 *
	 * The code is a 4-digit number build from a startValue based on the ordinal
	 *
	 */
	LogCode() {
		// This relies on constants being registered in declaration order, so index ordinal - 1 is
		// the previous constant.
		LogCode predecessor = Helper.VALUES.get(this.ordinal() - 1);
		this.startValue = predecessor.startValue;
		this.baseOrdinal = predecessor.baseOrdinal;

		int value = this.ordinal() - baseOrdinal + startValue;
		this.code = calculateInitialCode(value);
	}

	/**
	 * Recommended constructor. This constructor should be used for the first code
	 * of a certain module. The code is constructed as specified in
	 * {@link #LogCode()}.
	 *
	 * @param startValue
	 */
	LogCode(int startValue) {
		this.startValue = startValue;
		this.baseOrdinal = this.ordinal();
		this.code = calculateInitialCode(startValue);
	}

	private String calculateInitialCode(int value) {
		// Inserting at the ordinal keeps each list index equal to its ordinal. This must run in
		// every constructor, or the next implicit constant's lookup fails.
		Helper.VALUES.add(this.ordinal(), this);
		// %04d pads to four digits, so 1 becomes MOF0001. Values of 10000 or more would give five
		// digits.
		return LogCode.PREFIX + String.format("%04d", value);
	}

	@Override
	public String code() {
		return code;
	}
}
