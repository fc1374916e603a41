/*
 * Maps SOME/IP data type texts to the one-letter type keys of the test model, and brings primitive
 * type names from descriptions into that text form. Both methods are pure and accept null.
 */
package de.vw.exam.shared.common.someip;

import java.util.Locale;

/**
 * Data types of SOME/IP payloads. A data type is written as text: a primitive ("bool", "uint8" to
 * "uint64", "int8" to "int64", "float32", "float64", "string"), "enum NAME", "struct NAME",
 * "vector<ELEMENT>", "array<ELEMENT>", "map<KEY,VALUE>" or "variant NAME". Arguments get one of the
 * type keys of the test model: "i" integer, "f" float, "s" string, "l" list, "d" dictionary, "t"
 * tuple, "a" any.
 */
public final class DataTypeHelper {

	private DataTypeHelper() {
		// static methods only
	}

	/**
	 * @param datatype
	 *            a data type as text
	 * @return its type key: integers, booleans and enumerations "i", floats "f", strings "s",
	 *         vectors and arrays "l", structures and maps "d", anything else "a"
	 */
	public static String convertToEXAMType(String datatype) {
		if (datatype == null) {
			return "a";
		}
		// Surrounding blanks are ignored, so " uint8 " still gives "i".
		String type = datatype.trim();
		// The regex must match the whole text, so "uint128" or "int7" fall through to "a". The
		// blank after "enum" is required.
		if (type.equals("bool") || type.startsWith("enum ") || type.matches("u?int(8|16|32|64)")) {
			return "i";
		}
		// Any text starting with "float" counts, not only float32 and float64.
		if (type.startsWith("float")) {
			return "f";
		}
		if (type.equals("string")) {
			return "s";
		}
		if (type.startsWith("vector<") || type.startsWith("array<")) {
			return "l";
		}
		if (type.startsWith("struct ") || type.startsWith("map<")) {
			return "d";
		}
		// Variants and any other texts end here.
		return "a";
	}

	/**
	 * Names a primitive type of an AUTOSAR or C++ description the way data types are written:
	 * "uint16_t" and "UInt16" give "uint16", "boolean" gives "bool", "double" gives "float64",
	 * "std::string" gives "string".
	 *
	 * @param typeName
	 *            the short name of the primitive type
	 * @return the primitive as data type text, or null if the name is no known primitive
	 */
	public static String normalizePrimitive(String typeName) {
		if (typeName == null) {
			return null;
		}
		// Locale.ROOT keeps the lowercasing independent of the platform locale; "std::" is removed
		// wherever it occurs.
		String name = typeName.trim().toLowerCase(Locale.ROOT).replace("std::", "");
		// "std::uint8_t" becomes "uint8" after this step; a name that is only "_t" becomes empty
		// and ends with null.
		if (name.endsWith("_t")) {
			name = name.substring(0, name.length() - 2);
		}
		if (name.equals("bool") || name.equals("boolean")) {
			return "bool";
		}
		if (name.matches("u?int(8|16|32|64)")) {
			return name;
		}
		if (name.equals("float") || name.equals("float32")) {
			return "float32";
		}
		if (name.equals("double") || name.equals("float64")) {
			return "float64";
		}
		if (name.equals("string") || name.equals("utf8string")) {
			return "string";
		}
		return null;
	}
}
