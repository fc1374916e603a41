/*
 * Comparator that sorts elements by the ordinal of their detail and then by id, which makes the
 * order total.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.model;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.types.IOrderedByOrdinal;

import java.util.Comparator;

/**
 * Orders elements by the ordinal of their detail (attributes, literals, ...); elements without
 * ordinal come last, ties are ordered by id.
 */
public final class CompareElementByOrdinal implements Comparator<IElement> {

	public static final CompareElementByOrdinal INSTANCE = new CompareElementByOrdinal();

	private CompareElementByOrdinal() {
	}

	@Override
	public int compare(IElement o1, IElement o2) {
		int result = Long.compare(ordinal(o1), ordinal(o2));
		return result != 0 ? result : Long.compare(o1.getPOId(), o2.getPOId());
	}

	/**
	 * Elements without a version, or whose detail has no ordinal, get Long.MAX_VALUE and sort
	 * after all ordered ones; ordinals 2, none, 1 sort as 1, 2, none.
	 */
	private static long ordinal(IElement element) {
		// hasVersion is checked first, so getDetail, which may load the detail on demand, is not
		// called for elements without a version.
		XmElementDetailPO detail = element.hasVersion() ? element.getDetail() : null;
		if (detail instanceof IOrderedByOrdinal) {
			return ((IOrderedByOrdinal) detail).getOrdinal();
		}
		return Long.MAX_VALUE;
	}
}
