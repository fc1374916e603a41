/*
 * Immutable row describing one node for the import selection: its name in the file, its import
 * name and its message count.
 */
package de.vw.exam.shared.common.bm;

/**
 * One node of a bus description as offered for import: its name in the file, the name it is
 * imported under, and the number of messages it sends and receives.
 */
public class DataRow {

	private final String name;

	private final String useName;

	private final int events;

	/**
	 * @param name
	 *            name of the node in the file
	 * @param useName
	 *            name the node is imported under
	 * @param events
	 *            number of messages sent and received by the node
	 */
	public DataRow(String name, String useName, int events) {
		this.name = name;
		this.useName = useName;
		this.events = events;
	}

	public String getName() {
		return name;
	}

	public String getUseName() {
		return useName;
	}

	@Override
	public String toString() {
		// For example, name Gateway, use name GW and 12 events print as "Gateway (GW, 12)". The
		// count has no getter and appears only here.
		return name + " (" + useName + ", " + events + ")";
	}
}
