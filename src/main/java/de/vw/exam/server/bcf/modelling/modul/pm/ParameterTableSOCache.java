/*
 * Lazily builds parameter table SOs for ids looked up in the element map given at construction,
 * and keeps them keyed by id. Call addAll with the needed ids before getSO, since getSO only reads
 * the cache and returns null for ids never added.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.fullname.FullNameParentHierarchyFetcher;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.so.pt.PTParameterTableSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ParameterTableSOCache {

    private final Map<Long, PTParameterTableSO> map = new HashMap<>();
    /**
     * Read once per cache instance and shared by every full-name fetcher built in addAll.
     */
    private final ParentHierarchy parentHierarchy = AuthModelHolder.getAuthAccess().getParentHierarchy();
    private final Map<Long, IElement> pts;

    public ParameterTableSOCache(Map<Long, IElement> pts) {
        this.pts = pts;
    }

    public void addAll(Collection<Long> ptIds) {
        for (final Long ptId : ptIds) {
            // computeIfAbsent builds each id once, so repeated or already cached ids cost nothing.
            // An id missing from pts throws, ending the loop, but ids cached before it stay.
            map.computeIfAbsent(ptId, (pId) -> {
                final IElement element = pts.get(pId);
                if (element == null) {
                    throw new NonExistentElementException(pId, ElementKind.PARAMETER_TABLE);
                }
                final XmElementDetailPO detail = element.getDetail();
                final IFullNameFetcher fn = new FullNameParentHierarchyFetcher(parentHierarchy, element.getPOId());
                return SOGetterSetter.getParameterTableSO(fn, detail);
            });
        }
    }

    public PTParameterTableSO getSO(Long ptId) {
        return this.map.get(ptId);
    }
}
