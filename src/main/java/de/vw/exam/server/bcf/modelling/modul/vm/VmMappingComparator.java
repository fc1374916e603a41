/*
 * Orders mapping transfer objects by the ordinal of the mapping variable each one refers to. Both
 * referred attribute ids are converted with IdUtil.asPO and looked up in the map given to the
 * constructor. Mappings whose variable is not in the map sort before all others and tie with each
 * other.
 */
package de.vw.exam.server.bcf.modelling.modul.vm;

import de.vw.exam.server.data.design.po.mappings.XmMappingVariablePO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.varmapping.VMMappingTO;

import java.util.Comparator;
import java.util.Map;

/**
 * Comparator to sort VMMappingTOs by the ordinal field of their referred mapping variable; mappings without a known
 * mapping variable come first.
 */
public class VmMappingComparator implements Comparator<VMMappingTO> {
    
    /**
     * Lookup table from persistent id to element detail, used as passed in; the entries reached
     * through referred attributes are cast to XmMappingVariablePO.
     */
    private final Map<Long, XmElementDetailPO> poMap;
    
    
    public VmMappingComparator(Map<Long, XmElementDetailPO> poMap) {
        this.poMap = poMap;
    }


    @Override
    public int compare(VMMappingTO o1, VMMappingTO o2) {
        // The TO id is converted to the map's Long key; a missing entry yields null, which the
        // checks below treat as an unknown variable.
        XmMappingVariablePO p1 = (XmMappingVariablePO) poMap.get(IdUtil.asPO(o1.getReferredAttribute().getId()));
        XmMappingVariablePO p2 = (XmMappingVariablePO) poMap.get(IdUtil.asPO(o2.getReferredAttribute().getId()));
        // Unknown before known: with p1 missing and p2 present the result is -1, so o1 sorts
        // first.
        if (p1 == null) {
            if (p2 == null) {
                return 0;
            } else {
                return -1;
            }
        } else {
            if (p2 == null) {
                return 1;
            } else {
                // Example: ordinals 3 and 5 give -1, and equal ordinals give 0, leaving their
                // relative order to the sort.
                return Integer.compare(p1.getOrdinal(), p2.getOrdinal());
            }
        }
    }

}
