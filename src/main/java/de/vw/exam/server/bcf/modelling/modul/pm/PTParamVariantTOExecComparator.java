package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.shared.ws1.parameter.PTParameterVariantTO;

import java.util.Comparator;

/**
 * Compares the execution order, based on 'effective' values, i.e.
 * either the direct set values or the inherited value if no value is set.
 * Called on the param VARIANTS, as execution order is a property of a variant.
 *
 */
public class PTParamVariantTOExecComparator implements Comparator<PTParameterVariantTO> {
    
    /**
     * Singleton 
     */
    public static final PTParamVariantTOExecComparator INSTANCE = new PTParamVariantTOExecComparator();
    
    /**
     * Variants whose effective execution order is null sort before every variant that has one.
     */
    private static final Comparator<Integer> INTEGER_COMPARATOR = Comparator.nullsFirst(Comparator.naturalOrder());
    
    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(PTParameterVariantTO pv1, PTParameterVariantTO pv2) {
        // test on "nulity" comes first
        if (pv1 == null) {
            // Null variants go to the end, while null orders go to the front (see
            // INTEGER_COMPARATOR).
            if (pv2 == null) {
                return 0;
            } else {
                return 1;  // null greater than everything
            }
        }
        if (pv2 == null) {
            return -1;
        }
        
        // Either order may still be null when neither an explicit nor an inherited value exists.
        Integer order1 = getEffectiveExecutionOrder(pv1);
        Integer order2 = getEffectiveExecutionOrder(pv2);
        int result = INTEGER_COMPARATOR.compare(order1, order2);
        if (result != 0) {
            return result;
        }
        
        // Equal orders fall back to the name order, so the result does not depend on input order.
        return PTParamVariantTONameComparator.INSTANCE.compare(pv1, pv2);
    }
    
    /**
     * @return the *effective* value of the execution order of the passed parameter. 
     * If set explicitely, that's on the parameter,
     * but if not, the inherited execution order is used
     */
    protected Integer getEffectiveExecutionOrder(PTParameterVariantTO pv) {
        // Only null falls back to the inherited value. An explicit 0 still overrides it.
        return pv.getExecutionOrder() == null ? pv.getExecutionOrderInherited() : pv.getExecutionOrder();
    }
    
}
