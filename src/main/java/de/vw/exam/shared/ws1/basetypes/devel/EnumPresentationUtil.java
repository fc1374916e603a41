/*
 * Turns EMF enumerator literals into display texts and back. Texts registered with add live in one
 * static concurrent map shared by all callers. getEnglishText prefers them and otherwise builds
 * words from the literal's name, and getEnumLiteral matches a text against those same results
 * before it tries names and literal strings.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.common.util.Enumerator;

/**
 * The English texts of enum literals, as shown to users and stored where the model keeps texts
 * (e.g. the state of a test case). A literal has the text registered for it with
 * {@link #add(Enumerator, String)}; otherwise its name in words: "NOT_YET_SPECIFIED" gives
 * "Not Yet Specified", "deInitialization" gives "De Initialization".
 */
public final class EnumPresentationUtil {

	/**
	 * ConcurrentHashMap lets threads register and read at the same time but rejects null keys and
	 * values, hence the guard in add.
	 */
	private static final Map<Enumerator, String> TEXTS = new ConcurrentHashMap<>();

	private EnumPresentationUtil() {
	}

	/**
	 * Registers the English text of a literal, replacing an earlier one.
	 */
	public static void add(Enumerator literal, String text) {
		if (literal != null && text != null) {
			TEXTS.put(literal, text);
		}
	}

	/**
	 * @return the English text of the literal; "" for null
	 */
	public static String getEnglishText(Enumerator literal) {
		if (literal == null) {
			return ""; //$NON-NLS-1$
		}
		String text = TEXTS.get(literal);
		return text != null ? text : toWords(literal.getName());
	}

	/**
	 * @param enumClass the enum
	 * @param text an English text, name or literal of one of its literals (case is ignored)
	 * @return the literal, null if none matches (also for null or empty text)
	 */
	public static <E extends Enumerator> E getEnumLiteral(Class<E> enumClass, String text) {
		if (text == null || text.trim().isEmpty() || enumClass.getEnumConstants() == null) {
			return null;
		}
		String wanted = text.trim();
		// Display texts are matched first, so a registered text wins over another literal whose
		// name equals it; names and literal strings are only a second pass.
		for (E literal : enumClass.getEnumConstants()) {
			if (wanted.equalsIgnoreCase(getEnglishText(literal))) {
				return literal;
			}
		}
		for (E literal : enumClass.getEnumConstants()) {
			if (wanted.equalsIgnoreCase(literal.getName()) || wanted.equalsIgnoreCase(literal.getLiteral())) {
				return literal;
			}
		}
		return null;
	}

	private static String toWords(String name) {
		StringBuilder sb = new StringBuilder(name.length() + 8);
		boolean newWord = true;
		char previous = ' ';
		for (char c : name.toCharArray()) {
			if (c == '_' || c == ' ') {
				newWord = true;
				continue;
			}
			// A capital after a lowercase letter starts a word, so "deInitialization" splits at
			// the 'I' while runs of capitals stay together; separators set newWord without
			// updating previous.
			if (Character.isUpperCase(c) && Character.isLowerCase(previous)) {
				newWord = true;
			}
			if (newWord) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(Character.toUpperCase(c));
				newWord = false;
			} else {
				sb.append(Character.toLowerCase(c));
			}
			previous = c;
		}
		return sb.toString();
	}
}
