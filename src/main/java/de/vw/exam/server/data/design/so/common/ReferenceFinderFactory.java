/*
 * Chooses how to search by the runtime type of the content and returns the ids of the elements it
 * refers to.
 */
package de.vw.exam.server.data.design.so.common;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

import de.vw.exam.server.data.design.so.devel.SOReferenceFinder;

/**
 * Finds the model elements that the content of an element refers to, whatever form the content
 * has: a serialized object (SO) tree or a text with links.
 */
public final class ReferenceFinderFactory {

	private ReferenceFinderFactory() {
	}

	/**
	 * @param object an SO, a text with links, or {@code null}
	 * @return the database ids of the elements referred to; empty for {@code null} and for
	 *         objects of other kinds
	 */
	public static Set<Long> collectReferences(Object object) {
		if (object instanceof EObject) {
			// A new finder per call, so no results carry over between calls.
			return new SOReferenceFinder().collectReferences((EObject) object).getReferences();
		}
		if (object instanceof String) {
			return new SOReferenceFinder().collectReferences((String) object).getReferences();
		}
		// Any other type, null included, gives a new empty set.
		return new LinkedHashSet<>();
	}
}
