/*
 * Adds an empty report document with root DoubleMessages to the shared CAN/LIN reading. Callers
 * fill the report through getDoubleMessagesRootElement; this class only hands it out.
 */
package de.vw.exam.shared.common.bm;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Reads a CAN bus description in XML (see {@link AbstractBMCanLinXMLParser} for the format) and
 * collects the messages sent by more than one node in a report document (root "DoubleMessages").
 */
public class BMCANXMLParser extends AbstractBMCanLinXMLParser {

	private final Document doubleMessagesDocument;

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
	public BMCANXMLParser(File file, File attributesFile, File specialCharacterFile, ParserLogger logger) {
		super(file, attributesFile, specialCharacterFile, logger);
		// This is created after super returns, so it is still null while readFile runs during
		// construction.
		doubleMessagesDocument = new Document(new Element("DoubleMessages"));
	}

	/**
	 * @return the report of messages sent by more than one node
	 */
	public Document getDoubleMessagesDocument() {
		return doubleMessagesDocument;
	}

	/**
	 * @return the root of the report, receiving one TxMessage element per message found twice
	 */
	public Element getDoubleMessagesRootElement() {
		return doubleMessagesDocument.getRootElement();
	}
}
