package de.vw.exam.shared.ws1.basetypes.devel;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Conversion between the XML ids of users, user groups and user circles (the authorization subjects) and their PO ids ({@code int} ids of
 * XMAUTHUSERGROUP). Such an XML id is {@value #PREFIX} followed by the PO id. {@link #NULLID_PO} (0)
 * stands for "none"; null, empty and foreign ids (e.g. element ids) convert to it.
 */
public final class IdUtilAuth {

	/** prefix of the XML ids */
	public static final String PREFIX = "A"; //$NON-NLS-1$

	/** the PO id standing for "none"; {@link #asPO(String)} returns this very instance */
	public static final Integer NULLID_PO = Integer.valueOf(0);

	private IdUtilAuth() {
	}

	/**
	 * @return the XML id, null for null
	 */
	public static String asXML(Integer poId) {
		return poId == null ? null : PREFIX + poId.intValue();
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
		return asPO(asVAL(xmlId));
	}

	/**
	 * @return the PO id as an object; {@link #NULLID_PO} for 0
	 */
	public static Integer asPO(int value) {
		return value == 0 ? NULLID_PO : Integer.valueOf(value);
	}

	/**
	 * @return the PO id; {@link #NULLID_PO} for null
	 */
	public static Integer asPO(Integer value) {
		return value == null ? NULLID_PO : asPO(value.intValue());
	}

	/**
	 * @return the PO id as a primitive; 0 for null, empty and foreign ids
	 */
	public static int asVAL(String xmlId) {
		if (xmlId == null || xmlId.length() <= PREFIX.length() || !xmlId.startsWith(PREFIX)) {
			return 0;
		}
		try {
			return Integer.parseInt(xmlId.substring(PREFIX.length()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @return the PO id as a primitive; 0 for null
	 */
	public static int asVAL(Integer poId) {
		return poId == null ? 0 : poId.intValue();
	}

	/**
	 * @return whether the XML id stands for none (null, empty, foreign or the null id)
	 */
	public static boolean isNull(String xmlId) {
		return asVAL(xmlId) == 0;
	}

	/**
	 * @return whether the id stands for none (null or 0)
	 */
	public static boolean isNull(Integer poId) {
		return poId == null || poId.intValue() == 0;
	}

	/**
	 * @return whether the id stands for none
	 */
	public static boolean isNull(int poId) {
		return poId == 0;
	}

	/**
	 * @return a new set with the PO ids of the XML ids (null ids included)
	 */
	public static Set<Integer> xmlAsPOSet0(Collection<String> xmlIds) {
		Set<Integer> result = new LinkedHashSet<>();
		for (String id : xmlIds) {
			result.add(asPO(id));
		}
		return result;
	}
}
