/*
 * Template for the bus-description parsers. setFile stores the file and calls the subclass's
 * readFile, and isFileRead reports whether that produced a model. getMetaInformation then lists
 * one DataRow per node, using loadContainedNodes, getNodeName, getUseName and
 * calculateEventsInNode. Subclasses build their model either as a JDOM document through
 * readDocument or as a JAXB tree through unmarshal; both log problems and return null instead of
 * throwing, so a failed read shows only as an error status. JAXB contexts are cached per root
 * class in one static map shared by all parsers.
 */
package de.vw.exam.shared.common.bm;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Base of the bus-description parsers: holds the file, the logger and the special-character
 * mappings, and lists the nodes of the file. Files are read completely when they are set, so they
 * may be deleted afterwards.
 *
 * @param <T>
 *            the type of the nodes, messages and signals in the parsed file
 */
public abstract class BMGenericXMLParser<T> implements IBMFileParser<T> {

	/** Plug-in id of the statuses this parser returns. */
	public static final String PLUGIN_ID = "de.vw.exam.shared.common.bm";

	/** JAXB contexts by root class; a context is thread-safe and costly to create. */
	private static final Map<Class<?>, JAXBContext> JAXB_CONTEXTS = new HashMap<Class<?>, JAXBContext>();

	/** The parsed file. */
	protected File file;

	/** Receives read problems. */
	protected ParserLogger logger;

	/** Mappings of special characters in names, may be null. */
	protected Document specialCharacterDocument;

	/**
	 * @param logger
	 *            receives read problems
	 */
	protected BMGenericXMLParser(ParserLogger logger) {
		this.logger = logger;
	}

	/**
	 * Sets and reads the file.
	 *
	 * @param f
	 *            the bus-description file
	 */
	public void setFile(File f) {
		this.file = f;
		// readFile runs on every call, so setting another file replaces the model, and setting
		// null leaves no model because both read helpers return null for it.
		readFile(f);
	}

	public File getFile() {
		return file;
	}

	public ParserLogger getLogger() {
		return logger;
	}

	/**
	 * @return the special-character mappings (root "specialChar", entries "specialCharacter" with
	 *         the attributes "name" and "mapping"), or null if none were given
	 */
	public Document getSpecialCharacterDocument() {
		return specialCharacterDocument;
	}

	@Override
	public IStatus getMetaInformation(List<DataRow> container) {
		if (!isFileRead()) {
			// A file that was never set or could not be read gives an error status and leaves the
			// container untouched.
			return new Status(IStatus.ERROR, PLUGIN_ID, "The file " + file + " could not be read.");
		}
		for (T node : loadContainedNodes()) {
			// Rows are appended to the caller's list in node order, after whatever the list
			// already holds.
			container.add(new DataRow(getNodeName(node), getUseName(node), calculateEventsInNode(node)));
		}
		return Status.OK_STATUS;
	}

	/**
	 * @param node
	 *            a node of the file
	 * @return the name of the node
	 */
	public abstract String getNodeName(T node);

	/**
	 * @return all nodes of the file, in file order
	 */
	public abstract List<T> loadContainedNodes();

	/**
	 * @param node
	 *            a node of the file
	 * @return the number of messages the node sends and receives
	 */
	public abstract int calculateEventsInNode(T node);

	/**
	 * @param node
	 *            a node of the file
	 * @return the name the node is imported under; the node name unless a format says otherwise
	 */
	protected String getUseName(T node) {
		return getNodeName(node);
	}

	/**
	 * Reads the file into the parser's model; problems go to the logger.
	 *
	 * @param f
	 *            the file, may be null
	 */
	protected abstract void readFile(File f);

	/**
	 * @return whether the file was read
	 */
	protected abstract boolean isFileRead();

	/**
	 * Reads a file with a JAXB root element.
	 *
	 * @param f
	 *            the file, may be null
	 * @param rootClass
	 *            the class of the root element
	 * @param format
	 *            the file format, for the log
	 * @return the root element, or null if there is no file or it cannot be read as that format
	 */
	protected <R> R unmarshal(File f, Class<R> rootClass, String format) {
		if (f == null) {
			return null;
		}
		try {
			// Each call gets a new unmarshaller from the cached context; the cast throws
			// ClassCastException when the root is of another type, which is logged like a parse
			// failure.
			return rootClass.cast(jaxbContext(rootClass).createUnmarshaller().unmarshal(f));
		} catch (JAXBException | ClassCastException e) {
			logger.error("Could not read " + format + " file " + f, e);
			return null;
		}
	}

	/**
	 * Synchronized on the class so that two threads asking for the same root class create only one
	 * context; later calls just look it up.
	 */
	private static synchronized JAXBContext jaxbContext(Class<?> rootClass) throws JAXBException {
		JAXBContext context = JAXB_CONTEXTS.get(rootClass);
		if (context == null) {
			context = JAXBContext.newInstance(rootClass);
			JAXB_CONTEXTS.put(rootClass, context);
		}
		return context;
	}

	/**
	 * Reads an XML file into a JDOM document.
	 *
	 * @param f
	 *            the file, may be null
	 * @param logger
	 *            receives read problems
	 * @return the document, or null if there is no file or it is no well-formed XML
	 */
	protected static Document readDocument(File f, ParserLogger logger) {
		if (f == null) {
			return null;
		}
		try {
			SAXBuilder builder = new SAXBuilder();
			// Entity expansion, external DTD loading and external entities are switched off, so
			// the parse reads only the given file.
			builder.setExpandEntities(false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return builder.build(f);
		} catch (JDOMException | java.io.IOException e) {
			// Malformed XML and I/O errors alike are logged and give null; no exception reaches
			// the caller.
			logger.error("Could not read XML file " + f, e);
			return null;
		}
	}
}
