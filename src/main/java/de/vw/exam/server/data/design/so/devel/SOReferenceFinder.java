/*
 * Walks an SO and every SO it contains, reads each attribute that carries the reference
 * annotation, and turns the XML ids found there, given directly or as links in a text, into
 * database ids. These ids are kept in one insertion-ordered set. Both public collectReferences
 * methods add to that same set and return the finder, so calls can be chained and their results
 * add up until getReferences is read.
 */
package de.vw.exam.server.data.design.so.devel;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

/**
 * Collects the database ids of the model elements that serialized objects (SOs) refer to. The SO
 * models mark the attributes that refer to elements with the annotation {@link #SOURCE}: kind
 * {@value #KIND_ID} for an attribute holding an element's XML id, kind {@value #KIND_TEXT} for
 * a text with links ({@link TextWithLinksUtil}). A link to a part of an element (such as an
 * argument) counts as a reference to the element.
 */
public class SOReferenceFinder {

	/** source of the annotation marking the attributes that refer to elements */
	public static final String SOURCE = "http://www.vw.de/exam/so/references"; //$NON-NLS-1$
	/** annotation detail naming the kind of reference */
	public static final String KIND = "kind"; //$NON-NLS-1$
	/** kind of an attribute holding an element's XML id */
	public static final String KIND_ID = "id"; //$NON-NLS-1$
	/** kind of an attribute holding a text with links */
	public static final String KIND_TEXT = "text"; //$NON-NLS-1$

	/**
	 * Keeps insertion order and drops duplicates, so an element referred to twice appears once, at
	 * the place of its first reference.
	 */
	private final Set<Long> references = new LinkedHashSet<>();

	/**
	 * Adds the references of the given SO and of all SOs it contains.
	 *
	 * @param so the SO, may be {@code null}
	 * @return this finder
	 */
	public SOReferenceFinder collectReferences(EObject so) {
		if (so == null) {
			return this;
		}
		collect(so);
		// getAllContents does not return the root, which is why the root is handled just above;
		// false leaves proxies unresolved.
		for (TreeIterator<EObject> it = EcoreUtil.getAllContents(so, false); it.hasNext();) {
			collect(it.next());
		}
		return this;
	}

	/**
	 * Adds the references of a text with links.
	 *
	 * @param text the text in database form, may be {@code null}
	 * @return this finder
	 */
	public SOReferenceFinder collectReferences(String text) {
		for (String xmlId : TextWithLinksUtil.getReferences(text)) {
			addId(xmlId);
		}
		return this;
	}

	/**
	 * @return the database ids collected so far (a live, modifiable set)
	 */
	public Set<Long> getReferences() {
		return references;
	}

	private void collect(EObject so) {
		for (EAttribute attribute : so.eClass().getEAllAttributes()) {
			String kind = EcoreUtil.getAnnotation(attribute, SOURCE, KIND);
			// Attributes without the annotation detail are not references, and unset attributes
			// are skipped so that their default values are not collected.
			if (kind == null || !so.eIsSet(attribute)) {
				continue;
			}
			Object value = so.eGet(attribute);
			// A many-valued attribute gives each of its values as a separate reference.
			if (value instanceof Collection<?>) {
				for (Object v : (Collection<?>) value) {
					collect(kind, v);
				}
			} else {
				collect(kind, value);
			}
		}
	}

	private void collect(String kind, Object value) {
		// Only non-empty strings are read; other values, and kinds other than id or text, add
		// nothing.
		if (!(value instanceof String) || ((String) value).isEmpty()) {
			return;
		}
		if (KIND_ID.equals(kind)) {
			addId((String) value);
		} else if (KIND_TEXT.equals(kind)) {
			collectReferences((String) value);
		}
	}

	private void addId(String xmlId) {
		if (IdUtil.isPOId(xmlId)) {
			references.add(IdUtil.asPO(xmlId));
			return;
		}
		// An id that is not itself a database-object id may be the id of a part such as an
		// argument, so its element's id is tried and counted instead; anything else is dropped.
		String elementId = IdUtil.convertXML2XMLElement(xmlId);
		if (elementId != null && IdUtil.isPOId(elementId)) {
			references.add(IdUtil.asPO(elementId));
		}
	}
}
