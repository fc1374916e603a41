/*
 * Converts between "B"-prefixed string ids of branches and their int PO ids through the IdUtilInt
 * helpers; unlike IdUtilAuth, it has no Integer-taking asXML.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

/**
 * Conversion between the XML ids of branches of model domains and their PO ids ({@code int} ids of
 * XMVERSIONBRANCH). Such an XML id is {@value #PREFIX} followed by the PO id. {@link #NULLID_PO} (0)
 * stands for "none"; null, empty and foreign ids convert to it.
 */
public final class IdUtilBranch extends IdUtilInt {

	/** prefix of the XML ids */
	private static final String PREFIX = "B"; //$NON-NLS-1$

	private IdUtilBranch() {
	}

	/**
	 * @return the XML id
	 */
	public static String asXML(int poId) {
		// Plain concatenation: 12 gives "B12", and 0 gives "B0", which isNull treats as none.
		return PREFIX + poId;
	}

	/**
	 * @return the PO id; {@link #NULLID_PO} for null, empty and foreign ids
	 */
	public static Integer asPO(String xmlId) {
		return asPO(asVAL(xmlId));
	}

	/**
	 * @return the PO id as a primitive; 0 for null, empty and foreign ids
	 */
	public static int asVAL(String xmlId) {
		// An "A"-prefixed id from IdUtilAuth gives 0 here, so the two id spaces never mix.
		return toVAL(PREFIX, xmlId);
	}

	/**
	 * @return whether the XML id stands for none (null, empty, foreign or the null id)
	 */
	public static boolean isNull(String xmlId) {
		return asVAL(xmlId) == 0;
	}
}
