package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.types.IOrderedByOrdinal;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.ordinals.Algorithms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SortOrderedUtil 
{
	private SortOrderedUtil() {}
	
	/**
	 * Dieses ist die Methode, welche die Änderung des Ordinals für IOrderedByOrdinal vornimmt.
	 * @param parentId die Id des Parents, welcher im Modell Ordinal ändert (z.B. KGA)
	 * @param parentFullName um ggf. Fehler zu werfen
	 * @return die Liste mit allen Ids der Elemente, die deren Ordinal geändert haben (in der gegebenen Sortierung);
	 * leer, wenn nichts geändert wird oder kein SaveContext gegeben ist
	 */
	public static Collection<Long> sortOrderedChildPOs(SaveContext ctx, List<? extends XmElementDetailPO> sorted, Long parentId, IFullNameFetcher parentFullName)
	{
		final int size = sorted.size();
		final Collection<Long> result = new ArrayList<>(size);
		final int[] ordinals = new int[size];
		final IOrderedByOrdinal[] objs = new IOrderedByOrdinal[size];
		
		// With zero or one child there is nothing to reorder, so the result is empty and parent
		// ids are not checked.
		if (size<=1) {
			return result;
		}
		
		for (int i=0; i<size; i++) {
			XmElementDetailPO po = sorted.get(i);

			// Überprüfung: alle Kinder dürfen nur vom gleichen Element kommen
			if (!parentId.equals(po.getParentId())) {
				// Every child must belong to parentId. The check runs before any ordinal is
				// written, so a wrong child leaves all ordinals unchanged.
				throw new IllegalParameterException(RejectedOperation.CHANGE_ORDER, "Wrong child given", parentFullName);
			}

			// Ermittlung: jedes Kind as IOrderedByOrdinal
			IOrderedByOrdinal child = (IOrderedByOrdinal) po;
			// objs and ordinals share index i, so each ordinal stays paired with its object in
			// list order.
			objs[i] = child;

			// Ordinale
			final int ordinal = child.getOrdinal();
			ordinals[i] = ordinal;
		}
		
		// ordinals is changed in place. Only entries that differ afterwards are written back
		// below.
		Algorithms.recalculateOrdinals(ordinals, null);
		
		for (int i=0; i<size; i++) {
			IOrderedByOrdinal obj = objs[i];
			final int ordinal = ordinals[i];
			// Without a ctx the ordinal is still set on the object, but nothing is recorded and
			// the result stays empty.
			if (ordinal!=obj.getOrdinal()) {
				obj.setOrdinal(ordinal);
				if (ctx!=null) {
					XmElementDetailPO detail = (XmElementDetailPO) obj;
					ctx.addModifyElement(detail);
					result.add(IdUtilPO.asPO(detail));
				}
			}
		}
		
		return result;
	}
}
