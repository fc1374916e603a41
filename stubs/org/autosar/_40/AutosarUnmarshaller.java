// Stand-in for the AUTOSAR 4.0 classes over the published schema (only what the bus-mapping parsers use).
package org.autosar._40;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Reads one AUTOSAR 4.0 file and resolves its references: every element with a SHORT-NAME is
 * known by its AUTOSAR path (the short names of the enclosing packages and elements joined by
 * "/"), and each {@link Reference} finds its element by that path.
 */
public class AutosarUnmarshaller {

	private static JAXBContext context;

	private final Map<String, Identifiable> elementsByPath = new HashMap<String, Identifiable>();

	private final List<EcuInstance> ecuInstances = new ArrayList<EcuInstance>();

	private final List<Cluster> clusters = new ArrayList<Cluster>();

	/**
	 * Reads the file from the stream. The stream is read to the end of the AUTOSAR document and not
	 * closed.
	 *
	 * @param in
	 *            the AUTOSAR 4.0 file
	 * @throws JAXBException
	 *             if the content is not an AUTOSAR 4.0 document
	 */
	public AutosarUnmarshaller(InputStream in) throws JAXBException {
		final Map<Object, Object> parents = new IdentityHashMap<Object, Object>();
		final List<Reference<?>> references = new ArrayList<Reference<?>>();
		Unmarshaller unmarshaller = getContext().createUnmarshaller();
		unmarshaller.setListener(new Unmarshaller.Listener() {
			@Override
			public void afterUnmarshal(Object target, Object parent) {
				parents.put(target, parent);
				if (target instanceof Reference) {
					references.add((Reference<?>) target);
				}
			}
		});
		Object root = unmarshaller.unmarshal(new NonClosingStream(in));
		if (!(root instanceof Autosar)) {
			throw new JAXBException("Not an AUTOSAR 4.0 document: " + root);
		}
		for (Map.Entry<Object, Object> entry : parents.entrySet()) {
			if (entry.getKey() instanceof Identifiable) {
				Identifiable element = (Identifiable) entry.getKey();
				String path = getPath(element, parents);
				if (path != null) {
					elementsByPath.put(path, element);
				}
			}
		}
		for (Reference<?> reference : references) {
			reference.setOwner(this);
		}
		collect(((Autosar) root).getArPackages());
	}

	/**
	 * @return the ECU instances of all packages, in document order
	 */
	public List<EcuInstance> getEcuInstances() {
		return Collections.unmodifiableList(ecuInstances);
	}

	/**
	 * @return the clusters of all packages, in document order
	 */
	public List<Cluster> getClusters() {
		return Collections.unmodifiableList(clusters);
	}

	/**
	 * @param path
	 *            an absolute AUTOSAR path such as "/Cluster/CAN1/Channel"
	 * @return the element of that path, or null
	 */
	public Identifiable resolve(String path) {
		return elementsByPath.get(path);
	}

	private void collect(List<ArPackage> packages) {
		for (ArPackage arPackage : packages) {
			for (Identifiable element : arPackage.getElements()) {
				if (element instanceof EcuInstance) {
					ecuInstances.add((EcuInstance) element);
				} else if (element instanceof Cluster) {
					clusters.add((Cluster) element);
				}
			}
			collect(arPackage.getArPackages());
		}
	}

	/**
	 * The path joins the short names of the element and of its identifiable ancestors. An element
	 * whose short name or whose ancestor's short name is missing has no path.
	 */
	private static String getPath(Identifiable element, Map<Object, Object> parents) {
		Deque<String> names = new ArrayDeque<String>();
		Object current = element;
		while (current != null) {
			if (current instanceof Identifiable) {
				String shortName = ((Identifiable) current).getShortName();
				if (shortName == null) {
					return null;
				}
				names.addFirst(shortName.trim());
			}
			current = parents.get(current);
		}
		return "/" + String.join("/", names);
	}

	private static synchronized JAXBContext getContext() throws JAXBException {
		if (context == null) {
			context = JAXBContext.newInstance(Autosar.class);
		}
		return context;
	}

	/**
	 * Keeps the unmarshaller from closing the caller's stream, e.g. a zip stream with further
	 * entries.
	 */
	private static final class NonClosingStream extends java.io.FilterInputStream {

		NonClosingStream(InputStream in) {
			super(in);
		}

		@Override
		public void close() {
			// the caller closes the stream
		}
	}
}
