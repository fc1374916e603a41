package de.vw.exam.server.data.design.so.common;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

import de.vw.exam.server.data.design.so.devel.SOReferenceFinder;
import de.vw.exam.server.data.design.so.tag.TagPackage;
import de.vw.exam.server.data.design.so.tag.devel.TagAssignmentsReferenceFinder;
import de.vw.exam.server.data.design.so.vm.VmPackage;
import de.vw.exam.server.data.design.so.vm.devel.VMReferenceFinder;

/**
 * Finds the model elements that the content of an element refers to, whatever form the content
 * has: a serialized object (SO) tree or a text with links.
 */
public final class ReferenceFinderFactory {

	private ReferenceFinderFactory() {
	}

	/**
	 * @param so an SO of any package
	 * @return a new finder for references of that SO
	 */
	private static SOReferenceFinder getReferenceFinder(EObject so) {
		if (so.eClass().getEPackage() == TagPackage.eINSTANCE) {
			return new TagAssignmentsReferenceFinder();
		}
		if (so.eClass().getEPackage() == VmPackage.eINSTANCE) {
			return new VMReferenceFinder();
		}
		return new SOReferenceFinder();
	}

	/**
	 * @param object an SO, a text with links, or {@code null}
	 * @return the database ids of the elements referred to; empty for {@code null} and for
	 *         objects of other kinds
	 */
	public static Set<Long> collectReferences(Object object) {
		if (object instanceof EObject) {
			EObject so = (EObject) object;
			return getReferenceFinder(so).collectReferences(so).getReferences();
		}
		if (object instanceof String) {
			return new SOReferenceFinder().collectReferences((String) object).getReferences();
		}
		return new LinkedHashSet<>();
	}
}
