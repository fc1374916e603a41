/*
 * Defines the zip and XML layout of model export files and converts PO field values to and from
 * their text form. `fields` picks which persistent attributes of a PO class take part, and
 * `toText` writes each one. `fromText` rebuilds the value from the field's declared type, so both
 * sides must agree on the encoding of every type `transferable` admits. Byte arrays go as Base64,
 * dates as epoch milliseconds and enums by constant name. Everything else uses `toString`, which
 * `fromText` parses back with the matching `valueOf` or constructor.
 */
package de.vw.exam.server.bo.modelling.modelexporter;

import de.vw.exam.server.bo.modelling.modelapi.refactoring.move.ElementCopier;
import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The format of model export files: a zip holding {@link #MODEL_ENTRY}, an XML document
 * <pre>
 * &lt;examModel formatVersion="1" configPrefix=".."&gt;
 *   &lt;element id=".." uuid=".." kind=".." domainId=".." parentId=".." detail="PO class name"&gt;
 *     &lt;version&gt;&lt;f n="field"&gt;value&lt;/f&gt;...&lt;/version&gt;
 *     &lt;detail&gt;&lt;f n="field"&gt;value&lt;/f&gt;...&lt;/detail&gt;
 *     &lt;relation kind=".." toId=".."/&gt;...
 *   &lt;/element&gt;...
 *   &lt;picker id=".." uuid=".." domainId=".."&gt;&lt;f n="field"&gt;value&lt;/f&gt;...&lt;/picker&gt;...
 *   &lt;ref id=".." uuid=".."/&gt;...
 * &lt;/examModel&gt;
 * </pre>
 * (parents before their children; ids are those of the exporting model, refs give the UUIDs of
 * elements referred to; an export of version pickers names the pickers, at most one per model
 * domain, and the prefix of the model configuration their import creates), and the contents of
 * shared blobs as {@link #BLOB_PREFIX}&lt;sha1&gt;. Field values are the persistent attributes of
 * the POs as text.
 */
public final class ModelTransferFormat {

	/** Name of the model document in the zip. */
	public static final String MODEL_ENTRY = "model.xml"; //$NON-NLS-1$

	/** Prefix of blob contents in the zip. */
	public static final String BLOB_PREFIX = "blobs/"; //$NON-NLS-1$

	/** Value prefix of a field referring to a shared blob. */
	public static final String BLOB_REF = "blob:"; //$NON-NLS-1$

	/** Version of the format. */
	public static final String FORMAT_VERSION = "1"; //$NON-NLS-1$

	/**
	 * Package-private tag and attribute names of the XML document laid out in the class comment.
	 */
	static final String ROOT = "examModel"; //$NON-NLS-1$
	static final String ELEMENT = "element"; //$NON-NLS-1$
	static final String VERSION = "version"; //$NON-NLS-1$
	static final String DETAIL = "detail"; //$NON-NLS-1$
	static final String FIELD = "f"; //$NON-NLS-1$
	static final String RELATION = "relation"; //$NON-NLS-1$
	static final String REF = "ref"; //$NON-NLS-1$
	static final String PICKER = "picker"; //$NON-NLS-1$

	private ModelTransferFormat() {
	}

	/**
	 * @return the transferred fields of a PO class by name: the persistent attributes a copy of the
	 *         PO takes ({@link ElementCopier#fields(Class)}) that have a text form
	 */
	public static Map<String, Field> fields(Class<?> type) {
		// Copies into a new `LinkedHashMap` so that `removeIf` leaves the map of `ElementCopier`
		// untouched and the field order of the copy is kept.
		Map<String, Field> result = new LinkedHashMap<>(ElementCopier.fields(type));
		result.values().removeIf(f -> !transferable(f.getType()));
		return result;
	}

	private static boolean transferable(Class<?> t) {
		// Primitives, strings, numbers (`BigDecimal` and `BigInteger` included via `Number`),
		// booleans, characters, enums, byte arrays, dates and shared blob references pass. Fields
		// of any other type are dropped from the transfer.
		return t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class
				|| t == Character.class || t.isEnum() || t == byte[].class || Date.class.isAssignableFrom(t)
				|| t == XmSharedReadonlyBlobPO.class;
	}

	/**
	 * @return the text form of a field value, <code>null</code> for <code>null</code>
	 */
	public static String toText(Object value) {
		if (value == null) {
			return null;
		}
		// Raw bytes cannot stand as XML text, so they go as Base64, which `fromText` decodes for
		// `byte[]` fields.
		if (value instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		// Dates go as epoch milliseconds. For example, a date 1000 ms after the epoch becomes
		// "1000", and `fromText` makes `new Date(1000)` of it.
		if (value instanceof Date) {
			return Long.toString(((Date) value).getTime());
		}
		// Uses `name()` rather than `toString()` so that an enum overriding `toString` still
		// round-trips through `Enum.valueOf`.
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		// Numbers, booleans, characters and strings use `toString`, whose output the `valueOf`
		// methods and the `BigDecimal` and `BigInteger` constructors in `fromText` accept.
		return value.toString();
	}

	/**
	 * @return the value of a field from its text form
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object fromText(Class<?> t, String text) {
		// A missing value gives a primitive field its zero-like default, so setting it by
		// reflection does not fail on `null`. Wrapper and object fields get `null`.
		if (text == null) {
			return t.isPrimitive() ? defaultValue(t) : null;
		}
		if (t == String.class) {
			return text;
		} else if (t == long.class || t == Long.class) {
			return Long.valueOf(text);
		} else if (t == int.class || t == Integer.class) {
			return Integer.valueOf(text);
		} else if (t == short.class || t == Short.class) {
			return Short.valueOf(text);
		} else if (t == byte.class || t == Byte.class) {
			return Byte.valueOf(text);
		} else if (t == boolean.class || t == Boolean.class) {
			return Boolean.valueOf(text);
		} else if (t == double.class || t == Double.class) {
			return Double.valueOf(text);
		} else if (t == float.class || t == Float.class) {
			return Float.valueOf(text);
		} else if (t == char.class || t == Character.class) {
			// Only the first character is read, and an empty text gives a space, the same value
			// `defaultValue` uses for `char`.
			return Character.valueOf(text.isEmpty() ? ' ' : text.charAt(0));
		} else if (t == byte[].class) {
			return Base64.getDecoder().decode(text);
		} else if (Date.class.isAssignableFrom(t)) {
			return new Date(Long.parseLong(text));
		} else if (t == BigDecimal.class) {
			return new BigDecimal(text);
		} else if (t == BigInteger.class) {
			return new BigInteger(text);
		} else if (t.isEnum()) {
			// Looks the constant up by name, so a name the enum no longer has throws
			// `IllegalArgumentException`.
			return Enum.valueOf((Class<Enum>) t, text);
		}
		// Any type without a branch above, even one `transferable` admits, ends here with an
		// exception.
		throw new IllegalArgumentException("Cannot read a " + t.getName()); //$NON-NLS-1$
	}

	/**
	 * Called only for primitive types. `float` is the fallback, so every primitive not tested
	 * before it yields `0.0f`.
	 */
	private static Object defaultValue(Class<?> t) {
		if (t == boolean.class) {
			return Boolean.FALSE;
		} else if (t == char.class) {
			return Character.valueOf(' ');
		} else if (t == long.class) {
			return Long.valueOf(0);
		} else if (t == int.class) {
			return Integer.valueOf(0);
		} else if (t == short.class) {
			return Short.valueOf((short) 0);
		} else if (t == byte.class) {
			return Byte.valueOf((byte) 0);
		} else if (t == double.class) {
			return Double.valueOf(0);
		}
		return Float.valueOf(0);
	}
}
