/*
 * Builds user-facing error messages from a loaded VersionConfigData, or null when there is nothing
 * to report. A domain conflict is judged per entry of the inherited mappings, which already hold
 * one mapping per different picker. An encoding conflict is judged by walking the recorded base
 * configuration graph, starting at the configuration's own direct bases. Either check is silenced
 * by a setting on the configuration itself: an own line for the domain, or an own encoding.
 */
package de.vw.exam.server.bo.modelling.modelapi.checker;

import de.vw.exam.server.bo.modelling.modelapi.api.mc.DomainPickerMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.VersionConfigData;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.shared.modelapi.util.VersionConfigUtil;
import de.vw.exam.shared.ws1.basetypes.Encoding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks a model configuration with several base configurations for contradicting inheritance: a
 * model domain inherited with different pickers, or different Python file encodings inherited
 * while the configuration sets none itself.
 */
public final class VersionConfigInheritanceChecker {

	private VersionConfigInheritanceChecker() {
		// static helper
	}

	/**
	 * @param configData the configuration
	 * @param inherited a model domain with the mappings inherited for it
	 * @return an error message if the configuration does not map the domain itself and inherits
	 *         different pickers for it, <code>null</code> otherwise
	 */
	public static String checkForConflictedDomain(VersionConfigData configData,
			Map.Entry<Long, List<DomainPickerMapping>> inherited) {
		List<DomainPickerMapping> mappings = inherited.getValue();
		// One or no inherited mapping is no conflict, and an own line overrides whatever is
		// inherited; a domain inheriting pickers A and B with no own line is reported.
		if (mappings == null || mappings.size() <= 1
				|| configData.getManageableDirectMappings().containsKey(inherited.getKey())) {
			return null;
		}
		List<String> baselines = new ArrayList<>(mappings.size());
		for (DomainPickerMapping m : mappings) {
			// getAncestor returns null when the source configuration was not recorded, and the raw
			// configuration id then names it.
			XmVersionConfigPO from = configData.getAncestor(m.getConfigPOId());
			String fromName = from == null ? String.valueOf(m.getConfigPOId()) : from.getName();
			// Each entry names the picker and the configuration it came from, for example "A
			// (Base1)".
			baselines.add(m.getPicker().getName() + " (" + fromName + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return String.format("Model domain %s is inherited with different baselines: %s. " //$NON-NLS-1$
				+ "Please assign a baseline to the domain directly.", //$NON-NLS-1$
				domainName(configData, inherited.getKey(), mappings.get(0)), String.join(", ", baselines)); //$NON-NLS-1$
	}

	/**
	 * @param configData the configuration
	 * @return an error message if the configuration sets no Python file encoding itself and its
	 *         base configurations pass on different ones, <code>null</code> otherwise
	 */
	public static String checkForConflictingEncodings(VersionConfigData configData) {
		// An own encoding overrides all inherited ones, so nothing can conflict.
		if (VersionConfigUtil.getOwnEncoding(configData.getConfig()) != null) {
			return null;
		}
		Map<Encoding, String> found = new LinkedHashMap<>();
		// Each direct base gets its own visited set, so a configuration reachable from two bases
		// is walked once per base; the found map still keeps each encoding only once.
		for (Long baseId : configData.getBaseConfigIds(configData.getConfigPOId())) {
			collectEncodings(configData, baseId, found, new HashSet<Long>());
		}
		// Zero or one distinct encoding means no conflict; two bases passing the same encoding
		// collapse into one key and produce no message.
		if (found.size() <= 1) {
			return null;
		}
		List<String> parts = new ArrayList<>(found.size());
		for (Map.Entry<Encoding, String> e : found.entrySet()) {
			// Each encoding is listed with the first configuration found to set it, in the order
			// of discovery.
			parts.add(e.getKey().getLiteral() + " (" + e.getValue() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return "The base configurations pass on different Python file encodings: " + String.join(", ", parts) //$NON-NLS-1$ //$NON-NLS-2$
				+ ". Please set the encoding of the configuration."; //$NON-NLS-1$
	}

	/**
	 * Collects the encoding a base configuration passes on: its own, else those of its bases.
	 */
	private static void collectEncodings(VersionConfigData configData, Long configId, Map<Encoding, String> found,
			Set<Long> visited) {
		// The visited set stops cycles and repeated paths within one walk.
		if (!visited.add(configId)) {
			return;
		}
		XmVersionConfigPO config = configData.getAncestor(configId);
		// Ids not recorded as ancestors are skipped, so the walk covers only what the loader
		// recorded.
		if (config == null) {
			return;
		}
		Encoding own = VersionConfigUtil.getOwnEncoding(config);
		// A configuration with its own encoding ends its branch of the walk and its bases are not
		// visited; putIfAbsent keeps the name of the first configuration found for each encoding.
		if (own != null) {
			found.putIfAbsent(own, config.getName());
			return;
		}
		for (Long baseId : configData.getBaseConfigIds(configId)) {
			collectEncodings(configData, baseId, found, visited);
		}
	}

	/**
	 * Uses the domain recorded for the mapping's picker; if there is no domain or it has no name,
	 * the domain id is used as text.
	 */
	private static String domainName(VersionConfigData configData, Long domainId, DomainPickerMapping mapping) {
		IElement domain = configData.getDomainForPickerId(mapping.getPickerPOId());
		if (domain != null && domain.getName() != null) {
			return domain.getName();
		}
		return String.valueOf(domainId);
	}
}
