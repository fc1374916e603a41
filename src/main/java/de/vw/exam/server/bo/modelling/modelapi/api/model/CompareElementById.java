/*
 * Comparator that sorts elements ascending by element id, shared through one stateless instance.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.model;

import java.util.Comparator;

/**
 * Orders elements by their id.
 */
public final class CompareElementById implements Comparator<IElement> {

	public static final CompareElementById INSTANCE = new CompareElementById();

	private CompareElementById() {
	}

	@Override
	public int compare(IElement o1, IElement o2) {
		// Both ids are unboxed, so a null id throws NullPointerException.
		return Long.compare(o1.getPOId(), o2.getPOId());
	}
}
