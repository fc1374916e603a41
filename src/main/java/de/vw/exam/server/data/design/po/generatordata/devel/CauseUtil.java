/*
 * Extracts the leading element id from a cause string and returns it in XML form.
 */
package de.vw.exam.server.data.design.po.generatordata.devel;

import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

/** Reads the cause of a model inconsistency ({@code XmModelInconsistencyPO#getCause()}). */
public final class CauseUtil {

	private CauseUtil() {
		// utility
	}

	/**
	 * @param cause "&lt;element id&gt;" or "&lt;element id&gt;:&lt;detail&gt;"
	 * @return the XML id of the causing element, empty when the cause names no element
	 */
	public static String convertCauseToXML(final String cause) {
		String trimmed = cause.trim();
		int end = 0;
		// Collects the leading digits after trimming. " 12:abc " becomes "12:abc", the scan stops
		// at index 2 and yields 12; for "abc" it stops at 0.
		while (end < trimmed.length() && Character.isDigit(trimmed.charAt(end))) {
			end++;
		}
		if (end == 0) {
			return "";
		}
		// A digit run too long for a long makes parseLong throw NumberFormatException.
		return IdUtil.asXML(Long.parseLong(trimmed.substring(0, end)));
	}
}
