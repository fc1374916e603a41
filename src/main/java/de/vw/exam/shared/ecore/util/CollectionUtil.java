/*
 * Static helpers shared across the model code. Capacity-hinted factories all pass through
 * capacity. The get-or-create accessors store a new inner collection in the outer map on first
 * access. The set operations copy their first argument through copy, so inputs stay unchanged and
 * enum sets stay enum sets.
 */
package de.vw.exam.shared.ecore.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;

import org.eclipse.emf.common.util.EList;

/**
 * Factory and helper methods for collections: creation with a capacity hint, "get or create"
 * access to multi-valued maps, and set algebra that leaves its arguments unchanged.
 */
public final class CollectionUtil {

	private CollectionUtil() {
		// static methods only
	}

	/**
	 * A capacity hint below zero means the collection's default capacity.
	 */
	private static int capacity(int initialCapacity) {
		// 0 is kept as an explicit empty capacity. -1 becomes 16.
		return initialCapacity < 0 ? 16 : initialCapacity;
	}

	/**
	 * Returns a new, empty, modifiable list.
	 *
	 * @param initialCapacity expected number of elements; 0 is allowed
	 */
	public static <T> List<T> newList(int initialCapacity) {
		return new ArrayList<>(capacity(initialCapacity));
	}

	/**
	 * Returns a new modifiable list holding the given elements in their iteration order.
	 */
	public static <T> List<T> newList(Collection<? extends T> elements) {
		// ArrayList's copy constructor throws NullPointerException for a null collection.
		return new ArrayList<>(elements);
	}

	/**
	 * Returns a new, empty, modifiable hash set.
	 *
	 * @param initialCapacity expected number of elements; 0 is allowed
	 */
	public static <T> Set<T> newSet(int initialCapacity) {
		return new HashSet<>(capacity(initialCapacity));
	}

	/**
	 * Returns a new modifiable hash set holding the given elements.
	 */
	public static <T> Set<T> newSet(Collection<? extends T> elements) {
		return new HashSet<>(elements);
	}

	/**
	 * Returns a new modifiable hash set holding the given values.
	 */
	@SafeVarargs
	public static <T> Set<T> newSet(T... values) {
		// Duplicate arguments collapse: newSet(a, a, b) has two elements.
		return new HashSet<>(Arrays.asList(values));
	}

	/**
	 * Returns a new, empty, modifiable hash map.
	 *
	 * @param initialCapacity expected number of entries; 0 is allowed
	 */
	public static <K, V> Map<K, V> newMap(int initialCapacity) {
		return new HashMap<>(capacity(initialCapacity));
	}

	/**
	 * Returns a new modifiable hash map holding the entries of the given map.
	 */
	public static <K, V> Map<K, V> newMap(Map<? extends K, ? extends V> entries) {
		return new HashMap<>(entries);
	}

	/**
	 * Returns a new, empty {@link EnumMap} for the keys of the given enum class.
	 */
	public static <K extends Enum<K>, V> Map<K, V> newMap(Class<K> keyClass) {
		// EnumMap iterates in the declaration order of the keys and rejects null keys.
		return new EnumMap<>(keyClass);
	}

	/**
	 * Returns the list stored under key, first storing a new empty list if there is none.
	 *
	 * @param initialCapacity capacity hint for a newly created list; below zero means default
	 */
	public static <K, V> List<V> getList(Map<K, List<V>> map, K key, int initialCapacity) {
		// A key mapped to null is treated like a missing key: a new list replaces the null.
		List<V> list = map.get(key);
		if (list == null) {
			list = newList(initialCapacity);
			// The new list is stored before it is returned, so the caller's additions land in the
			// map.
			map.put(key, list);
		}
		return list;
	}

	/**
	 * Returns the set stored under key, first storing a new empty set if there is none.
	 *
	 * @param initialCapacity capacity hint for a newly created set; below zero means default
	 */
	public static <K, V> Set<V> getSet(Map<K, Set<V>> map, K key, int initialCapacity) {
		Set<V> set = map.get(key);
		if (set == null) {
			set = newSet(initialCapacity);
			// Same get-or-create pattern as getList, with a hash set as the inner collection.
			map.put(key, set);
		}
		return set;
	}

	/**
	 * Returns the map stored under key, first storing a new empty map if there is none.
	 *
	 * @param initialCapacity capacity hint for a newly created map; below zero means default
	 */
	public static <K, K2, V> Map<K2, V> getMap(Map<K, Map<K2, V>> map, K key, int initialCapacity) {
		Map<K2, V> inner = map.get(key);
		if (inner == null) {
			inner = newMap(initialCapacity);
			// Same get-or-create pattern as getList, with a hash map as the inner collection.
			map.put(key, inner);
		}
		return inner;
	}

	/**
	 * Returns the list itself, or a new empty modifiable list for null.
	 */
	public static <T> List<T> nonNull(List<T> list) {
		// The new list is returned but not stored anywhere, so additions to it do not reach
		// whatever held the null.
		return list != null ? list : new ArrayList<>(0);
	}

	/**
	 * Moves value, which must be an element of list, to the given index, shifting the elements in
	 * between. Nothing happens when it is already there. An {@link EList} is changed by its own
	 * move, so a containment list keeps the value contained.
	 */
	public static <T> void moveIfNeeded(List<T> list, T value, int index) {
		// indexOf compares with equals and finds the first occurrence only.
		int current = list.indexOf(value);
		if (current < 0) {
			throw new IllegalArgumentException("The value is not in the list: " + value);
		}
		if (current == index) {
			return;
		}
		// EList.move takes the new position first and the old position second.
		if (list instanceof EList) {
			((EList<T>) list).move(index, current);
		} else {
			// The index applies to the list after removal. Moving a in [a, b, c, d] to 2 removes
			// it, giving [b, c, d], then inserts it, giving [b, c, a, d]. An index equal to the
			// original size throws.
			list.add(index, list.remove(current));
		}
	}

	/**
	 * Returns a new enum set holding the elements of set and the further values.
	 */
	@SafeVarargs
	public static <E extends Enum<E>> EnumSet<E> union(Set<E> set, E... values) {
		EnumSet<E> result;
		if (set instanceof EnumSet) {
			// Cloning leaves the caller's set unchanged.
			result = ((EnumSet<E>) set).clone();
		} else if (!set.isEmpty()) {
			result = EnumSet.copyOf(set);
		} else if (values.length > 0) {
			// An empty plain set gives no element type, so the first extra value supplies the enum
			// class.
			result = EnumSet.noneOf(values[0].getDeclaringClass());
		} else {
			throw new IllegalArgumentException("The enum class of an empty union is unknown");
		}
		Collections.addAll(result, values);
		return result;
	}

	/**
	 * Returns a new set holding the elements of first that are also in second. The result is an
	 * enum set when first is one, otherwise an insertion-ordered set.
	 */
	public static <T> Set<T> intersect(Collection<T> first, Collection<?> second) {
		// retainAll on the copy keeps first's iteration order.
		Set<T> result = copy(first);
		result.retainAll(second);
		return result;
	}

	/**
	 * Returns a new set holding the elements of first that are not in second. The result is an
	 * enum set when first is one, otherwise an insertion-ordered set.
	 */
	public static <T> Set<T> subtraction(Collection<T> first, Collection<?> second) {
		Set<T> result = copy(first);
		result.removeAll(second);
		return result;
	}

	/**
	 * Returns a new list holding the elements of first, in their order, that are not in second.
	 */
	public static <T> List<T> subtractionOrdered(List<T> first, Collection<?> second) {
		// Keeps duplicates and order of first. Each contains costs whatever second's lookup costs,
		// for example a linear scan for a list.
		List<T> result = new ArrayList<>(first.size());
		for (T element : first) {
			if (!second.contains(element)) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * Returns true when at least one element of candidates is in collection.
	 */
	public static boolean containsAny(Collection<?> collection, Collection<?> candidates) {
		// Stops at the first hit. Empty candidates give false.
		Iterator<?> it = candidates.iterator();
		while (it.hasNext()) {
			if (collection.contains(it.next())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts every entry of source into target and returns target. A key present in both gets
	 * merger.apply(targetValue, sourceValue); with a null merger the source value replaces the
	 * target value.
	 */
	public static <K, V> Map<K, V> mergeMaps(Map<K, V> target, Map<? extends K, ? extends V> source,
			BinaryOperator<V> merger) {
		for (Map.Entry<? extends K, ? extends V> entry : source.entrySet()) {
			K key = entry.getKey();
			V value = entry.getValue();
			// containsKey rather than a null check, so a key mapped to null in target still goes
			// through merger, with null as its first argument.
			if (merger != null && target.containsKey(key)) {
				// Example: target {k=1}, source {k=2}, merger Integer::sum gives {k=3}.
				target.put(key, merger.apply(target.get(key), value));
			} else {
				target.put(key, value);
			}
		}
		return target;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> Set<T> copy(Collection<T> elements) {
		if (elements instanceof EnumSet) {
			// A raw clone keeps the enum set type and its declaration order.
			return ((EnumSet) elements).clone();
		}
		// LinkedHashSet keeps first's order and drops duplicates.
		return new LinkedHashSet<>(elements);
	}
}
