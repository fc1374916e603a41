/*
 * Detects the FIBEX version of a file by streaming it with StAX up to its first element and
 * reading that element's VERSION attribute, so a caller can pick a parser before building a full
 * document. Read failures are logged and turned into an empty string.
 */
package de.vw.exam.shared.common.bm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Tells the FIBEX version of a file, so that the matching parser can be chosen.
 */
public final class FibexParserFactory {

	private FibexParserFactory() {
		// static methods only
	}

	/**
	 * Reads the VERSION attribute of the root element fx:FIBEX, e.g. "3.1.0".
	 *
	 * @param file
	 *            the FIBEX file
	 * @param logger
	 *            receives read problems
	 * @return the version, or an empty string if the file cannot be read or names no version
	 */
	public static String getFibexVersion(File file, ParserLogger logger) {
		// A null file is reported here instead of letting FileInputStream throw.
		if (file == null) {
			logger.error("No FIBEX file given.");
			return "";
		}
		try (InputStream in = new FileInputStream(file)) {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// DTDs are not processed; only the root's attributes are wanted.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			try {
				while (reader.hasNext()) {
					// The first start element is taken as the root and the method returns there,
					// so the rest of the file is never parsed. The element's name is used only in
					// the error message.
					if (reader.next() == XMLStreamConstants.START_ELEMENT) {
						String version = reader.getAttributeValue(null, "VERSION");
						if (version == null) {
							logger.error("The root element " + reader.getLocalName() + " of " + file + " names no VERSION.");
							return "";
						}
						// Surrounding whitespace is cut, so " 3.1.0 " gives "3.1.0".
						return version.trim();
					}
				}
			} finally {
				// Closing the StAX reader does not close the underlying stream; the outer
				// try-with-resources does that.
				reader.close();
			}
		} catch (IOException | XMLStreamException e) {
			logger.error("Could not read the FIBEX version of " + file, e);
		}
		// Reached after a logged read error, or when the stream ends without any element.
		return "";
	}
}
