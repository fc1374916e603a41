/*
 * Converts between "A"-prefixed string ids of authorization subjects and their int PO ids through
 * the IdUtilInt helpers. Every string input goes through asVAL, so all methods agree on which
 * strings count as none.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Conversion between the XML ids of users, user groups and user circles (the authorization subjects) and their PO ids ({@code int} ids of
 * XMAUTHUSERGROUP). Such an XML id is {@value #PREFIX} followed by the PO id. {@link #NULLID_PO} (0)
 * stands for "none"; null, empty and foreign ids (e.g. element ids) convert to it.
 */
public final class IdUtilAuth extends IdUtilInt {

	/** prefix of the XML ids */
	private static final String PREFIX = "A"; //$NON-NLS-1$

	private IdUtilAuth() {
	}

	/**
	 * @return the XML id, null for null
	 */
	public static String asXML(Integer poId) {
		// Delegates to IdUtilInt.toXML, which passes null through; for example, 7 gives "A7".
		return toXML(PREFIX, poId);
	}

	/**
	 * @return the XML id
	 */
	public static String asXML(int poId) {
		return PREFIX + poId;
	}

	/**
	 * @return the PO id; {@link #NULLID_PO} for null, empty and foreign ids
	 */
	public static Integer asPO(String xmlId) {
		// The int result goes to the inherited asPO(int), so any none id returns the shared
		// NULLID_PO instance.
		return asPO(asVAL(xmlId));
	}

	/**
	 * @return the PO id as a primitive; 0 for null, empty and foreign ids
	 */
	public static int asVAL(String xmlId) {
		return toVAL(PREFIX, xmlId);
	}

	/**
	 * @return whether the XML id stands for none (null, empty, foreign or the null id)
	 */
	public static boolean isNull(String xmlId) {
		return asVAL(xmlId) == 0;
	}

	/**
	 * @return a new set with the PO ids of the XML ids (null ids included)
	 */
	public static Set<Integer> xmlAsPOSet0(Collection<String> xmlIds) {
		// LinkedHashSet keeps first-seen order and drops duplicates, and all none ids collapse
		// into one 0; for example, ["A3", null, "A3", "X1"] gives [3, 0]. The collection itself
		// must not be null.
		Set<Integer> result = new LinkedHashSet<>();
		for (String id : xmlIds) {
			result.add(asPO(id));
		}
		return result;
	}
}
