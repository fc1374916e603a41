/*
 * Collects everything loaded for one version configuration: its own lines keyed by domain id, the
 * mappings inherited from its base configurations, the base configurations with their own base
 * ids, and the domains and branches of its pickers. A loader fills it through the add and set
 * methods, and readers then derive views from the same maps. getClientRelevantMappings merges own
 * and inherited mappings per domain for display, while getEffectiveMappings picks one mapping per
 * domain. All maps are LinkedHashMaps, so every view keeps the order in which entries were added,
 * and the order of inheritance therefore decides results.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.mc;

import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A version configuration as loaded by the version configuration API: its own lines (direct
 * mappings), the mappings it inherits from its base configurations (per model domain one entry per
 * different picker found along the base configurations) and the configurations it is based on,
 * directly or not. A fully loaded configuration also knows the domains and branches of all its
 * pickers.
 */
public class VersionConfigData {

	private final XmVersionConfigPO config;

	/**
	 * Keyed by domain id; a second line for the same domain replaces the first but keeps the first
	 * one's position in iteration order.
	 */
	private final Map<Long, ManageableDomainPickerMapping> directMappings = new LinkedHashMap<>();

	/**
	 * Per domain id, the inherited mappings in the order they were first added;
	 * addInheritedMapping keeps picker ids unique within each list, and the first entry is the one
	 * getEffectiveMappings uses.
	 */
	private final Map<Long, List<DomainPickerMapping>> inheritedMappings = new LinkedHashMap<>();

	/**
	 * Base configurations by id, filled only through addAncestor and read by getAncestor.
	 */
	private final Map<Long, XmVersionConfigPO> ancestors = new LinkedHashMap<>();

	/**
	 * Maps a configuration id, the configuration's own or an ancestor's, to the ids of its direct
	 * bases; together these entries form the inheritance graph that
	 * VersionConfigInheritanceChecker walks.
	 */
	private final Map<Long, List<Long>> baseConfigIds = new LinkedHashMap<>();

	private final Map<Long, IElement> domainsByPicker = new LinkedHashMap<>();

	private final Map<Integer, XmVersionBranchPO> branches = new LinkedHashMap<>();

	/**
	 * @param config the version configuration
	 */
	public VersionConfigData(XmVersionConfigPO config) {
		this.config = config;
	}

	/**
	 * @return the version configuration
	 */
	public XmVersionConfigPO getConfig() {
		return config;
	}

	/**
	 * @return the id of the version configuration
	 */
	public Long getConfigPOId() {
		// Boxes the id so it matches the Long keys of baseConfigIds by value.
		return Long.valueOf(config.getId());
	}

	/**
	 * Adds a line of the configuration.
	 *
	 * @param mapping the line's mapping
	 */
	public void addDirectMapping(ManageableDomainPickerMapping mapping) {
		// A later line for the same domain id overwrites an earlier one.
		directMappings.put(mapping.getDomainPOId(), mapping);
	}

	/**
	 * Adds a mapping inherited from a base configuration; a picker already inherited for the domain
	 * is not added twice.
	 *
	 * @param mapping the mapping of the base configuration
	 */
	public void addInheritedMapping(DomainPickerMapping mapping) {
		// The list for a domain is created on its first inherited mapping.
		List<DomainPickerMapping> list = inheritedMappings.computeIfAbsent(mapping.getDomainPOId(),
				k -> new ArrayList<>(2));
		// Linear scan by picker id with equals, so boxed ids match by value; mappings with pickers
		// 5, 7, 5 for one domain leave the list as [5, 7], and the first occurrence wins.
		for (DomainPickerMapping m : list) {
			if (m.getPickerPOId().equals(mapping.getPickerPOId())) {
				return;
			}
		}
		list.add(mapping);
	}

	/**
	 * Records a configuration the configuration is based on (directly or not) and its own bases.
	 *
	 * @param ancestor the base configuration
	 * @param itsBaseIds the ids of the configurations the base configuration is based on
	 */
	public void addAncestor(XmVersionConfigPO ancestor, List<Long> itsBaseIds) {
		// Adding the same ancestor again overwrites both its entry and its base ids.
		ancestors.put(Long.valueOf(ancestor.getId()), ancestor);
		baseConfigIds.put(Long.valueOf(ancestor.getId()), itsBaseIds);
	}

	/**
	 * Records the direct base configurations of the configuration itself.
	 *
	 * @param ids the ids of the base configurations
	 */
	public void setBaseConfigIds(List<Long> ids) {
		// Stored under the configuration's own id in the same map as the ancestors' bases, so a
		// walk can start at getBaseConfigIds(getConfigPOId()).
		baseConfigIds.put(getConfigPOId(), ids);
	}

	/**
	 * @param configId the configuration or one of its (indirect) base configurations
	 * @return the ids of the configurations it is directly based on
	 */
	public List<Long> getBaseConfigIds(Long configId) {
		List<Long> result = baseConfigIds.get(configId);
		// Unknown ids, and ids stored with a null list, both yield an immutable empty list, so
		// callers can loop without a null check.
		return result == null ? Collections.<Long> emptyList() : result;
	}

	/**
	 * @param configId id of a configuration the configuration is based on
	 * @return that configuration, <code>null</code> if the configuration is not based on it
	 */
	public XmVersionConfigPO getAncestor(Long configId) {
		return ancestors.get(configId);
	}

	/**
	 * @param pickerId a picker of the configuration
	 * @param domain the model domain as the picker shows it
	 */
	public void addDomainForPicker(Long pickerId, IElement domain) {
		domainsByPicker.put(pickerId, domain);
	}

	/**
	 * @param branch a branch targeted by a picker of the configuration
	 */
	public void addBranch(XmVersionBranchPO branch) {
		// Keyed by the branch id boxed as Integer; getBranchWithId boxes its int argument the same
		// way, so lookups match.
		branches.put(Integer.valueOf(branch.getId()), branch);
	}

	/**
	 * @return domain id to the line of the configuration for it
	 */
	public Map<Long, ManageableDomainPickerMapping> getManageableDirectMappings() {
		// Returns the live map, not a copy, so changes made by callers change this object.
		return directMappings;
	}

	/**
	 * @return domain id to the different mappings inherited from the base configurations
	 */
	public Map<Long, List<DomainPickerMapping>> getInheritedMappings() {
		// Returns the live map, not a copy.
		return inheritedMappings;
	}

	/**
	 * @return domain id to the list of its mappings as the client shows them: at index 0 the
	 *         direct mapping (<code>null</code> if the configuration has no line for the domain),
	 *         then the inherited ones; domains in line order, then the domains only inherited
	 */
	public Map<Long, List<DomainPickerMapping>> getClientRelevantMappings() {
		// Builds a new map and new lists on every call; only the mapping objects inside are
		// shared.
		Map<Long, List<DomainPickerMapping>> result = new LinkedHashMap<>();
		for (Map.Entry<Long, ManageableDomainPickerMapping> e : directMappings.entrySet()) {
			// Index 0 holds the own line, followed by the inherited ones; for a domain with own
			// line A and inherited [B, C], the list is [A, B, C].
			List<DomainPickerMapping> list = new ArrayList<>(2);
			list.add(e.getValue());
			List<DomainPickerMapping> inherited = inheritedMappings.get(e.getKey());
			if (inherited != null) {
				list.addAll(inherited);
			}
			result.put(e.getKey(), list);
		}
		// A second pass adds the domains that have no own line, placed after all own-line domains
		// and with null at index 0, so index 0 always means the direct mapping; a domain
		// inheriting only [B] gives [null, B]. Empty inherited lists are skipped.
		for (Map.Entry<Long, List<DomainPickerMapping>> e : inheritedMappings.entrySet()) {
			if (!result.containsKey(e.getKey()) && !e.getValue().isEmpty()) {
				List<DomainPickerMapping> list = new ArrayList<>(e.getValue().size() + 1);
				list.add(null);
				list.addAll(e.getValue());
				result.put(e.getKey(), list);
			}
		}
		return result;
	}

	/**
	 * @return domain id to the mapping the configuration works with: its own line, else the first
	 *         inherited mapping
	 */
	public Map<Long, DomainPickerMapping> getEffectiveMappings() {
		// Starts from a copy of the own lines, so they win over anything inherited.
		Map<Long, DomainPickerMapping> result = new LinkedHashMap<>(directMappings);
		for (Map.Entry<Long, List<DomainPickerMapping>> e : inheritedMappings.entrySet()) {
			// Only the first inherited mapping is used; a domain inheriting [B, C] with no own
			// line maps to B.
			if (!result.containsKey(e.getKey()) && !e.getValue().isEmpty()) {
				result.put(e.getKey(), e.getValue().get(0));
			}
		}
		return result;
	}

	/**
	 * @param pickerId a picker of the configuration
	 * @return the model domain as the picker shows it (only for a fully loaded configuration)
	 */
	public IElement getDomainForPickerId(Long pickerId) {
		return domainsByPicker.get(pickerId);
	}

	/**
	 * @param branchId a branch targeted by a picker of the configuration
	 * @return the branch (only for a fully loaded configuration)
	 */
	public XmVersionBranchPO getBranchWithId(int branchId) {
		return branches.get(Integer.valueOf(branchId));
	}
}
