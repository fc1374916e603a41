/*
 * Shared reading of XML bus descriptions whose root is Network. The constructor loads the optional
 * attributes and special-character documents first and only then calls setFile, which runs
 * readFile, so both documents are in place when the description is read. readFile keeps the
 * document only if its root is Network; otherwise it logs the problem and drops the document, so
 * isFileRead is false and getMetaInformation reports an error. Nodes are the root's Node children,
 * and a node's events are its TxMessage and RxMessage children.
 */
package de.vw.exam.shared.common.bm;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Reads a CAN or LIN bus description in XML: a root "Network" (attribute DB_ID, children Name and
 * Attribute) with one "Node" per ECU, each with a Name, Attributes and its TxMessage and RxMessage
 * elements; messages hold their Signals. An optional attributes document (root "attributes" with
 * the sections Node, TxMessage and Signal listing "attribute" elements by name) selects the
 * attributes that are imported.
 */
public abstract class AbstractBMCanLinXMLParser extends BMGenericXMLParser<Element> {

	/** The bus description. */
	protected Document document;

	/** The attributes to import, may be null. */
	protected Document attributesDocument;

	/**
	 * Reads all given files.
	 *
	 * @param file
	 *            the bus description
	 * @param attributesFile
	 *            the attributes to import, may be null
	 * @param specialCharacterFile
	 *            the special-character mappings, may be null
	 * @param logger
	 *            receives read problems
	 */
	protected AbstractBMCanLinXMLParser(File file, File attributesFile, File specialCharacterFile, ParserLogger logger) {
		super(logger);
		this.attributesDocument = readDocument(attributesFile, logger);
		this.specialCharacterDocument = readDocument(specialCharacterFile, logger);
		setFile(file);
	}

	public Document getDocument() {
		return document;
	}

	public Document getAttributesDocument() {
		return attributesDocument;
	}

	@Override
	protected void readFile(File f) {
		document = readDocument(f, logger);
		// A file that cannot be read leaves document null from readDocument, so the root check is
		// skipped and nothing more is logged here.
		if (document != null && !"Network".equals(document.getRootElement().getName())) {
			logger.error("The file " + f + " is no bus description: its root element is "
					+ document.getRootElement().getName() + " instead of Network.");
			document = null;
		}
	}

	@Override
	protected boolean isFileRead() {
		return document != null;
	}

	@Override
	public String getNodeName(Element node) {
		return node.getChildText("Name");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Element> loadContainedNodes() {
		if (document == null) {
			return Collections.emptyList();
		}
		return document.getRootElement().getChildren("Node");
	}

	@Override
	public int calculateEventsInNode(Element node) {
		// E.g. a Node with three TxMessage and two RxMessage elements counts five events.
		return node.getChildren("TxMessage").size() + node.getChildren("RxMessage").size();
	}
}
