/*
 * Checks SDStepSOTreeIterator, which walks sequence diagram steps depth first in drawing order.
 * Each step comes first, then its contained steps, then its alt branches, catch blocks and finally
 * block. getLineNumber gives the zero-based position of the step last returned by next, and -1
 * before the first call. prune skips the children of the step just returned, and a null root
 * yields nothing.
 */
package de.vw.exam.server.data.design.so.sd.devel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.vw.exam.server.data.design.so.sd.SDAltSO;
import de.vw.exam.server.data.design.so.sd.SDContainerStepSO;
import de.vw.exam.server.data.design.so.sd.SDStepSO;
import de.vw.exam.server.data.design.so.sd.SDTrySO;
import de.vw.exam.server.data.design.so.sd.SdMeta;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The walk over sequence diagram steps in drawing order, with the line numbers that the search
 * and the comparison of legacy flows report.
 */
class SDStepSOTreeIteratorTest {

	/**
	 * Sets the local id and, when a parent is given, appends the step to the parent's contained
	 * steps. Alt branches, catches and the finally block are attached separately because they are
	 * held in other features.
	 */
	private static <T extends SDStepSO> T step(T step, String id, SDContainerStepSO parent) {
		step.setLocalId(id);
		if (parent != null) {
			parent.getContainedSteps().add(step);
		}
		return step;
	}

	@Test
	void stepsInDrawingOrderWithLines() {
		SDContainerStepSO root = step(SdMeta.FACTORY.createSDReturnSO(), "root", null);
		SDAltSO alt = step(SdMeta.FACTORY.createSDAltSO(), "alt", root);
		step(SdMeta.FACTORY.createSDEmptyStepSO(), "inAlt", alt);
		// The else branch is held outside the alt's contained steps, yet the walk still visits
		// inAlt before else.
		alt.getAltNext().add(step(SdMeta.FACTORY.createSDAltNextSO(), "else", null));
		step(SdMeta.FACTORY.createSDEmptyStepSO(), "inElse", alt.getAltNext().get(0));
		SDTrySO tryStep = step(SdMeta.FACTORY.createSDTrySO(), "try", root);
		step(SdMeta.FACTORY.createSDEmptyStepSO(), "inTry", tryStep);
		tryStep.getCatch().add(step(SdMeta.FACTORY.createSDCatchSO(), "catch", null));
		tryStep.setFinally(step(SdMeta.FACTORY.createSDFinallySO(), "finally", null));
		step(SdMeta.FACTORY.createSDOperationCallSO(), "last", root);

		List<String> walk = new ArrayList<>();
		List<Integer> lines = new ArrayList<>();
		SDStepSOTreeIterator it = new SDStepSOTreeIterator(root);
		// Before next is called no step has been returned, so the line number is -1.
		assertEquals(-1, it.getLineNumber().intValue());
		while (it.hasNext()) {
			walk.add(it.next().getLocalId());
			lines.add(it.getLineNumber());
		}
		assertEquals(List.of("root", "alt", "inAlt", "else", "inElse", "try", "inTry", "catch", "finally", "last"), walk);
		// Each step counts as one line, so a step's line number equals its index in the walk.
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), lines);

		it = new SDStepSOTreeIterator(root);
		it.next();
		it.next();
		// After next has returned alt, pruning skips inAlt, else and inElse, so try comes next.
		it.prune();
		assertEquals("try", it.next().getLocalId());
		assertFalse(new SDStepSOTreeIterator(null).hasNext());
	}
}
