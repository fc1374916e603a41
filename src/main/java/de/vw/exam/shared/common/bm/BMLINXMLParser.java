/*
 * Parser for LIN bus descriptions that adds nothing of its own to AbstractBMCanLinXMLParser: the
 * constructor hands the bus file, the optional attribute and special-character files and the
 * logger unchanged to it, so all reading happens there.
 */
package de.vw.exam.shared.common.bm;

import java.io.File;

/**
 * Reads a LIN bus description in XML (see {@link AbstractBMCanLinXMLParser} for the format).
 */
public class BMLINXMLParser extends AbstractBMCanLinXMLParser {

	/**
	 * @param file
	 *            the bus description
	 * @param attributesFile
	 *            the attributes to import, may be null
	 * @param specialCharacterFile
	 *            the special-character mappings, may be null
	 * @param logger
	 *            receives read problems
	 */
	public BMLINXMLParser(File file, File attributesFile, File specialCharacterFile, ParserLogger logger) {
		super(file, attributesFile, specialCharacterFile, logger);
	}
}
