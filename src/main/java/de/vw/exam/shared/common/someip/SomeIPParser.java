/*
 * Reads AUTOSAR XML service descriptions, from a list of files or from chosen entries of a zip
 * archive, and indexes them in two passes. The first pass walks every element and records it under
 * its AUTOSAR path, collecting SOMEIP-SERVICE-INTERFACE-DEPLOYMENT elements on the way. The second
 * pass runs only after all documents are indexed and maps argument paths to TLV data ids, so a
 * definition may point into another file. createServiceStructures then hands each deployment whose
 * interface resolves to a ServiceStructureBuilder, which calls back into resolve, getTlvId and
 * getElements.
 */
package de.vw.exam.shared.common.someip;

import de.vw.exam.shared.common.bm.ParserLogger;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads the AUTOSAR (adaptive) files describing SOME/IP services, typically all arxml files of one
 * folder: service interfaces with their methods, events and fields, the SOME/IP deployments
 * giving their ids and transports, the data types and the TLV data ids of arguments. The files
 * are read together, so references may cross them. Each SOMEIP-SERVICE-INTERFACE-DEPLOYMENT
 * yields one {@link ServiceStructureBuilder}.
 */
public class SomeIPParser {

	private final ParserLogger logger;

	/** Every element with a SHORT-NAME by its AUTOSAR path. */
	private final Map<String, Element> elementsByPath = new HashMap<String, Element>();

	/** The SOME/IP service interface deployments in file order. */
	private final List<Element> deployments = new ArrayList<Element>();

	/** TLV data ids by the path of their argument. */
	private final Map<String, Integer> tlvIdsByArgumentPath = new HashMap<String, Integer>();

	/**
	 * @param files
	 *            the arxml files
	 * @param logger
	 *            receives read problems
	 */
	public SomeIPParser(List<File> files, ParserLogger logger) {
		// The logger is set before any reading because indexTlvIds reports incomplete definitions
		// through it.
		this.logger = logger;
		for (File file : files) {
			try {
				// Each file gets a fresh builder, and a file that fails to parse is logged and
				// skipped while the rest are still read; a path seen again in a later file
				// replaces the earlier element.
				index(createBuilder().build(file));
			} catch (JDOMException | IOException e) {
				logger.error("Could not read service description " + file, e);
			}
		}
		// This must follow the loop, since TLV sets and the arguments they reference may sit in
		// different files and getElements only sees what is already indexed.
		indexTlvIds();
	}

	/**
	 * Reads the named entries of the archive; the stream is read to its end but not closed.
	 *
	 * @param zipStream
	 *            the archive
	 * @param entryNames
	 *            the entries to read
	 * @param logger
	 *            receives read problems
	 * @throws IOException
	 *             if the archive cannot be read
	 */
	public SomeIPParser(ZipInputStream zipStream, Set<String> entryNames, ParserLogger logger) throws IOException {
		this.logger = logger;
		// getNextEntry places the stream at the start of that entry's data, so parsing reads
		// exactly one entry and the loop then moves on to the next.
		for (ZipEntry entry = zipStream.getNextEntry(); entry != null; entry = zipStream.getNextEntry()) {
			if (entry.isDirectory() || !entryNames.contains(entry.getName())) {
				continue;
			}
			try {
				// The wrapper ignores close, so the parser cannot close the archive while later
				// entries are still to be read.
				index(createBuilder().build(new FilterInputStream(zipStream) {
					@Override
					public void close() {
						// the archive stays open for the next entry
					}
				}));
			} catch (JDOMException e) {
				// Only parse errors are caught here; an IOException leaves the constructor, so the
				// remaining entries and the TLV indexing are skipped.
				logger.error("Could not read service description " + entry.getName(), e);
			}
		}
		indexTlvIds();
	}

	/**
	 * @return one builder per SOME/IP service interface deployment whose service interface is
	 *         described; deployments of unknown interfaces are logged and left out
	 */
	public List<ServiceStructureBuilder> createServiceStructures() {
		List<ServiceStructureBuilder> builders = new ArrayList<ServiceStructureBuilder>();
		for (Element deployment : deployments) {
			String interfacePath = ArxmlUtil.childText(deployment, "SERVICE-INTERFACE-REF");
			// A missing SERVICE-INTERFACE-REF and a path not found in any file are treated alike:
			// the deployment is logged and left out, and the others are still built.
			if (interfacePath == null || resolve(interfacePath) == null) {
				logger.error("Deployment " + ArxmlUtil.childText(deployment, "SHORT-NAME")
						+ " refers to the unknown service interface " + interfacePath + " and is not imported.");
				continue;
			}
			// The builder keeps this parser to resolve further references of the deployment
			// through it.
			builders.add(new ServiceStructureBuilder(this, deployment, logger));
		}
		return builders;
	}

	/**
	 * @param path
	 *            an AUTOSAR path
	 * @return the element of that path in any of the files, or null
	 */
	Element resolve(String path) {
		// Keys are built from trimmed SHORT-NAMEs, so surrounding blanks are removed before
		// lookup; for example, " /Services/Speed " finds "/Services/Speed".
		return path == null ? null : elementsByPath.get(path.trim());
	}

	/**
	 * @param argumentPath
	 *            the path of an argument
	 * @return its TLV data id, or null
	 */
	Integer getTlvId(String argumentPath) {
		// Unlike resolve, the path is used as given, so it must match the trimmed TLV-ARGUMENT-REF
		// text exactly.
		return tlvIdsByArgumentPath.get(argumentPath);
	}

	/**
	 * @param name
	 *            an element name such as "TLV-DATA-ID-DEFINITION-SET"
	 * @return the elements of that name (among those with a SHORT-NAME) of all files
	 */
	List<Element> getElements(String name) {
		// This scans the whole index on each call and returns elements in hash order, not file
		// order; elements without a SHORT-NAME are never found.
		List<Element> found = new ArrayList<Element>();
		for (Element element : elementsByPath.values()) {
			if (element.getName().equals(name)) {
				found.add(element);
			}
		}
		return found;
	}

	private void index(Document document) {
		index(document.getRootElement(), "");
	}

	@SuppressWarnings("unchecked")
	private void index(Element element, String parentPath) {
		// An element without a SHORT-NAME passes its parent's path on unchanged; for example, a
		// root without a name, a package "Services" and in it "Speed" give "/Services" and
		// "/Services/Speed".
		String path = parentPath;
		String shortName = ArxmlUtil.childText(element, "SHORT-NAME");
		if (shortName != null) {
			path = parentPath + "/" + shortName;
			elementsByPath.put(path, element);
		}
		// Deployments are collected whether or not they have a SHORT-NAME, in document order
		// across all files.
		if ("SOMEIP-SERVICE-INTERFACE-DEPLOYMENT".equals(element.getName())) {
			deployments.add(element);
		}
		for (Element child : (List<Element>) element.getChildren()) {
			index(child, path);
		}
	}

	/**
	 * TLV-DATA-ID-DEFINITION elements (in TLV-DATA-ID-DEFINITION-SETs) give an ID to the argument
	 * named by their TLV-ARGUMENT-REF.
	 */
	@SuppressWarnings("unchecked")
	private void indexTlvIds() {
		for (Element set : getElements("TLV-DATA-ID-DEFINITION-SET")) {
			Element definitions = ArxmlUtil.child(set, "TLV-DATA-ID-DEFINITIONS");
			if (definitions == null) {
				continue;
			}
			// Every child of the wrapper is taken as a definition, whatever its element name.
			for (Element definition : (List<Element>) definitions.getChildren()) {
				String argumentPath = ArxmlUtil.childText(definition, "TLV-ARGUMENT-REF");
				// The ID may be decimal or hexadecimal; "0x1A" gives 26, while text that is not a
				// number gives null and the definition is reported as incomplete.
				Integer id = ArxmlUtil.toInteger(ArxmlUtil.childText(definition, "ID"));
				if (argumentPath != null && id != null) {
					// A later definition for the same argument replaces an earlier one.
					tlvIdsByArgumentPath.put(argumentPath, id);
				} else {
					logger.error("Incomplete TLV data id definition in " + ArxmlUtil.childText(set, "SHORT-NAME"));
				}
			}
		}
	}

	private static SAXBuilder createBuilder() {
		SAXBuilder builder = new SAXBuilder();
		// Entity expansion and the loading of external DTDs and entities are turned off, so a
		// document is built from its own content only.
		builder.setExpandEntities(false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder;
	}

	/**
	 * Reading helpers for AUTOSAR XML, whose child elements share the namespace of their parent.
	 */
	static final class ArxmlUtil {

		private ArxmlUtil() {
			// static methods only
		}

		static Element child(Element parent, String name) {
			// The lookup uses the parent's namespace, so a child in any other namespace is not
			// found.
			return parent.getChild(name, parent.getNamespace());
		}

		@SuppressWarnings("unchecked")
		static List<Element> children(Element parent, String wrapper) {
			Element list = child(parent, wrapper);
			// A missing wrapper gives an empty list, so callers can loop without a null check.
			return list == null ? Collections.<Element>emptyList() : (List<Element>) list.getChildren();
		}

		static String childText(Element parent, String name) {
			Element child = child(parent, name);
			// An element that is present but empty gives an empty string, not null.
			return child == null ? null : child.getTextTrim();
		}

		/**
		 * @return the first descendant of that name in document order, or null
		 */
		@SuppressWarnings("unchecked")
		static Element descendant(Element parent, String name) {
			// The search is depth-first: a child's whole subtree is searched before the next
			// sibling, and the parent itself is never matched.
			for (Element child : (List<Element>) parent.getChildren()) {
				if (child.getName().equals(name)) {
					return child;
				}
				Element found = descendant(child, name);
				if (found != null) {
					return found;
				}
			}
			return null;
		}

		/**
		 * Reads decimal and "0x" hexadecimal numbers.
		 *
		 * @return the number, or null for null or no number
		 */
		static Integer toInteger(String text) {
			if (text == null || text.isEmpty()) {
				return null;
			}
			try {
				// "0x10" gives 16 and "-5" gives -5; "0x" alone or "12ab" throw
				// NumberFormatException inside and give null.
				if (text.startsWith("0x") || text.startsWith("0X")) {
					return Integer.valueOf(text.substring(2), 16);
				}
				return Integer.valueOf(text);
			} catch (NumberFormatException e) {
				return null;
			}
		}

		/**
		 * @return the text of a DESC or INTRODUCTION element (English preferred), or an empty string
		 */
		static String description(Element parent, String name) {
			Element desc = child(parent, name);
			if (desc == null) {
				return "";
			}
			String any = null;
			// All descendants are scanned, so language elements are found however deeply they are
			// nested under the wrapper.
			for (java.util.Iterator<?> it = desc.getDescendants(); it.hasNext();) {
				Object node = it.next();
				if (node instanceof Element && ((Element) node).getName().startsWith("L-")) {
					Element text = (Element) node;
					String lang = text.getAttributeValue("L");
					// The first EN or FOR-ALL text wins at once; otherwise the first language text
					// of any language is remembered as the fallback.
					if ("EN".equalsIgnoreCase(lang) || "FOR-ALL".equalsIgnoreCase(lang)) {
						return text.getTextNormalize();
					}
					if (any == null) {
						any = text.getTextNormalize();
					}
				}
			}
			// Without any L- element, the normalized text of the whole wrapper is used.
			return any != null ? any : desc.getTextNormalize();
		}
	}
}
