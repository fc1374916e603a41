// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * A communication cluster (CAN-CLUSTER, LIN-CLUSTER, FLEXRAY-CLUSTER or ETHERNET-CLUSTER). Its
 * kind is told by the variants element it holds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Cluster extends Identifiable {

	/** Kind of a CAN cluster, see {@link #getClusterKind()}. */
	public static final String CAN = "CAN";

	/** Kind of a LIN cluster. */
	public static final String LIN = "LIN";

	/** Kind of a FlexRay cluster. */
	public static final String FLEXRAY = "FLEXRAY";

	/** Kind of an Ethernet cluster. */
	public static final String ETHERNET = "ETHERNET";

	@XmlElementWrapper(name = "CAN-CLUSTER-VARIANTS")
	@XmlElement(name = "CAN-CLUSTER-CONDITIONAL")
	protected List<ClusterConditional> canConditionals;

	@XmlElementWrapper(name = "LIN-CLUSTER-VARIANTS")
	@XmlElement(name = "LIN-CLUSTER-CONDITIONAL")
	protected List<ClusterConditional> linConditionals;

	@XmlElementWrapper(name = "FLEXRAY-CLUSTER-VARIANTS")
	@XmlElement(name = "FLEXRAY-CLUSTER-CONDITIONAL")
	protected List<ClusterConditional> flexrayConditionals;

	@XmlElementWrapper(name = "ETHERNET-CLUSTER-VARIANTS")
	@XmlElement(name = "ETHERNET-CLUSTER-CONDITIONAL")
	protected List<ClusterConditional> ethernetConditionals;

	/**
	 * @return the conditionals of all variants, in the order CAN, LIN, FlexRay, Ethernet
	 */
	public List<ClusterConditional> getClusterConditionals() {
		List<ClusterConditional> all = new ArrayList<ClusterConditional>();
		addAll(all, canConditionals);
		addAll(all, linConditionals);
		addAll(all, flexrayConditionals);
		addAll(all, ethernetConditionals);
		return all;
	}

	/**
	 * @return {@link #CAN}, {@link #LIN}, {@link #FLEXRAY} or {@link #ETHERNET} after the
	 *         variants element of the cluster, null for a cluster without variants
	 */
	public String getClusterKind() {
		// The schema has a separate type for each cluster kind. In this stub one class holds all
		// four variants lists, and the kind comes from the first non-null list, checked in the
		// order CAN, LIN, FlexRay, Ethernet.
		if (canConditionals != null) {
			return CAN;
		}
		if (linConditionals != null) {
			return LIN;
		}
		if (flexrayConditionals != null) {
			return FLEXRAY;
		}
		if (ethernetConditionals != null) {
			return ETHERNET;
		}
		return null;
	}

	private static void addAll(List<ClusterConditional> all, List<ClusterConditional> part) {
		if (part != null) {
			all.addAll(part);
		}
	}
}
