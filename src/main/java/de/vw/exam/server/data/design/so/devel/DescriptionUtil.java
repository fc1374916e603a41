/*
 * The getters turn a stored text into display form by checking each link against a NameFetcher and
 * turning dead links into plain text. The setters store a text only when it differs and report
 * whether they did. resolve splits the text into alternating plain and link parts, exists decides
 * for each link, and TextWithLinksUtil writes every part back.
 */
package de.vw.exam.server.data.design.so.devel;

import java.util.List;
import java.util.Objects;

import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

/**
 * Reads and writes the two rich texts of a documentation ({@link DocSO}): the English
 * description and the German "Beschreibung". Both are kept in the database form of
 * {@link TextWithLinksUtil}, where links to model elements are XML ids between '@' characters.
 * <p>
 * Reading keeps the links to elements that still have a name; a link to an element that no
 * longer exists or is not visible becomes plain text showing its id between '@' characters, so
 * that the text does not point at it any more.
 */
public final class DescriptionUtil {

	private DescriptionUtil() {
	}

	/**
	 * @param doc the documentation, may be {@code null}
	 * @param names gives the names of the linked elements
	 * @return the description, never {@code null}
	 */
	public static String getDescription(DocSO doc, NameFetcher names) {
		// A missing documentation reads as an empty text.
		return doc == null ? "" : resolve(doc.getDescription(), names); //$NON-NLS-1$
	}

	/**
	 * @param doc the documentation, may be {@code null}
	 * @param names gives the names of the linked elements
	 * @return the Beschreibung, never {@code null}
	 */
	public static String getBeschreibung(DocSO doc, NameFetcher names) {
		return doc == null ? "" : resolve(doc.getBeschreibung(), names); //$NON-NLS-1$
	}

	/**
	 * @param doc the documentation to change
	 * @param text the new description; {@code null} counts as empty
	 * @return whether the description changed
	 */
	public static boolean setDescription(DocSO doc, String text) {
		// doc must not be null here. Storing null as empty keeps null and empty from counting as
		// different texts, and the false result tells callers that nothing changed.
		String value = text == null ? "" : text; //$NON-NLS-1$
		if (Objects.equals(doc.getDescription(), value)) {
			return false;
		}
		doc.setDescription(value);
		return true;
	}

	/**
	 * @param doc the documentation to change
	 * @param text the new Beschreibung; {@code null} counts as empty
	 * @return whether the Beschreibung changed
	 */
	public static boolean setBeschreibung(DocSO doc, String text) {
		String value = text == null ? "" : text; //$NON-NLS-1$
		if (Objects.equals(doc.getBeschreibung(), value)) {
			return false;
		}
		doc.setBeschreibung(value);
		return true;
	}

	private static String resolve(String text, NameFetcher names) {
		// A text without any LINK_TAG is returned as it is, without splitting.
		if (text == null || text.indexOf(TextWithLinksUtil.LINK_TAG) < 0) {
			return text == null ? "" : text; //$NON-NLS-1$
		}
		// As the loop below relies on, even indices hold plain text and odd indices hold the id of
		// one link.
		List<String> parts = TextWithLinksUtil.splitPythonCodeAtTypedIds(text);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < parts.size(); i++) {
			String part = parts.get(i);
			if (i % 2 == 0) {
				TextWithLinksUtil.appendTxt(sb, part);
			} else if (exists(part, names)) {
				TextWithLinksUtil.appendRef(sb, part);
			} else {
				// appendTxt rather than appendRef keeps the id visible but no longer a link.
				TextWithLinksUtil.appendTxt(sb, TextWithLinksUtil.LINK_TAG + part + TextWithLinksUtil.LINK_TAG);
			}
		}
		return sb.toString();
	}

	private static boolean exists(String xmlId, NameFetcher names) {
		// Only element ids are checked against the fetcher; every other id counts as existing.
		if (!IdUtil.isPOId(xmlId)) {
			// links to parts of elements (such as arguments) are kept as they are
			return true;
		}
		// A null name means the element is gone or not visible, so the link is dropped.
		return names.getName(IdUtil.asPO(xmlId)) != null;
	}
}
