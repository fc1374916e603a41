/*
 * Orders parameter TOs by ordinal (smaller first), then by name text, then by numeric PO id, so
 * that parameters with equal ordinal and name still get a fixed order; the single shared instance
 * holds no state.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.parameter.PTParameterTO;

import java.util.Comparator;

/**
 * Comparator for parameters. Sorted by ordinal, then alphabetical, then by id.
 *
 */
public class PTParamTOOrdinalComparator implements Comparator<PTParameterTO> {

    /**
     * Singleton instance
     */
    public static final PTParamTOOrdinalComparator INSTANCE = new PTParamTOOrdinalComparator();

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(PTParameterTO o1, PTParameterTO o2) {
        // Negative when o1's ordinal is lower; for example, ordinals 3 and 5 give -2, so o1 sorts
        // first.
        int result = o1.getOrdinal() - o2.getOrdinal();
        if (result == 0) {
            String name1 = o1.getNameText();
            String name2 = o2.getNameText();
            result = name1.compareTo(name2);
            if (result == 0) {
                // Ids are compared as PO ids, not as XML strings; this step is reached only when
                // both ordinal and name tie.
                result = IdUtil.asPO(o1.getId()).compareTo(IdUtil.asPO(o2.getId()));
            }
        }
        return result;
    }

}
