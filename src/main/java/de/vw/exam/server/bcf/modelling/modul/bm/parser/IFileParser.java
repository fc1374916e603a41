package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.shared.common.bm.IBMFileParser;

/**
 * Interface for fileParser providers.
 */

public interface IFileParser<T> extends IBMFileParser<T> {

	/**
	 * @return <code>String[]</code> the information which buses are used in
	 *         this file.
	 */
	String[] getContainedBusTypes();

	/**
	 * @param bus
	 *            The bus to import the node into
	 * @param busNodeName
	 *            Name of busNode starting from the edited bus node
	 * @param foldersString
	 *            Structure of the folders containing the bus folder
	 */
	void importSelectedNode(CommunicationBus bus, String busNodeName, String foldersString);

	/**
	 * @param busName
	 *            name of the bus
	 * @param busType
	 * @param path
	 *            path to file
	 * @return the new CommunicationBus
	 */
	CommunicationBus createCommunicationBus(final String busName,
			final String busType,
			final String path);

}
