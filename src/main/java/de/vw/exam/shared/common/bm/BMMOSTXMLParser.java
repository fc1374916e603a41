/*
 * Reads a MOST function catalog into a JDOM document and offers its FBlock elements as the nodes
 * of a bus description, with FBlockName as node name and the count of OpType references as message
 * count. The constructor reads the OpType, message header, type size and special-character
 * documents once, then hands the catalog to setFile. Each readFile clears the shared OpType map
 * and drops a document whose root is not FunctionCatalog. Callers should check isFileRead, because
 * a missing or wrong catalog yields an empty node list.
 */
package de.vw.exam.shared.common.bm;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Reads a MOST function catalog (root "FunctionCatalog" with its "Definition" section and one
 * "FBlock" per function block; FBlocks hold Functions whose parameters refer to OpTypes by the
 * attribute OPTypeRef) together with the documents for OpType codes, message headers and type
 * sizes. The FBlocks are the nodes.
 */
public class BMMOSTXMLParser extends BMGenericXMLParser<Element> {

	/**
	 * Null until a catalog is read, and null again when readDocument yields nothing or the root is
	 * wrong.
	 */
	private Document document;

	private final Document opTypesDocument;

	private final Document messageHeaderDocument;

	private final Document typeSizeDocument;

	/**
	 * OpType names to the ids referred to by OPTypeRef, filled while the messages are read.
	 */
	private final Map<String, String> opTypesMap = new HashMap<String, String>();

	/**
	 * Reads all files named by the constructor object.
	 *
	 * @param constructor
	 *            the files and the logger
	 */
	public BMMOSTXMLParser(BMMOSTXMLParserConstructor constructor) {
		super(constructor.getLogger());
		this.opTypesDocument = readDocument(constructor.getOpTypesDocFile(), logger);
		this.messageHeaderDocument = readDocument(constructor.getMsgHeaderDocFile(), logger);
		this.typeSizeDocument = readDocument(constructor.getTypeSizeDocFile(), logger);
		// specialCharacterDocument is inherited; it is read here with the other side documents,
		// before the catalog is set.
		this.specialCharacterDocument = readDocument(constructor.getSpecialCharacterDocFile(), logger);
		setFile(constructor.getFile());
	}

	public Document getDocument() {
		return document;
	}

	public Document getOpTypesDocument() {
		return opTypesDocument;
	}

	public Document getMessageHeaderDocument() {
		return messageHeaderDocument;
	}

	public Document getTypeSizeDocument() {
		return typeSizeDocument;
	}

	/**
	 * @return OpType names to the ids of their OpType definitions, shared by all readers of the
	 *         catalog
	 */
	public Map<String, String> getOpTypesMap() {
		// The live map, not a copy: entries put by one reader stay visible to all of them until
		// the next readFile clears it.
		return opTypesMap;
	}

	@Override
	protected void readFile(File f) {
		// Cleared first so that ids from an earlier catalog never mix with the new one, even when
		// the new file fails to read.
		opTypesMap.clear();
		document = readDocument(f, logger);
		// A readable XML file with another root is logged and dropped, so isFileRead returns false
		// and loadContainedNodes returns an empty list.
		if (document != null && !"FunctionCatalog".equals(document.getRootElement().getName())) {
			logger.error("The file " + f + " is no MOST function catalog: its root element is "
					+ document.getRootElement().getName() + " instead of FunctionCatalog.");
			document = null;
		}
	}

	@Override
	protected boolean isFileRead() {
		return document != null;
	}

	@Override
	public String getNodeName(Element node) {
		// JDOM returns null when the FBlock has no FBlockName child, and an empty string when that
		// child has no text.
		return node.getChildText("FBlockName");
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Element> loadContainedNodes() {
		if (document == null) {
			return Collections.emptyList();
		}
		// Only FBlocks directly below the root count. JDOM returns its raw, live child list, which
		// is why the unchecked warning is suppressed.
		return document.getRootElement().getChildren("FBlock");
	}

	/**
	 * Counts the elements of the FBlock that refer to an OpType: each is one message.
	 */
	@Override
	public int calculateEventsInNode(Element node) {
		try {
			// Matches elements with an OPTypeRef attribute at any depth below the FBlock. For
			// example, two Functions with three such parameters each give 6.
			return XPath.selectNodes(node, "descendant::*[@OPTypeRef]").size();
		} catch (JDOMException e) {
			// A failed query is logged and the FBlock is counted as 0, so the other nodes can
			// still be listed.
			logger.error("calculateEventsInNode " + getNodeName(node), e);
			return 0;
		}
	}
}
