/*
 * Holds the prefix-independent conversions between int PO ids and Integer objects, plus toXML and
 * toVAL, which subclasses call with their own prefix. Null and 0 both mean none, and every
 * conversion to an Integer returns NULLID_PO for it.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

/**
 * Base of the conversions between XML ids made of a prefix and an {@code int} PO id and those PO
 * ids ({@link IdUtilAuth}, {@link IdUtilBranch}): the conversions that need no prefix, and the
 * prefix-taking implementations of the others. {@link #NULLID_PO} (0) stands for "none"; null,
 * empty and foreign ids convert to it.
 */
public abstract class IdUtilInt {

	/** the PO id standing for "none"; the conversions to a PO id return this very instance */
	public static final Integer NULLID_PO = Integer.valueOf(0);

	/**
	 * Package-private, so only classes in this package can extend it.
	 */
	IdUtilInt() {
	}

	/**
	 * @return the PO id as an object; {@link #NULLID_PO} for 0
	 */
	public static Integer asPO(int value) {
		// Returns the constant itself for 0, so results can be compared with NULLID_PO by
		// identity.
		return value == 0 ? NULLID_PO : Integer.valueOf(value);
	}

	/**
	 * @return the PO id as a primitive; 0 for null
	 */
	public static int asVAL(Integer poId) {
		return poId == null ? 0 : poId.intValue();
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
	 * @return the XML id with the prefix, null for null
	 */
	static String toXML(String prefix, Integer poId) {
		return poId == null ? null : prefix + poId.intValue();
	}

	/**
	 * @return the PO id of the XML id with the prefix as a primitive; 0 for null, empty and foreign ids
	 */
	static int toVAL(String prefix, String xmlId) {
		// Rejects null, a prefix with nothing after it (such as "A") and other prefixes before
		// parsing. With prefix "A", "A42" gives 42 and "B42" gives 0.
		if (xmlId == null || xmlId.length() <= prefix.length() || !xmlId.startsWith(prefix)) {
			return 0;
		}
		try {
			return Integer.parseInt(xmlId.substring(prefix.length()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
