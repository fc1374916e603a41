/*
 * Holds the ids of a SOME/IP service together with live, insertion-ordered maps of its methods,
 * events and data types, which callers fill through the getters, and turns the whole into a Python
 * dictionary literal. getConfigDictionary copies each method and event into a small ordered map
 * keyed by its id, puts the data types in unchanged, and hands the nested structure to
 * appendLiteral. appendLiteral recurses by value type, passing lists and arrays to appendSequence
 * and every other non-number value to appendString, so any object ends up as Python source text.
 */
package de.vw.exam.shared.common.someip.serialization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The serialization configuration of a SOME/IP service: its ids, its methods and events with their
 * payload elements, and the data types these use. The generated Python code loads it as a
 * dictionary literal ({@link #getConfigDictionary()}).
 */
public class ServiceSerial {

	private final String name;

	private final String fullname;

	private final int serviceId;

	private final int majorVersion;

	private final int minorVersion;

	/**
	 * LinkedHashMap keeps the insertion order, and that order is also the order of the rendered
	 * dictionaries.
	 */
	private final Map<String, MethodSerial> methods = new LinkedHashMap<String, MethodSerial>();

	private final Map<String, EventSerial> events = new LinkedHashMap<String, EventSerial>();

	private final Map<String, Map<String, Object>> datatypes = new LinkedHashMap<String, Map<String, Object>>();

	/**
	 * @param name
	 *            short name of the service interface
	 * @param fullname
	 *            AUTOSAR path of the service interface
	 * @param serviceId
	 *            the SOME/IP service id
	 * @param majorVersion
	 *            major interface version
	 * @param minorVersion
	 *            minor interface version
	 */
	public ServiceSerial(String name, String fullname, int serviceId, int majorVersion, int minorVersion) {
		this.name = name;
		this.fullname = fullname;
		this.serviceId = serviceId;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	/**
	 * @return the methods (getters and setters of fields included) by name (live map)
	 */
	public Map<String, MethodSerial> getMethods() {
		return methods;
	}

	/**
	 * @return the events (field notifiers included) by name (live map)
	 */
	public Map<String, EventSerial> getEvents() {
		return events;
	}

	/**
	 * @return the data types by name (live map); each is a map of its properties ("category",
	 *         "element", "members", "literals" ...), values being strings, numbers, lists or maps
	 */
	public Map<String, Map<String, Object>> getDatatypes() {
		return datatypes;
	}

	/**
	 * Renders the configuration as a Python dictionary literal with the keys 'service', 'methods'
	 * (by method id), 'events' (by event id) and 'datatypes' (by name).
	 *
	 * @return the dictionary literal
	 */
	public String getConfigDictionary() {
		Map<String, Object> service = new LinkedHashMap<String, Object>();
		service.put("name", name);
		service.put("fullname", fullname);
		service.put("id", serviceId);
		service.put("major", majorVersion);
		service.put("minor", minorVersion);

		// Keyed by method id rather than by name, so two methods with the same id leave only the
		// later one, at the position of the first, because put replaces the value of an existing
		// key.
		Map<Object, Object> methodDict = new LinkedHashMap<Object, Object>();
		for (Map.Entry<String, MethodSerial> entry : methods.entrySet()) {
			MethodSerial method = entry.getValue();
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("name", entry.getKey());
			m.put("fullname", method.getFullname());
			m.put("fireAndForget", method.isFireForget());
			m.put("protocol", method.isUsesUDP() ? "udp" : "tcp");
			m.put("input", elements(method.getInput()));
			m.put("output", elements(method.getOutput()));
			methodDict.put(method.getMethodId(), m);
		}

		Map<Object, Object> eventDict = new LinkedHashMap<Object, Object>();
		for (Map.Entry<String, EventSerial> entry : events.entrySet()) {
			EventSerial event = entry.getValue();
			Map<String, Object> e = new LinkedHashMap<String, Object>();
			e.put("name", entry.getKey());
			e.put("fullname", event.getFullname());
			e.put("protocol", event.isUsesUDP() ? "udp" : "tcp");
			// Copied into a new list so that appendLiteral renders it as a Python list; a
			// collection that is not a List would fall through to its quoted toString.
			e.put("eventGroups", new ArrayList<Object>(event.getEventGroupIds()));
			// An event without data renders as None instead of a tuple.
			e.put("data", event.getData() == null ? null : element(event.getData()));
			eventDict.put(event.getEventId(), e);
		}

		Map<String, Object> config = new LinkedHashMap<String, Object>();
		config.put("service", service);
		config.put("methods", methodDict);
		config.put("events", eventDict);
		// Inserted as is: every property value must be of a type appendLiteral handles, and
		// anything else is written as the quoted result of its toString.
		config.put("datatypes", datatypes);
		StringBuilder sb = new StringBuilder();
		appendLiteral(sb, config);
		return sb.toString();
	}

	private static List<Object> elements(List<MethodElemSerial> elements) {
		List<Object> list = new ArrayList<Object>();
		for (MethodElemSerial element : elements) {
			list.add(element(element));
		}
		return list;
	}

	/**
	 * An element is the tuple (name, data type, data id).
	 */
	private static Object[] element(MethodElemSerial element) {
		// Rendered as a Python tuple, for example ('speed', 'UInt16', 3).
		return new Object[] { element.getName(), element.getDatatype(), element.getDataId() };
	}

	/**
	 * Writes strings, numbers, booleans, null, lists, arrays (as tuples) and maps as Python
	 * literals.
	 */
	private static void appendLiteral(StringBuilder sb, Object value) {
		// Null must be checked first, because falling to the last branch would call toString on
		// it.
		if (value == null) {
			sb.append("None");
		} else if (value instanceof Boolean) {
			sb.append(((Boolean) value) ? "True" : "False");
		} else if (value instanceof Number) {
			// Uses the number's toString, so an Integer 4660 appears in decimal as 4660.
			sb.append(value);
		} else if (value instanceof Map) {
			sb.append("{");
			for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> entry = it.next();
				// Keys go through the same rendering, so String keys are quoted while numeric ids
				// stay bare numbers.
				appendLiteral(sb, entry.getKey());
				sb.append(": ");
				appendLiteral(sb, entry.getValue());
				if (it.hasNext()) {
					sb.append(", ");
				}
			}
			sb.append("}");
		} else if (value instanceof List) {
			appendSequence(sb, (List<?>) value, "[", "]");
		} else if (value instanceof Object[]) {
			List<Object> items = Arrays.asList((Object[]) value);
			// A one-element tuple needs a trailing comma in Python, because ('a') would just be
			// 'a'. So one item closes with ',)', and an empty array gives ().
			appendSequence(sb, items, "(", items.size() == 1 ? ",)" : ")");
		} else {
			// Every other type, String included, becomes a quoted string of its toString value.
			appendString(sb, value.toString());
		}
	}

	private static void appendSequence(StringBuilder sb, List<?> items, String open, String close) {
		sb.append(open);
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			appendLiteral(sb, items.get(i));
		}
		sb.append(close);
	}

	private static void appendString(StringBuilder sb, String text) {
		sb.append("'");
		for (char c : text.toCharArray()) {
			switch (c) {
				case '\\':
					sb.append("\\\\");
					break;
				case '\'':
					sb.append("\\'");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				default:
					if (c < 0x20) {
						// The remaining control characters become two-digit hex escapes, so
						// character 1 is written \x01. Characters from space upward, non-ASCII
						// included, are copied unchanged.
						sb.append(String.format("\\x%02x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		sb.append("'");
	}
}
