/*
 * Writes enum sets as separator-joined literals and reads them back. Writing orders the values
 * through EnumSet, and toLiteral picks the EMF literal or the Java name. Reading strips brackets
 * and matches each entry with find, which uses the constants of MyEnumeratorClass and the same
 * toLiteral.
 */
package de.vw.exam.shared.ecore.converter;

import de.vw.exam.shared.ecore.core.MyEnumeratorClass;

import java.util.Collection;
import java.util.EnumSet;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Converts sets of enumeration literals to and from their string form: the literals joined by
 * {@value #SEPARATOR}, in the enumeration's declaration order when the input is an enum set. An
 * EMF literal ({@link Enumerator#getLiteral()}) is written as its literal, any other constant as
 * its name.
 */
public final class EnumSetConverter {

	/**
	 * Separates the literals in the string form.
	 */
	public static final String SEPARATOR = ",";

	private EnumSetConverter() {
		// static methods only
	}

	/**
	 * @param values the literals to write; null gives an empty string
	 * @return the literals joined by {@value #SEPARATOR}, each one once
	 */
	public static <E extends Enum<E>> String convertEnumSetValuesToString(Collection<E> values) {
		// Checked first because EnumSet.copyOf throws on an empty collection that is not itself an
		// enum set.
		if (values == null || values.isEmpty()) {
			return "";
		}
		// Copying into an EnumSet sorts by declaration order and drops duplicates. If A is
		// declared before B, the list [B, A, B] is written as "A,B".
		EnumSet<E> ordered = EnumSet.copyOf(values);
		StringBuilder sb = new StringBuilder();
		for (E value : ordered) {
			if (sb.length() > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(toLiteral(value));
		}
		return sb.toString();
	}

	/**
	 * Parses the string form written by {@link #convertEnumSetValuesToString(Collection)}. Each
	 * entry is matched against the literal, the Java name and the EMF name of the constants, in
	 * this order; white space around entries and enclosing brackets are ignored. Entries that
	 * match no constant (for example of a literal removed meanwhile) are skipped.
	 *
	 * @param value the string form
	 * @param enumeratorClass the enumeration to parse into
	 * @param defaultValue returned as a copy when value is null or blank; null means an empty set
	 * @return a new modifiable enum set
	 */
	public static <E extends Enum<E>> EnumSet<E> convertStringToEnumSetValues(String value,
			MyEnumeratorClass<E> enumeratorClass, EnumSet<E> defaultValue) {
		String text = value == null ? "" : value.trim();
		// Accepts the form produced by Collection.toString: "[A, B]" becomes "A, B".
		if (text.startsWith("[") && text.endsWith("]")) {
			text = text.substring(1, text.length() - 1).trim();
		}
		if (text.isEmpty()) {
			// The default is copied, so a caller changing the result never changes the default.
			return defaultValue == null ? enumeratorClass.noneOf() : enumeratorClass.copyOf(defaultValue);
		}
		EnumSet<E> result = enumeratorClass.noneOf();
		// Empty pieces, for example from "A,,B", are trimmed to "" and skipped by find.
		for (String entry : text.split(SEPARATOR)) {
			E literal = find(entry.trim(), enumeratorClass);
			if (literal != null) {
				result.add(literal);
			}
		}
		return result;
	}

	private static String toLiteral(Enum<?> value) {
		// EMF enums implement Enumerator, and their literal can differ from the Java constant
		// name.
		if (value instanceof Enumerator) {
			return ((Enumerator) value).getLiteral();
		}
		return value.name();
	}

	private static <E extends Enum<E>> E find(String entry, MyEnumeratorClass<E> enumeratorClass) {
		if (entry.isEmpty()) {
			return null;
		}
		// Literals are checked for all constants before any name. An entry that is one constant's
		// literal and another constant's name therefore resolves to the first.
		for (E literal : enumeratorClass.getValues()) {
			if (entry.equals(toLiteral(literal))) {
				return literal;
			}
		}
		for (E literal : enumeratorClass.getValues()) {
			// Second pass: the Java name, then the EMF name. This also accepts strings written
			// from names rather than literals.
			if (entry.equals(literal.name())
					|| (literal instanceof Enumerator && entry.equals(((Enumerator) literal).getName()))) {
				return literal;
			}
		}
		return null;
	}
}
