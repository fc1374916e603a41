package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import java.util.Set;

/**
 * Interface for autosar xml fileParser providers.
 */

public interface IAutosarXmlParser  {
	
	/**
	 * @param filePath
	 *            path to file
	 * @param fileName
	 */
	Set<CommunicationBus> createBusses(String filePath, Set<String> fileName);
}
