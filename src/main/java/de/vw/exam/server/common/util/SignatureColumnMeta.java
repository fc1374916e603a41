/*
 * Lists every database column that stores a serialized object next to a column that holds its
 * signature. Each constant names the table, the data column, the signature column and whether the
 * table is an element detail table. Several tables share column names (IMPLSER with IMPLSHA1
 * appears for operations, test cases, test groups and more), so a column is identified only by its
 * table and column name together. The two XMELMTVERSION columns are the only ones not in a detail
 * table. getAll hands out all constants in declaration order, and the getters return the
 * constructor values unchanged.
 */
package de.vw.exam.server.common.util;

/**
 * The columns that hold a serialized object (text) together with its signature (SHA-1 column
 * beside it): the signature must match the text, else the text was changed outside the server.
 * Detail columns are those of the element detail tables (<code>XMELMT&lt;kind&gt;</code>); the
 * others belong to the element versions.
 */
public enum SignatureColumnMeta {
	/** XMELMTADMINCASE.IMPLSER */
	ADMINCASE_IMPL("XMELMTADMINCASE", "IMPLSER", "IMPLSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTADMINCASE.VARIANTSSER */
	ADMINCASE_VARIANTS("XMELMTADMINCASE", "VARIANTSSER", "VARIANTSSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTCOMPOSITION.COMPSER */
	COMPOSITION_COMP("XMELMTCOMPOSITION", "COMPSER", "COMPSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTEVENTMAPPING.MAPPINGSER */
	EVENTMAPPING_MAPPING("XMELMTEVENTMAPPING", "MAPPINGSER", "MAPPINGSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTLEGACYAC.IMPLSER */
	LEGACYAC_IMPL("XMELMTLEGACYAC", "IMPLSER", "IMPLSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTLEGACYTC.IMPLSER */
	LEGACYTC_IMPL("XMELMTLEGACYTC", "IMPLSER", "IMPLSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTOPDECL.ARGSSER */
	OPDECL_ARGS("XMELMTOPDECL", "ARGSSER", "ARGSSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTOPERATION.ARGSSER */
	OP_ARGS("XMELMTOPERATION", "ARGSSER", "ARGSSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTOPERATION.IMPLSER */
	OP_IMPL("XMELMTOPERATION", "IMPLSER", "IMPLSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTPARAMETERSET.PARAMVALSER */
	PARAMETERSET_PARAMVAL("XMELMTPARAMETERSET", "PARAMVALSER", "PARAMVALSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTPARAMETERTABLE.VARIANTSSER */
	PARAMETERTABLE_VARIANTS("XMELMTPARAMETERTABLE", "VARIANTSSER", "VARIANTSSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTRELATIONDIAGRAM.DIAGRAMSER */
	RELATIONDIAGRAM_DIAGRAM("XMELMTRELATIONDIAGRAM", "DIAGRAMSER", "DIAGRAMSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTSYSCONFIG.ASSIGNMENTSSER */
	SC_IMPL("XMELMTSYSCONFIG", "ASSIGNMENTSSER", "ASSIGNMENTSSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTTESTACTIVITY.IMPLSER */
	TESTACTIVITY_IMPL("XMELMTTESTACTIVITY", "IMPLSER", "IMPLSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTTESTCAMPAIGN.IMPLSER */
	TESTCAMPAIGN_IMPL("XMELMTTESTCAMPAIGN", "IMPLSER", "IMPLSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTTESTCASE.IMPLSER */
	TESTCASE_IMPL("XMELMTTESTCASE", "IMPLSER", "IMPLSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTTESTCASE.VARIANTSSER */
	TESTCASE_VARIANTS("XMELMTTESTCASE", "VARIANTSSER", "VARIANTSSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTTESTCOMPOSITION.COMPSER */
	TESTCOMPOSITION_COMP("XMELMTTESTCOMPOSITION", "COMPSER", "COMPSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTTESTGROUP.IMPLSER */
	TESTGROUP_IMPL("XMELMTTESTGROUP", "IMPLSER", "IMPLSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTTESTSEQUENCE.IMPLSER */
	TESTSEQ_IMPL("XMELMTTESTSEQUENCE", "IMPLSER", "IMPLSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTTESTSUITE.METASER */
	TESTSUITE_META("XMELMTTESTSUITE", "METASER", "METASHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTVARIABLEMAPPING.MAPPINGSER */
	VARIABLEMAPPING_MAPPING("XMELMTVARIABLEMAPPING", "MAPPINGSER", "MAPPINGSHA1", true), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTVERSION.STEREOVALSER */
	VERSION_STEREOVAL("XMELMTVERSION", "STEREOVALSER", "STEREOVALSHA1", false), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	/** XMELMTVERSION.DESCRSER */
	VERSION_DESCR("XMELMTVERSION", "DESCRSER", "DESCRSHA1", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * The table name as used in SQL; it is shared by constants of one table, e.g. XMELMTTESTCASE
	 * for both TESTCASE_IMPL and TESTCASE_VARIANTS.
	 */
	private final String tableName;

	/**
	 * The column of the serialized text; in every constant its name ends in SER.
	 */
	private final String dataColName;

	/**
	 * The column of the text's signature. In every constant it is the data column name with SER
	 * replaced by SHA1, e.g. ARGSSHA1 beside ARGSSER.
	 */
	private final String signColName;

	/**
	 * True for the XMELMT<kind> detail tables; false only for VERSION_STEREOVAL and VERSION_DESCR.
	 */
	private final boolean inDetail;

	/**
	 * Enum constructors are private by the language, so these four values are fixed per constant.
	 */
	SignatureColumnMeta(final String aTableName, final String aDataColName, final String aSignColName,
			final boolean isInDetail) {
		this.tableName = aTableName;
		this.dataColName = aDataColName;
		this.signColName = aSignColName;
		this.inDetail = isInDetail;
	}

	/**
	 * @return all signed columns
	 */
	public static java.util.List<SignatureColumnMeta> getAll() {
		// Arrays.asList wraps the fresh array that values() returns on each call. The list is
		// fixed in size and in declaration order, and writing into it cannot affect the enum.
		return java.util.Arrays.asList(values());
	}

	/**
	 * @return the table
	 */
	public String getTableName() {
		// Grouping constants by this name gathers the columns of one table, e.g. OP_ARGS and
		// OP_IMPL for XMELMTOPERATION.
		return this.tableName;
	}

	/**
	 * @return the column of the serialized object
	 */
	public String getDataColName() {
		// Meaningful only together with getSignColName of the same constant; the signature belongs
		// to this column's text.
		return this.dataColName;
	}

	/**
	 * @return the column of the signature
	 */
	public String getSignColName() {
		// Unique only within a table: IMPLSHA1, for example, is returned by eight constants.
		return this.signColName;
	}

	/**
	 * @return whether the table is an element detail table
	 */
	public boolean isInDetail() {
		// Separates the detail tables from XMELMTVERSION, which is the only table answering false.
		return this.inDetail;
	}
}
