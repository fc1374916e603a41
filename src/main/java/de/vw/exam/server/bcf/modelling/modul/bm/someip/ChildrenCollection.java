/*
 * Sorts a parent's child elements into those to restore and those to delete while they are matched
 * against incoming data. The constructor copies the ids of existing and deleted children into
 * sets, which drops duplicates. It then loads each child's element version: existing ones through
 * the model API, deleted ones through their newest version from the version-config API. Callers
 * report each matched id through setMatch and then read the restore and delete sets. These sets
 * reflect only the matches made up to that point.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ChildrenCollection {

    private final ApiSessionLogger asl;
    /**
     * Element version per element id for both existing and deleted children. An id in both lists
     * keeps the deleted entry, because deleted children are loaded second.
     */
    private Map<Long,IElementVersionPO> details;
    private Set<Long> existing;
    private Set<Long> deleted;
    private Set<Long> matched;

    /**
     * The session logger must already carry the model API, the version-config API and the session
     * id, because loading runs here in the constructor.
     */
    protected ChildrenCollection(ApiSessionLogger asl, List<Long> idsExisting, List<Long> idsDeleted) {
        this.asl = asl;
        this.details = new HashMap<>();
        this.existing = new HashSet<>();
        this.existing.addAll(idsExisting);
        this.deleted = new HashSet<>();
        this.deleted.addAll(idsDeleted);
        this.matched  = new HashSet<>();
        loadDetails();
    }

    private void loadDetails() {
        if (!existing.isEmpty()) {
            Map<Long, IElement> existingPOs = asl.getModelApi().findElementsById(existing, null, true);
            for (Map.Entry<Long, IElement> po : existingPOs.entrySet()) {
                details.put(po.getKey(), po.getValue().getIElementVersionPO());
            }
        }
        if (!deleted.isEmpty()) {
            List<XmElementVersionPO> latestVersions =
                    asl.getVersionConfApi().findNewestElementVersion(asl.getSessionId(), deleted);
            List<IdObjBranchVersion> versionIds =
                    latestVersions.stream().map(velem -> velem.getId()).collect(Collectors.toList());
            Map<IdObjBranchVersion, IElement> deletedPOs =
                    asl.getVersionConfApi().findElementsByIdVersions(asl.getSessionId(), versionIds, null, true);
            for (Map.Entry<IdObjBranchVersion, IElement> po : deletedPOs.entrySet()) {
                Long delElementID = po.getKey().getElementId();
                details.put(delElementID, po.getValue().getIElementVersionPO());
            }
        }
    }

    protected List<IElementVersionPO> getDetails() {
        List<IElementVersionPO> childList = new ArrayList<>(details.values());
        // Sorted by element id so the order does not depend on hash map iteration.
        childList.sort((d1, d2) -> Long.compare(d1.getId().getElementId(), d2.getId().getElementId()));
        return childList;
    }

    /**
     * Ids in neither list are ignored, so matched stays a subset of existing plus deleted.
     */
    protected void setMatch(Long matchedId) {
        if (existing.contains(matchedId) || deleted.contains(matchedId)) {
            matched.add(matchedId);
        }
    }

    /**
     * Deleted children that were matched; for example, deleted {3,4} with matched {4} gives {4}.
     */
    protected Set<Long> getIdsForRestore() {
        Set<Long> result = new HashSet<>(deleted);
        result.retainAll(matched);
        return result;
    }

    /**
     * Existing children that were not matched; for example, existing {1,2} with matched {2} gives
     * {1}.
     */
    protected Set<Long> getIdsForDelete() {
        Set<Long> result = new HashSet<>(existing);
        result.removeAll(matched);
        return result;
    }
}
