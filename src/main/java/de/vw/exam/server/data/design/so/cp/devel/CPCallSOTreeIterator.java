/*
 * Lists a composition's calls in depth-first pre-order through EMF's AbstractTreeIterator, taking
 * each call's children from its called list.
 */
package de.vw.exam.server.data.design.so.cp.devel;

import java.util.Collections;
import java.util.Iterator;

import org.eclipse.emf.common.util.AbstractTreeIterator;

import de.vw.exam.server.data.design.so.cp.CPCallSO;

/**
 * Walks the calls of a composition depth-first, starting with the given call itself and going
 * into the called calls in their order. A {@code null} root gives an empty walk.
 */
public class CPCallSOTreeIterator extends AbstractTreeIterator<CPCallSO> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param root the call to start with, usually the root call of a composition
	 */
	public CPCallSOTreeIterator(CPCallSO root) {
		// The root is returned first; a null root is not included and has no children, so the walk
		// is empty.
		super(root, root != null);
	}

	@Override
	protected Iterator<? extends CPCallSO> getChildren(Object object) {
		if (!(object instanceof CPCallSO)) {
			return Collections.emptyIterator();
		}
		// Iterates the called list directly, in its stored order.
		return ((CPCallSO) object).getCalled().iterator();
	}
}
