/*
 * Resolves inherited interface assignments by depth-first recursion between two helpers. inherited
 * merges the effective maps of a configuration's bases. effective lays a configuration's own
 * assignments over its inherited map and caches the result per id. calculateAssignments runs
 * inherited on the requested id and joins it with the own assignments. The path set holds the
 * configurations on the current recursion stack, and the cache spans the whole call, so a base
 * reached twice is computed once.
 */
package de.vw.exam.shared.common.algorithms;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Computes the effective interface assignments of a system configuration that inherits from base
 * configurations.
 * <p>
 * A configuration's effective implementation of an interface is its own assignment; without one,
 * the implementation its bases agree on. Bases that do not assign the interface at all are not
 * asked. When the bases that do assign it name different implementations, the inheritance is
 * conflicted; a configuration that inherits such a conflict without resolving it by its own
 * assignment is conflicted itself. A base reached on several paths counts once, so diamond
 * inheritance causes no conflict. A cycle in the inheritance is cut where it closes.
 */
public final class SysConfigInheritance {

	/**
	 * Marks a conflicted effective value.
	 */
	private static final String CONFLICT = new String("<conflict>");

	private SysConfigInheritance() {
		// static methods only
	}

	/**
	 * @param provider the configurations' bases and own assignments
	 * @param sysConfigId id of the configuration to evaluate
	 * @return per interface id (sorted) that the configuration or any of its bases assigns: the own
	 *         assignment, the inherited one and whether the inheritance is conflicted
	 */
	public static Map<String, SysConfigConflicted> calculateAssignments(SysConfigProvider provider, String sysConfigId) {
		Map<String, Map<String, String>> cache = new HashMap<>();
		Set<String> path = new HashSet<>();
		path.add(sysConfigId);
		Map<String, String> inherited = inherited(provider, sysConfigId, cache, path);
		Map<String, String> own = provider.getAssignments(sysConfigId);

		Map<String, SysConfigConflicted> result = new TreeMap<>();
		for (Map.Entry<String, String> entry : own.entrySet()) {
			result.put(entry.getKey(), new SysConfigConflicted(entry.getValue(), null, false));
		}
		// Inherited interfaces overwrite the own-only records and keep the own value in them; e.g.
		// own {i1=X} with bases agreeing on i1=Y gives assigned X, inherited Y, not conflicted.
		for (Map.Entry<String, String> entry : inherited.entrySet()) {
			String interfaceId = entry.getKey();
			// This compares identity with the sentinel instance, so an implementation id that
			// merely reads "<conflict>" is never taken for a conflict.
			boolean conflicted = entry.getValue() == CONFLICT;
			String parentValue = conflicted ? null : entry.getValue();
			result.put(interfaceId, new SysConfigConflicted(own.get(interfaceId), parentValue, conflicted));
		}
		return result;
	}

	/**
	 * Effective assignments of a configuration: its own, over what it inherits.
	 */
	private static Map<String, String> effective(SysConfigProvider provider, String sysConfigId,
			Map<String, Map<String, String>> cache, Set<String> path) {
		Map<String, String> result = cache.get(sysConfigId);
		if (result == null) {
			// The inherited map is copied before the own assignments are put over it, so own
			// values win and the cached map is a new one.
			result = new LinkedHashMap<>(inherited(provider, sysConfigId, cache, path));
			result.putAll(provider.getAssignments(sysConfigId));
			cache.put(sysConfigId, result);
		}
		return result;
	}

	/**
	 * What a configuration inherits from its bases; {@link #CONFLICT} where they disagree.
	 */
	private static Map<String, String> inherited(SysConfigProvider provider, String sysConfigId,
			Map<String, Map<String, String>> cache, Set<String> path) {
		Map<String, String> result = new LinkedHashMap<>();
		// Copying the bases into a set makes a base that is listed twice count once.
		for (String parent : new HashSet<>(provider.getParentSysConfigs(sysConfigId))) {
			if (!path.add(parent)) {
				// cycle: the base is being evaluated already
				continue;
			}
			Map<String, String> parentValues = effective(provider, parent, cache, path);
			// The base leaves the path once it is done, so a sibling branch may reach it again, as
			// in a diamond, and gets its map from the cache.
			path.remove(parent);
			for (Map.Entry<String, String> entry : parentValues.entrySet()) {
				String value = entry.getValue();
				String known = result.get(entry.getKey());
				if (known == null) {
					result.put(entry.getKey(), value);
				} else if (known != CONFLICT && (value == CONFLICT || !known.equals(value))) {
					result.put(entry.getKey(), CONFLICT);
				}
			}
		}
		return result;
	}
}
