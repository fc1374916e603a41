/*
 * Groups AUTOSAR clusters by short name and keeps the names in the order they were first seen, so
 * the copies of one cluster found in different ECU extracts can be handled together.
 */
package de.vw.exam.shared.common.bm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.autosar._40.Cluster;

/**
 * The clusters of one bus type, grouped by short name: a cluster described in several ECU
 * extracts appears once per extract in its group.
 */
public class ClusterMap {

	private final Map<String, List<Cluster>> clustersByName = new LinkedHashMap<String, List<Cluster>>();

	/**
	 * @param cluster
	 *            a cluster to add to the group of its short name
	 */
	public void add(Cluster cluster) {
		// The first cluster of a name creates its list and later ones with the same name join it.
		// For example, adding A, B, A gives the groups [A, A] and [B].
		clustersByName.computeIfAbsent(cluster.getShortName(), name -> new ArrayList<Cluster>()).add(cluster);
	}

	/**
	 * @return the groups of equally named clusters, in the order the names were first added
	 */
	public Collection<List<Cluster>> getClusterGroups() {
		// A read-only view of the map's values: it reflects later adds and hands out the map's own
		// lists.
		return Collections.unmodifiableCollection(clustersByName.values());
	}
}
