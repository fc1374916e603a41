/*
 * Converts between the string ids sent to clients and the numeric database ids, and takes those
 * strings apart. Everything rests on digitsEnd, which finds where the number after the prefix
 * stops: asVAL parses the digits before it, getSuffix returns the rest, and getOwnerId, getLocalId
 * and getElementKind interpret that rest. Any id whose digits do not give a nonzero number counts
 * as no element, so asPO gives NULLID_PO, asPONull gives null and getSuffix gives null. The
 * collection helpers apply asPO or asXML to each entry and either keep or drop the null ids.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Conversion between the XML ids of model elements, as the clients see them, and the PO ids
 * (database ids, {@code long}) of the elements.
 * <p>
 * An element's XML id is {@value #PREFIX} followed by its PO id, e.g. "I42". Ids of things that
 * belong to an element extend that id:
 * <ul>
 * <li>{@value #KIND_SEPARATOR} and an {@link ElementKind} name: the element shown as another kind
 * (e.g. the activity diagram of a test case, "I42~ACTIVITY_DIAGRAM");</li>
 * <li>{@value #READ_ONLY_SUFFIX}: the read-only view of a picker;</li>
 * <li>{@value #LOCAL_ID_SEPARATOR} and a local id: a part of the element's serialized data, such as
 * an argument of an operation ("I42#3");</li>
 * <li>any other suffix: an artificial operation of the element.</li>
 * </ul>
 * The PO id of every such id is the element's id. {@link #NULLID_PO} (0) stands for "no element";
 * null, empty and foreign ids convert to it.
 */
public final class IdUtil {

	/** prefix of element XML ids */
	public static final String PREFIX = "I"; //$NON-NLS-1$

	/** separates an element id from the element kind it is shown as */
	public static final String KIND_SEPARATOR = "~"; //$NON-NLS-1$

	/** separates an element id from the local id of a part of it */
	public static final String LOCAL_ID_SEPARATOR = "#"; //$NON-NLS-1$

	/** separates an element id from the local id of a step of its diagram in search locations */
	public static final String STEP_SEPARATOR = "-"; //$NON-NLS-1$

	/** suffix of the id of the read-only view of a picker */
	public static final String READ_ONLY_SUFFIX = "_RO"; //$NON-NLS-1$

	/** the PO id standing for "no element"; {@link #asPO(String)} returns this very instance */
	public static final Long NULLID_PO = Long.valueOf(0L);

	/** no restriction on ids, for queries taking collections of ids */
	public static final Collection<Long> NO_ID_PO = null;

	private IdUtil() {
	}

	// ------------------------------------------------------------------------ PO -> XML

	/**
	 * @return the XML id of the element, null for null
	 */
	public static String asXML(Long poId) {
		return poId == null ? null : PREFIX + poId.longValue();
	}

	/**
	 * @return the XML id of the element
	 */
	public static String asXML(long poId) {
		return PREFIX + poId;
	}

	/**
	 * @param poId element id
	 * @param poKind kind of the element
	 * @param toKind kind the element is shown as
	 * @return the plain XML id when both kinds are equal (or toKind is null), else the id carrying
	 *         toKind
	 */
	public static String asXML(Long poId, ElementKind poKind, ElementKind toKind) {
		String id = asXML(poId);
		// A null poId returns null here; otherwise e.g. 42, TEST_CASE and ACTIVITY_DIAGRAM give
		// "I42~ACTIVITY_DIAGRAM", whose kind name getElementKind parses after the separator.
		if (id == null || toKind == null || toKind == poKind) {
			return id;
		}
		return id + KIND_SEPARATOR + toKind.getName();
	}

	/**
	 * @param pickerId id of a version picker
	 * @param readOnly whether the id of the read-only view is wanted
	 * @return the XML id of the picker or of its read-only view
	 */
	public static String asXML(Long pickerId, boolean readOnly) {
		String id = asXML(pickerId);
		// 7 with readOnly gives "I7_RO"; the suffix leaves asVAL at 7 but makes isPOId false.
		return (id != null && readOnly) ? id + READ_ONLY_SUFFIX : id;
	}

	/**
	 * @return a new list holding the XML id of the element
	 */
	public static List<String> asXMLList0(Long poId) {
		List<String> result = new ArrayList<>(1);
		// A null poId gives a list with one null entry, not an empty list.
		result.add(asXML(poId));
		return result;
	}

	/**
	 * @return the XML ids, one per PO id in the same order
	 */
	public static List<String> poAsXMLList0(Collection<Long> poIds) {
		// Null entries become null ids, so the result has exactly as many entries as poIds.
		List<String> result = new ArrayList<>(poIds.size());
		for (Long id : poIds) {
			result.add(asXML(id));
		}
		return result;
	}

	/**
	 * @return the XML ids of the PO ids, in iteration order
	 */
	public static Set<String> poAsXMLSet0(Collection<Long> poIds) {
		// The LinkedHashSet drops repeated ids and keeps the order in which they first appear.
		Set<String> result = new LinkedHashSet<>();
		for (Long id : poIds) {
			result.add(asXML(id));
		}
		return result;
	}

	// ------------------------------------------------------------------------ XML -> PO

	/**
	 * @return the PO id of the element the XML id belongs to; {@link #NULLID_PO} for null, empty
	 *         and ids that are no element ids
	 */
	public static Long asPO(String xmlId) {
		// E.g. "I42~TEST_CASE" and "I42#3" both give 42 and "X42" gives 0; every 0 is replaced by
		// the shared NULLID_PO.
		long value = asVAL(xmlId);
		return value == 0L ? NULLID_PO : Long.valueOf(value);
	}

	/**
	 * @return the PO id as an object; {@link #NULLID_PO} for 0
	 */
	public static Long asPO(long value) {
		return value == 0L ? NULLID_PO : Long.valueOf(value);
	}

	/**
	 * @return the PO id; {@link #NULLID_PO} for null
	 */
	public static Long asPO(Long value) {
		return value == null ? NULLID_PO : asPO(value.longValue());
	}

	/**
	 * @return the PO id, or null where the XML id stands for no element
	 */
	public static Long asPONull(String xmlId) {
		Long result = asPO(xmlId);
		// Null and 0 both count as no element, so every form of "none" becomes null here.
		return isNull(result) ? null : result;
	}

	/**
	 * @return the PO id as a primitive; 0 for null, empty and ids that are no element ids
	 */
	public static long asVAL(String xmlId) {
		// Ids not starting with the prefix are foreign; digitsEnd relies on this check having
		// passed.
		if (xmlId == null || !xmlId.startsWith(PREFIX)) {
			return 0L;
		}
		int end = digitsEnd(xmlId);
		// No digit after the prefix, as in "I" or "I~X", means no number.
		if (end == PREFIX.length()) {
			return 0L;
		}
		try {
			// Only the digits are parsed, so any suffix is ignored; more digits than a long can
			// hold, e.g. twenty nines, make parseLong throw, and the id then counts as none.
			return Long.parseLong(xmlId.substring(PREFIX.length(), end));
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	/**
	 * @return the PO id as a primitive; 0 for null
	 */
	public static long asVAL(Long poId) {
		return poId == null ? 0L : poId.longValue();
	}

	/**
	 * @return a new list holding the PO id of the XML id
	 */
	public static List<Long> asPOList0(String xmlId) {
		List<Long> result = new ArrayList<>(1);
		result.add(asPO(xmlId));
		return result;
	}

	/**
	 * @return a new list holding the PO id
	 */
	public static List<Long> asPOList0(Long poId) {
		List<Long> result = new ArrayList<>(1);
		result.add(asPO(poId));
		return result;
	}

	/**
	 * @return a new list of the given PO ids without the null ids
	 */
	public static List<Long> asPOList1(Long... poIds) {
		// Drops both null and 0, so the list can be shorter than the arguments; e.g. (5, null, 0L,
		// 7) gives [5, 7].
		List<Long> result = new ArrayList<>(poIds.length);
		for (Long id : poIds) {
			if (!isNull(id)) {
				result.add(id);
			}
		}
		return result;
	}

	/**
	 * @return a new set holding the PO id of the XML id
	 */
	public static Set<Long> asPOSet0(String xmlId) {
		Set<Long> result = new LinkedHashSet<>();
		// Foreign ids are kept here: "X1" gives a set holding NULLID_PO.
		result.add(asPO(xmlId));
		return result;
	}

	/**
	 * @return a new set holding the PO id
	 */
	public static Set<Long> asPOSet0(Long poId) {
		Set<Long> result = new LinkedHashSet<>();
		result.add(asPO(poId));
		return result;
	}

	/**
	 * @return a new set of the PO ids of the XML ids without the null ids
	 */
	public static Set<Long> asPOSet1(String... xmlIds) {
		// Delegates to xmlAsPOSet1 through a fixed-size list view of the array.
		return xmlAsPOSet1(Arrays.asList(xmlIds));
	}

	/**
	 * @return a new list with the PO id of each XML id, in the same order (null ids included)
	 */
	public static List<Long> xmlAsPOList0(Collection<String> xmlIds) {
		List<Long> result = new ArrayList<>(xmlIds.size());
		for (String id : xmlIds) {
			// Each id gives one entry and foreign ids give NULLID_PO, so positions stay aligned
			// with the input.
			result.add(asPO(id));
		}
		return result;
	}

	/**
	 * @return a new list with the PO ids of the XML ids, in the same order, without the null ids
	 */
	public static List<Long> xmlAsPOList1(Collection<String> xmlIds) {
		List<Long> result = new ArrayList<>(xmlIds.size());
		for (String id : xmlIds) {
			Long poId = asPO(id);
			// Only ids naming an element are kept, so ["I3", "x", "I0"] gives [3].
			if (!isNull(poId)) {
				result.add(poId);
			}
		}
		return result;
	}

	/**
	 * @return a new set with the PO ids of the XML ids (null ids included)
	 */
	public static Set<Long> xmlAsPOSet0(Collection<String> xmlIds) {
		Set<Long> result = new LinkedHashSet<>();
		for (String id : xmlIds) {
			// Duplicates collapse, and several unreadable ids together leave a single NULLID_PO
			// entry.
			result.add(asPO(id));
		}
		return result;
	}

	/**
	 * @return a new set with the PO ids of the XML ids without the null ids
	 */
	public static Set<Long> xmlAsPOSet1(Collection<String> xmlIds) {
		Set<Long> result = new LinkedHashSet<>();
		for (String id : xmlIds) {
			Long poId = asPO(id);
			if (!isNull(poId)) {
				result.add(poId);
			}
		}
		return result;
	}

	// ------------------------------------------------------------------------ tests

	/**
	 * @return whether the id stands for no element (null or 0)
	 */
	public static boolean isNull(Long poId) {
		return poId == null || poId.longValue() == 0L;
	}

	/**
	 * @return whether the id stands for no element
	 */
	public static boolean isNull(long poId) {
		return poId == 0L;
	}

	/**
	 * @return whether the XML id is no id of an element (null, empty, foreign or the null id)
	 */
	public static boolean isNull(String xmlId) {
		// E.g. null, "", "I", "I0" and "X5" are all null ids.
		return asVAL(xmlId) == 0L;
	}

	/**
	 * @return whether the XML id is the plain id of an element ("I" and its PO id, nothing else)
	 */
	public static boolean isPOId(String xmlId) {
		// digitsEnd equal to the length means nothing follows the number, so "I42" passes while
		// "I42_RO" and "I42#3" fail; "I0" fails on the value test.
		return xmlId != null && xmlId.startsWith(PREFIX) && digitsEnd(xmlId) == xmlId.length()
				&& asVAL(xmlId) != 0L;
	}

	/**
	 * @return the element kind the id carries: the kind it names after {@value #KIND_SEPARATOR},
	 *         {@link ElementKind#ARTIFICIAL_OPERATION} for an artificial operation, (artificial
	 *         operation) argument for an id with a local id; null for a plain or read-only id
	 */
	public static ElementKind getElementKind(String xmlId) {
		String suffix = getSuffix(xmlId);
		// Plain ids have an empty suffix and read-only ids the read-only suffix; neither carries a
		// kind.
		if (suffix == null || suffix.isEmpty() || suffix.equals(READ_ONLY_SUFFIX)) {
			return null;
		}
		if (!suffix.startsWith(KIND_SEPARATOR)) {
			// Without the kind separator the suffix is an operation name or a local id:
			// "I42getName" gives ARTIFICIAL_OPERATION, while "I42#3" and "I42-7" give ARGUMENT and
			// "I42getName#1" gives ARTIFICIAL_OPERATION_ARGUMENT, depending on whether the owner
			// part has a suffix of its own.
			if (getLocalId(xmlId) == null) {
				return ElementKind.ARTIFICIAL_OPERATION;
			}
			return getSuffix(getOwnerId(xmlId)).isEmpty() ? ElementKind.ARGUMENT
					: ElementKind.ARTIFICIAL_OPERATION_ARGUMENT;
		}
		String name = suffix.substring(KIND_SEPARATOR.length());
		// A local id after the kind name is cut off, so "I42~PARAMETER_TABLE#2" looks up
		// "PARAMETER_TABLE".
		int local = name.indexOf(LOCAL_ID_SEPARATOR);
		if (local >= 0) {
			name = name.substring(0, local);
		}
		return ElementKind.getByName(name);
	}

	// ------------------------------------------------------------------------ parts of ids

	/**
	 * @return the part of the id following the element id ("" for a plain element id), null for an
	 *         id that is no element id
	 */
	public static String getSuffix(String xmlId) {
		// The validity check first ensures the prefix digitsEnd expects; "I42~X" gives "~X".
		if (isNull(xmlId)) {
			return null;
		}
		return xmlId.substring(digitsEnd(xmlId));
	}

	/**
	 * @return the id of what the local id is part of: the id without its local id, or the id
	 *         itself where it has none
	 */
	public static String getOwnerId(String xmlId) {
		if (xmlId == null) {
			return null;
		}
		// The last separator is used, so only the final local id is removed; e.g. "I42getName#1"
		// gives "I42getName".
		int index = xmlId.lastIndexOf(LOCAL_ID_SEPARATOR);
		// Without a local-id separator, a step suffix such as "-7" in "I42-7" is stripped instead;
		// other ids, foreign ones included, come back unchanged.
		if (index < 0) {
			String suffix = getSuffix(xmlId);
			return suffix != null && suffix.startsWith(STEP_SEPARATOR)
					? xmlId.substring(0, xmlId.length() - suffix.length()) : xmlId;
		}
		return xmlId.substring(0, index);
	}

	/**
	 * @return the local id of the part of an element the id names ("I42#3" gives "3"; the search
	 *         names a step of a diagram by the element id, {@value #STEP_SEPARATOR} and the step's
	 *         local id, "I42-7" gives "7"), null if the id has none
	 */
	public static String getLocalId(String xmlId) {
		if (xmlId == null) {
			return null;
		}
		// When a separator is present, the text after the last one is returned without checking
		// the element part, so "X#3" also gives "3".
		int index = xmlId.lastIndexOf(LOCAL_ID_SEPARATOR);
		if (index < 0) {
			String suffix = getSuffix(xmlId);
			return suffix != null && suffix.startsWith(STEP_SEPARATOR) ? suffix.substring(STEP_SEPARATOR.length())
					: null;
		}
		return xmlId.substring(index + LOCAL_ID_SEPARATOR.length());
	}

	/**
	 * @return the XML id of the element the given id belongs to, null if it belongs to none
	 */
	public static String convertXML2XMLElement(String xmlId) {
		// Drops any suffix: "I42~ACTIVITY_DIAGRAM" and "I42#3" both give "I42"; ids naming no
		// element give null.
		long value = asVAL(xmlId);
		return value == 0L ? null : asXML(value);
	}

	/**
	 * @return the local id (as stored in serialized data) for the number
	 */
	public static String convert2LocalID(int localId) {
		return Integer.toString(localId);
	}

	/**
	 * @return the number of the local id, -1 if it is none
	 */
	public static int convertFromLocalId(String localId) {
		if (localId == null || localId.isEmpty()) {
			return -1;
		}
		try {
			int value = Integer.parseInt(localId);
			// Negative numbers and unparseable or overflowing text all give -1, so any result of 0
			// or more is a usable local id; "3" gives 3, while "-2" and "x" give -1.
			return value < 0 ? -1 : value;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static int digitsEnd(String xmlId) {
		// Scanning starts after the prefix, so callers must have checked that the id starts with
		// it; the result is the index of the first non-digit, e.g. 3 for "I42~X" and 1 for "I".
		int i = PREFIX.length();
		while (i < xmlId.length() && Character.isDigit(xmlId.charAt(i))) {
			i++;
		}
		return i;
	}
}
