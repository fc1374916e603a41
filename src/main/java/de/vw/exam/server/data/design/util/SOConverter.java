/*
 * Keeps fixed save and load options, set up once in the static block, and uses a fresh in-memory
 * XMI resource for every call. Saving attaches the tree to the resource, writes it to bytes,
 * escapes the characters that XML 1.1 accepts only as references, and detaches the tree again.
 * Loading reads the bytes, checks the root's class and detaches the root before returning it.
 */
package de.vw.exam.server.data.design.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

import de.vw.exam.server.data.design.so.common.SOEcorePackagesInitializer;

/**
 * Converts serialized objects (SOs, EMF objects of the packages below
 * {@code de.vw.exam.server.data.design.so}) to their stored form and back.
 * <p>
 * The stored form is an EMF XMI document in UTF-8, one SO tree per document. It is stable:
 * equal SO trees give equal strings, so a checksum over the UTF-8 bytes of the string
 * ({@link #doSerializeSO(EObject)}) identifies the content. An empty or {@code null} stored
 * form stands for "no SO".
 */
public class SOConverter {

	/** URI of the transient resources used for (de)serialization */
	private static final URI SO_URI = URI.createURI("so.xmi"); //$NON-NLS-1$

	/**
	 * Filled only in the static block below and then passed unchanged to every save or load.
	 */
	private static final Map<Object, Object> SAVE_OPTIONS = new HashMap<>();
	private static final Map<Object, Object> LOAD_OPTIONS = new HashMap<>();

	/** characters of texts that XML 1.1 takes only as character references */
	private static final Pattern RESTRICTED = Pattern.compile("[\\u007F-\\u009F\\u2028]"); //$NON-NLS-1$

	static {
		SOEcorePackagesInitializer.init();
		SAVE_OPTIONS.put(XMLResource.OPTION_ENCODING, StandardCharsets.UTF_8.name());
		SAVE_OPTIONS.put(XMLResource.OPTION_FORMATTED, Boolean.FALSE);
		// With no type information and no formatting, the output depends only on the tree's
		// content, which is what keeps equal trees giving equal strings.
		SAVE_OPTIONS.put(XMLResource.OPTION_SAVE_TYPE_INFORMATION, Boolean.FALSE);
		// XML 1.1 can carry the control characters users paste into texts (e.g. vertical tabs)
		SAVE_OPTIONS.put(XMLResource.OPTION_XML_VERSION, "1.1"); //$NON-NLS-1$
		LOAD_OPTIONS.put(XMLResource.OPTION_ENCODING, StandardCharsets.UTF_8.name());
		LOAD_OPTIONS.put(XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, Boolean.FALSE);
	}

	/**
	 * Serializes an SO tree into its stored form.
	 *
	 * @param so root of the SO tree; the tree is not changed
	 * @return the XMI document as string
	 * @throws IOException if EMF cannot write the tree
	 */
	public String doSerializeSO(EObject so) throws IOException {
		Resource resource = new XMIResourceImpl(SO_URI);
		// A free root is put into the resource for the save and taken out again; an object
		// held elsewhere (container or another resource) is saved as a copy and stays where it is.
		boolean free = so.eContainer() == null && so.eResource() == null;
		// Copying leaves a contained object in place, since adding it to the resource would take
		// it out of its container.
		EObject root = free ? so : EcoreUtil.copy(so);
		resource.getContents().add(root);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			resource.save(out, SAVE_OPTIONS);
			// EMF writes these raw, but XML 1.1 reads them only as references (or as line ends)
			return RESTRICTED.matcher(new String(out.toByteArray(), StandardCharsets.UTF_8))
				.replaceAll(m -> "&#x" + Integer.toHexString(m.group().charAt(0)) + ";"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			// Clearing the contents detaches a free root again, so the caller's object has no
			// resource after the call.
			resource.getContents().clear();
		}
	}

	/**
	 * Reads the SO stored in the detail column of a persistent object.
	 *
	 * @param serialized stored form, see {@link #doSerializeSO(EObject)}
	 * @param poClass class of the persistent object holding the stored form (for the error message)
	 * @param elementId id of the element the stored form belongs to (for the error message)
	 * @param soClass expected class of the SO
	 * @return the SO, detached from any resource, or {@code null} if serialized is {@code null} or empty
	 * @throws SOConvertionException if the stored form cannot be read or holds another class
	 */
	public <T extends EObject> T deserializeSO(String serialized, Class<?> poClass, long elementId, Class<T> soClass) {
		if (serialized == null || serialized.isEmpty()) {
			return null;
		}
		Resource resource = new XMIResourceImpl(SO_URI);
		try {
			// The string is turned back into UTF-8 bytes, which matches the encoding named in the
			// load options.
			resource.load(new ByteArrayInputStream(serialized.getBytes(StandardCharsets.UTF_8)), LOAD_OPTIONS);
		} catch (IOException | RuntimeException e) {
			throw new SOConvertionException(poClass, elementId, soClass.getName(), e);
		}
		// A document without a root counts as no SO, the same as an empty string.
		if (resource.getContents().isEmpty()) {
			return null;
		}
		EObject root = resource.getContents().get(0);
		if (!soClass.isInstance(root)) {
			throw new SOConvertionException(poClass, elementId, soClass.getName(),
				new ClassCastException(root.eClass().getInstanceClassName()));
		}
		resource.getContents().clear();
		return soClass.cast(root);
	}
}
