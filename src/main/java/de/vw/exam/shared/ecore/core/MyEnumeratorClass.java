/*
 * Keeps an enum's class and its constants so that enum sets of that type can be created even from
 * empty or null input. EnumSet.copyOf cannot do this because it learns the type from the elements.
 */
package de.vw.exam.shared.ecore.core;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * The class object of an enumeration (for example a generated EMF enum) with the enum set
 * operations its users need. Unlike {@link EnumSet#copyOf(Collection)}, copying an empty
 * collection works, because the enum class is known.
 *
 * @param <E> the enumeration
 */
public final class MyEnumeratorClass<E extends Enum<E>> {

	private final Class<E> enumClass;

	private final List<E> values;

	/**
	 * @param enumClass the class of the enumeration
	 */
	public MyEnumeratorClass(Class<E> enumClass) {
		this.enumClass = enumClass;
		// getEnumConstants returns the constants in declaration order. The unmodifiable wrapper
		// lets getValues hand out the list without copies.
		this.values = Collections.unmodifiableList(Arrays.asList(enumClass.getEnumConstants()));
	}

	/**
	 * @return the class of the enumeration
	 */
	public Class<E> getEnumClass() {
		return enumClass;
	}

	/**
	 * @return all literals in declaration order (unmodifiable)
	 */
	public List<E> getValues() {
		return values;
	}

	/**
	 * @return a new, empty, modifiable enum set of this enumeration
	 */
	public EnumSet<E> noneOf() {
		return EnumSet.noneOf(enumClass);
	}

	/**
	 * @return a new modifiable enum set holding the given literals; null gives an empty set
	 */
	public EnumSet<E> copyOf(Collection<? extends E> literals) {
		// Starting from noneOf with the known class avoids copyOf's failure on an empty plain
		// collection.
		EnumSet<E> result = EnumSet.noneOf(enumClass);
		if (literals != null) {
			result.addAll(literals);
		}
		return result;
	}

	/**
	 * @return a new modifiable enum set holding the literals contained in both collections; a null
	 *         collection counts as empty
	 */
	public EnumSet<E> intersectionOf(Collection<? extends E> first, Collection<?> second) {
		// Every call works on a fresh set, so neither argument is changed.
		EnumSet<E> result = copyOf(first);
		if (second == null) {
			// A null second collection counts as empty, so the intersection is empty. With first
			// {A, B} and second {B, C}, the result is {B}.
			result.clear();
		} else {
			result.retainAll(second);
		}
		return result;
	}
}
