/*
 * Builds on EMF's AbstractTreeIterator, which calls getChildren for each step it reaches and walks
 * the returned iterators depth-first. next counts the steps it returns, so the count is also the
 * line of the current step.
 */
package de.vw.exam.server.data.design.so.sd.devel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.AbstractTreeIterator;

import de.vw.exam.server.data.design.so.sd.SDAltSO;
import de.vw.exam.server.data.design.so.sd.SDContainerStepSO;
import de.vw.exam.server.data.design.so.sd.SDStepSO;
import de.vw.exam.server.data.design.so.sd.SDTrySO;

/**
 * Walks the steps of a sequence diagram depth-first in the order they are drawn, starting with
 * the given step itself: a container's contained steps, then the alternatives of an alt step,
 * then the catch blocks and the finally block of a try step. {@link #prune()} skips the children
 * of the step returned last. A {@code null} root gives an empty walk.
 * <p>
 * {@link #getLineNumber()} tells the line of the step returned last, as the diagram shows its
 * steps one per line below the root step: the root step is line 0, the first step in it line 1.
 */
public class SDStepSOTreeIterator extends AbstractTreeIterator<SDStepSO> {

	private static final long serialVersionUID = 1L;

	/** line of the step returned last; -1 before the first step */
	private int lineNumber = -1;

	/**
	 * @param root the step to start with, usually the root step of a diagram
	 */
	public SDStepSOTreeIterator(SDStepSO root) {
		// The second argument makes the root the first step returned. For a null root it is false,
		// and getChildren(null) gives nothing, so the walk is empty.
		super(root, root != null);
	}

	@Override
	public SDStepSO next() {
		SDStepSO step = super.next();
		// Counting after super.next makes the first call set the line to 0, the root's line. Steps
		// skipped by prune are never returned and so take no line.
		lineNumber++;
		return step;
	}

	/**
	 * @return line of the step returned last by {@link #next()}; -1 before the first call
	 */
	public Integer getLineNumber() {
		return Integer.valueOf(lineNumber);
	}

	@Override
	protected Iterator<? extends SDStepSO> getChildren(Object object) {
		if (!(object instanceof SDContainerStepSO)) {
			return Collections.emptyIterator();
		}
		// The order of adding is the order of walking: contained steps, then alternatives, then
		// catches, then finally. Null entries are dropped, so the walk never returns null.
		List<SDStepSO> children = new ArrayList<>();
		addAll(children, ((SDContainerStepSO) object).getContainedSteps());
		if (object instanceof SDAltSO) {
			addAll(children, ((SDAltSO) object).getAltNext());
		}
		if (object instanceof SDTrySO) {
			SDTrySO trySO = (SDTrySO) object;
			addAll(children, trySO.getCatch());
			if (trySO.getFinally() != null) {
				children.add(trySO.getFinally());
			}
		}
		return children.iterator();
	}

	private static void addAll(List<SDStepSO> children, List<? extends SDStepSO> steps) {
		for (SDStepSO step : steps) {
			if (step != null) {
				children.add(step);
			}
		}
	}
}
