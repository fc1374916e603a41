package de.vw.exam.shared.ecore.converter;

/**
 * Converts Java strings to a form that survives an XML document unchanged, and back.
 * <p>
 * XML 1.0 can carry neither most control characters nor a carriage return (parsers turn CR LF and
 * lone CR into LF). Such characters are written as {@code _xHHHH_}, the escape of ECMA-376
 * (ST_Xstring): H are the four hex digits of the UTF-16 code unit. An underscore that would
 * otherwise start such a sequence is itself written as {@code _x005F_}. Tab and line feed are
 * kept.
 */
public final class XmlJavaStringConverter {

	private XmlJavaStringConverter() {
		// static methods only
	}

	/**
	 * @param java any string; null stays null
	 * @return the string with the characters XML cannot carry escaped
	 */
	public static String convertJava2Xml(String java) {
		if (java == null) {
			return null;
		}
		StringBuilder sb = null;
		int length = java.length();
		for (int i = 0; i < length; i++) {
			char c = java.charAt(i);
			// an underscore is escaped even without the closing one: the character after the four
			// digits may itself be written as an escape, which brings an underscore there
			boolean escape = (c == '_' && isEscapeAt(java, i, false)) || !isXmlChar(java, i);
			if (escape) {
				if (sb == null) {
					sb = new StringBuilder(length + 16).append(java, 0, i);
				}
				sb.append("_x").append(String.format("%04X", Integer.valueOf(c))).append('_');
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb == null ? java : sb.toString();
	}

	/**
	 * @param xml a string written by {@link #convertJava2Xml(String)}; null stays null
	 * @return the original string
	 */
	public static String convertXml2Java(String xml) {
		if (xml == null || xml.indexOf("_x") < 0) {
			return xml;
		}
		StringBuilder sb = new StringBuilder(xml.length());
		int length = xml.length();
		int i = 0;
		while (i < length) {
			char c = xml.charAt(i);
			if (c == '_' && isEscapeAt(xml, i, true)) {
				sb.append((char) Integer.parseInt(xml.substring(i + 2, i + 6), 16));
				i += 7;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * True when an escape sequence {@code _xHHHH_} starts at index i; without closed, {@code _xHHHH}
	 * is enough.
	 */
	private static boolean isEscapeAt(String s, int i, boolean closed) {
		if (i + (closed ? 7 : 6) > s.length() || s.charAt(i + 1) != 'x' || (closed && s.charAt(i + 6) != '_')) {
			return false;
		}
		for (int k = i + 2; k < i + 6; k++) {
			if (Character.digit(s.charAt(k), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the char at index i may appear in XML 1.0 text as it is (carriage return excluded,
	 * because parsers normalise it). A surrogate counts only as part of a valid pair.
	 */
	private static boolean isXmlChar(String s, int i) {
		char c = s.charAt(i);
		if (c == '\t' || c == '\n') {
			return true;
		}
		if (c < 0x20 || c == 0xFFFE || c == 0xFFFF) {
			return false;
		}
		if (Character.isHighSurrogate(c)) {
			return i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1));
		}
		if (Character.isLowSurrogate(c)) {
			return i > 0 && Character.isHighSurrogate(s.charAt(i - 1));
		}
		return true;
	}
}
