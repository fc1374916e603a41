package de.vw.exam.server.shared.common.exception;

/**
 * The operations a fault can reject; the client names the operation in the text it shows.
 */
public enum RejectedOperation {
	/** add relation */
	ADD_RELATION,
	/** assign stereos */
	ASSIGN_STEREOS,
	/** busimport */
	BUSIMPORT,
	/** change order */
	CHANGE_ORDER,
	/** compare */
	COMPARE,
	/** convert */
	CONVERT,
	/** create */
	CREATE,
	/** delete */
	DELETE,
	/** edit assigned rights */
	EDIT_ASSIGNED_RIGHTS,
	/** export model */
	EXPORT_MODEL,
	/** find */
	FIND,
	/** import mapping */
	IMPORT_MAPPING,
	/** import model */
	IMPORT_MODEL,
	/** import sync config */
	IMPORT_SYNC_CONFIG,
	/** load */
	LOAD,
	/** load special properties */
	LOAD_SPECIAL_PROPERTIES,
	/** login script */
	LOGIN_SCRIPT,
	/** lookup user */
	LOOKUP_USER,
	/** read tagvalue */
	READ_TAGVALUE,
	/** rename */
	RENAME,
	/** save */
	SAVE,
	/** synchronize */
	SYNCHRONIZE,
	/** unlock */
	UNLOCK,
	/** update test suite */
	UPDATE_TEST_SUITE,
	/** write tagvalue */
	WRITE_TAGVALUE;
}
