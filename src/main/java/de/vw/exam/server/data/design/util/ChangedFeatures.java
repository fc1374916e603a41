/*
 * Turns the set bits of a changed-features bit set into feature names. It uses a table for each
 * class, built by reflection over the public static int F_ constants of the detail class and its
 * superclasses below XmElementDetailPO. The tables are cached in a concurrent map keyed by detail
 * class, so each table is built once.
 */
package de.vw.exam.server.data.design.util;

import de.vw.exam.server.data.design.po.MapElementKindToPODao;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.BitSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names of the changed features of details, as recorded by
 * {@link de.vw.exam.server.data.design.po.structure.IElementVersionPO#getChangedFeatures()}: the
 * feature ids are the constants {@code F_<NAME>} of the detail classes.
 */
public final class ChangedFeatures {

	private static final Map<Class<?>, Map<Integer, String>> FEATURES = new ConcurrentHashMap<>();

	private ChangedFeatures() {
		// utility
	}

	/**
	 * @param kind the kind of the element whose detail changed
	 * @param featureIds ids of the changed features of the detail
	 * @return the names of the changed features of the detail of that kind ("implementationSerialized"),
	 *         separated by commas, in the order of their ids; the detail's lock counter and
	 *         unknown ids are left out, "" for kinds without detail
	 */
	public static String getRelevantDetailFeatures(final ElementKind kind, final BitSet featureIds) {
		if (!MapElementKindToPODao.hasDetail(kind)) {
			return "";
		}
		Map<Integer, String> names = FEATURES.computeIfAbsent(MapElementKindToPODao.getPOClass(kind),
				ChangedFeatures::featuresOf);
		StringBuilder sb = new StringBuilder();
		// Bits are visited in rising order and ids without a table entry are skipped. For example,
		// bits 1 and 3 with only 3 named give just that one name, with no extra comma.
		for (int id = featureIds.nextSetBit(0); id >= 0; id = featureIds.nextSetBit(id + 1)) {
			String name = names.get(id);
			if (name != null) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(name);
			}
		}
		return sb.toString();
	}

	/** @return the features declared by the detail class and its detail super classes */
	private static Map<Integer, String> featuresOf(final Class<?> detailClass) {
		Map<Integer, String> result = new TreeMap<>();
		// The walk stops before XmElementDetailPO, so constants declared there or above are not
		// included; the TreeMap keeps the ids sorted.
		for (Class<?> c = detailClass; c != null && c != XmElementDetailPO.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (field.getName().startsWith("F_") && field.getType() == int.class && Modifier.isStatic(mod)
						&& Modifier.isPublic(mod)) {
					try {
						// The fields are static, so getInt takes null. If a subclass and a
						// superclass declare the same value, the superclass's name wins, because
						// the superclass is read later and overwrites it.
						result.put(field.getInt(null), featureName(field.getName()));
					} catch (IllegalAccessException e) {
						throw new IllegalStateException("Cannot read feature " + field, e);
					}
				}
			}
		}
		return result;
	}

	/** F_IMPLEMENTATION_SERIALIZED -&gt; implementationSerialized */
	private static String featureName(final String constant) {
		StringBuilder sb = new StringBuilder();
		boolean upper = false;
		// Drops the F_ prefix, lowercases every letter except one that follows an underscore, and
		// leaves out the underscores.
		for (char ch : constant.substring(2).toCharArray()) {
			if (ch == '_') {
				upper = true;
			} else {
				sb.append(upper ? ch : Character.toLowerCase(ch));
				upper = false;
			}
		}
		return sb.toString();
	}
}
