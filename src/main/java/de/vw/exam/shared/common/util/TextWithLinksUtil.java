/*
 * Encodes texts mixed with element links into one string in which links sit between @ characters
 * and literal @ are doubled, and decodes that string again. appendTxt and appendRef build this
 * form piece by piece, mergeSplittedPythonCode drives them over an alternating text/id list, and
 * splitPythonCodeAtTypedIds is its inverse. getReferences and fetchReferences collect the link ids
 * from the split list. The sync id helpers are a separate, newline-joined encoding.
 */
package de.vw.exam.shared.common.util;

import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The database form of texts with links to model elements (names, expressions, python bodies,
 * rich texts): a link is the element's XML id between two {@value #LINK_TAG} characters, and a
 * {@value #LINK_TAG} of the text itself is doubled. For example the text "a@b", a link to element
 * "X" and the text ".c()" give "a@@b@X@.c()".
 * <p>
 * Reading follows the same rules: in text, "@@" is one '@' and a single '@' opens a link; inside a
 * link the next '@' closes it. A link that is never closed is read as text without its '@'.
 */
public final class TextWithLinksUtil {

	/**
	 * Marks the start and the end of a link.
	 */
	public static final char LINK_TAG = '@';

	private static final String SYNC_ID_SEPARATOR = "\n";

	private TextWithLinksUtil() {
		// static methods only
	}

	/**
	 * Appends a link to the element with the given XML id.
	 */
	public static void appendRef(StringBuilder sb, String id) {
		// The id is written as is. Since reading ends a link at the next @, only an id without @
		// reads back whole, and an empty id gives @@, which reads as one literal @.
		sb.append(LINK_TAG).append(id).append(LINK_TAG);
	}

	/**
	 * Appends plain text, doubling each {@value #LINK_TAG}. Null appends nothing.
	 */
	public static void appendTxt(StringBuilder sb, String text) {
		if (text == null) {
			return;
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == LINK_TAG) {
				sb.append(LINK_TAG);
			}
			sb.append(c);
		}
	}

	/**
	 * Splits a text in database form into its parts: the plain texts (decoded) at even indices and
	 * the XML ids of the links at odd indices. The list starts and ends with a text, which may be
	 * empty, so its size is always odd; "x@A@.@B@()" gives ["x", "A", ".", "B", "()"].
	 *
	 * @param code the text in database form; null counts as empty
	 * @return a new modifiable list; {@link #mergeSplittedPythonCode(List)} builds the text again
	 */
	public static List<String> splitPythonCodeAtTypedIds(String code) {
		List<String> parts = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		String s = code == null ? "" : code;
		int length = s.length();
		int i = 0;
		while (i < length) {
			char c = s.charAt(i);
			if (c != LINK_TAG) {
				text.append(c);
				i++;
			} else if (i + 1 < length && s.charAt(i + 1) == LINK_TAG) {
				text.append(LINK_TAG);
				i += 2;
			} else {
				int end = s.indexOf(LINK_TAG, i + 1);
				// Without a closing @, the opening one is dropped and the rest is appended as
				// text, so ab@cd gives just [abcd].
				if (end < 0) {
					// never closed: the rest is text
					text.append(s, i + 1, length);
					break;
				}
				parts.add(text.toString());
				text.setLength(0);
				parts.add(s.substring(i + 1, end));
				i = end + 1;
			}
		}
		// The last text is always added, even when empty, so x@A@ gives [x, A, ] and the size
		// stays odd.
		parts.add(text.toString());
		return parts;
	}

	/**
	 * Builds the database form from parts as {@link #splitPythonCodeAtTypedIds(String)} returns
	 * them: texts at even indices, XML ids at odd indices.
	 */
	public static String mergeSplittedPythonCode(List<String> parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.size(); i++) {
			if (i % 2 == 0) {
				appendTxt(sb, parts.get(i));
			} else {
				appendRef(sb, parts.get(i));
			}
		}
		return sb.toString();
	}

	/**
	 * @param text a text in database form; null counts as empty
	 * @return the XML ids of the linked elements, each once, in the order of their first link
	 */
	public static List<String> getReferences(String text) {
		List<String> parts = splitPythonCodeAtTypedIds(text);
		Set<String> ids = new LinkedHashSet<>();
		// Ids sit at odd indices; the LinkedHashSet keeps each first occurrence in order and drops
		// repeats.
		for (int i = 1; i < parts.size(); i += 2) {
			ids.add(parts.get(i));
		}
		return new ArrayList<>(ids);
	}

	/**
	 * @param text a text in database form; null counts as empty
	 * @return the ids of the linked elements as persistent (database) ids
	 */
	public static Set<Long> fetchReferences(String text) {
		Set<Long> result = new LinkedHashSet<>();
		for (String id : getReferences(text)) {
			// The results go into a set, so ids that convert to the same value appear once.
			result.add(IdUtil.asPO(id));
		}
		return result;
	}

	/**
	 * Serializes sync ids (ids of requirements in external tools), one per line.
	 *
	 * @param syncIds the ids, which contain no line break
	 * @return the serialized form; an empty collection gives the empty string
	 */
	public static String serializeSyncIds(Collection<String> syncIds) {
		return String.join(SYNC_ID_SEPARATOR, syncIds);
	}

	/**
	 * Reads sync ids written by {@link #serializeSyncIds(Collection)}.
	 *
	 * @param serialized the serialized form; null or empty gives an empty set
	 * @return a new modifiable set of the ids in their serialized order, without empty lines
	 */
	public static Set<String> deserializeSyncIds(String serialized) {
		Set<String> result = new LinkedHashSet<>();
		if (serialized == null || serialized.isEmpty()) {
			return result;
		}
		// Both \n and \r\n line ends are accepted. Blank lines are skipped and a repeated id is
		// kept once, so a\r\n\nb\n gives [a, b].
		for (String line : serialized.split("\r?\n")) {
			if (!line.isEmpty()) {
				result.add(line);
			}
		}
		return result;
	}
}
