/*
 * Peeks at the first element of an AUTOSAR document with a streaming reader and reads its schema
 * location without building the document, so a caller can choose the parser for that schema
 * version.
 */
package de.vw.exam.shared.common.bm;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Tells the schema of an AUTOSAR file, so that the matching parser can be chosen.
 */
public final class AutosarParserFactory {

	private AutosarParserFactory() {
		// static methods only
	}

	/**
	 * Reads the xsi:schemaLocation of the root element, e.g. "http://autosar.org/3.2.2
	 * AUTOSAR_322.xsd" or "http://autosar.org/schema/r4.0 AUTOSAR_4-0-3.xsd". Only the start of the
	 * document is read, and the stream is not closed.
	 *
	 * @param in
	 *            the AUTOSAR file
	 * @param logger
	 *            receives read problems
	 * @return the schema location, or null if the root element has none
	 * @throws XMLStreamException
	 *             if the content is no XML
	 */
	public static String getAutosarSchema(InputStream in, ParserLogger logger) throws XMLStreamException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// DTD support is off, so a DOCTYPE is not processed.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		XMLStreamReader reader = factory.createXMLStreamReader(in);
		try {
			while (reader.hasNext()) {
				// This returns at the first start element, the root, so the rest of the stream is
				// never read.
				if (reader.next() == XMLStreamConstants.START_ELEMENT) {
					String schema = reader.getAttributeValue(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "schemaLocation");
					if (schema == null) {
						logger.error("The root element " + reader.getLocalName() + " names no schema location.");
						return null;
					}
					// Whitespace runs inside the value, line breaks included, collapse to one
					// space; e.g. "ns\n   file.xsd" gives "ns file.xsd".
					return schema.trim().replaceAll("\\s+", " ");
				}
			}
			logger.error("The AUTOSAR file holds no element.");
			return null;
		} finally {
			// Closing the reader leaves the underlying stream open.
			reader.close();
		}
	}
}
