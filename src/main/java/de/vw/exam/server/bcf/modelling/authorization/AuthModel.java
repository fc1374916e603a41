package de.vw.exam.server.bcf.modelling.authorization;

import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.shared.common.exception.NonExistentVersionException;
import de.vw.exam.shared.ecore.util.CollectionUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The knowledge of a client of the model API: The known visibility for each element id.
 *
 * @generated NOT
 */
public class AuthModel {

    private final Map<Long, Boolean> knownVisibilities = new HashMap<Long, Boolean>();

    private final AuthAccess authAccess;

    private final IModelAPI modelAPI;

    private final IVersionConfigAPI versionConfigAPI;

    /**
     * @param modelAPI the api to get the short-living modell from.
     * @param vcAPI provide methods to check versionconfigs
     * @param authAccess the api to get/set freshness from.
     */
    public AuthModel(IModelAPI modelAPI, IVersionConfigAPI vcAPI, AuthAccess authAccess) {
        this.authAccess = authAccess;
        this.modelAPI = modelAPI;
        this.versionConfigAPI = vcAPI;
    }

    /**
     * @param elementIds
     * @return a subset of the given ids, but contains only ids of unvisibles elements.
     * @see AuthAccess#isVisible(Collection)
     */
    public Set<Long> isVisible(Collection<Long> elementIds) {
        return isVisible(elementIds, true);
    }

    /**
     * construct the parents-list from the modelAPI.
     *
     * @param elementIds
     * @param loadPOs
     * @return a subset of the given ids, but contains only ids of unvisibles elements.
     * @see AuthAccess#isVisible(Collection)
     */
    public Set<Long> isVisible(Collection<Long> elementIds, boolean loadPOs) {
        Set<Long> unvisible = null;
        if (collectParentHierarchy(elementIds, loadPOs)) {
            unvisible = loadFromAPI(elementIds);
        } else {
            unvisible = loadFromMap(elementIds);
        }
        return unvisible;
    }

    /**
     * A convenient method that reduces cache fault.
     *
     * @param elementIds
     * @param elementMap
     */
    public void collectVisibilities(Collection<Long> elementIds, Map<Long, ? extends IElement> elementMap) {
        HashSet<Long> unknownIds = collectParentHierarchy(elementIds, elementMap);
        loadFromAPI(unknownIds);
    }

    /**
     * @param elementId
     * @return whether this element is visible.
     * @see AuthAccess#isVisible(Collection)
     */
    public boolean isVisible(Long elementId) {
        return isVisible(Collections.singleton(elementId)).isEmpty();
    }

    /**
     * @param elementIds
     * @return a subset of the given ids, but contains only ids of unvisibles elements.
     * @see AuthAccess#isVisible(Collection)
     */
    private Set<Long> loadFromMap(Collection<Long> elementIds) {
        Set<Long> unvisible = new HashSet<Long>();
        for (Long elementId : elementIds) {
            if (Boolean.FALSE.equals(knownVisibilities.get(elementId))) {
                unvisible.add(elementId);
            }
        }
        return unvisible;
    }

    /**
     * @param elementIds
     * @return a subset of the given ids, but contains only ids of unvisibles elements.
     * @see AuthAccess#isVisible(Collection)
     */
    private Set<Long> loadFromAPI(Collection<Long> elementIds) {
        Set<Long> unvisible = authAccess.isVisible(elementIds);
        for (Long elementId : elementIds) {
            if (unvisible.contains(elementId)) {
                knownVisibilities.put(elementId, Boolean.FALSE);
            } else {
                knownVisibilities.put(elementId, Boolean.TRUE);
            }
        }
        return unvisible;
    }

    /**
     * @param elementIds
     * @return a set of the given ids, but contains only ids of unreadable elements.
     * @see AuthAccess#isReadable(Collection)
     */
    public Set<Long> isReadable(Collection<Long> elementIds) {
        collectParentHierarchy(elementIds);
        Set<Long> unreadable = authAccess.isReadable(elementIds);
        for (Long elementId : elementIds) {
            if (!unreadable.contains(elementId)) {
                knownVisibilities.put(elementId, Boolean.TRUE);
            }
        }
        return unreadable;
    }

    /**
     * @param elementId
     * @return whether this element is readable.
     * @see AuthAccess#isReadable(Long)
     */
    public boolean isReadable(Long elementId) {
        return isReadable(Collections.singleton(elementId)).isEmpty();
    }

    /**
     * @param elementIds
     * @return set of elements that are not writeable.
     * @see AuthAccess#isWritable(Collection)
     */
    public Set<Long> isWritable(Collection<Long> elementIds) {
        collectParentHierarchy(elementIds);
        Set<Long> unreadable = authAccess.isWritable(elementIds);
        for (Long elementId : elementIds) {
            if (!unreadable.contains(elementId)) {
                knownVisibilities.put(elementId, Boolean.TRUE);
            }
        }
        return unreadable;
    }

    /**
     * @param elementId
     * @return 'true' if the given element is writeable. Otherwise 'false'.
     * @see AuthAccess#isWritable(Long)
     */
    public boolean isWritable(Long elementId) {
        return isWritable(Collections.singleton(elementId)).isEmpty();
    }

    /**
     * Calculate aggregation state.
     * @param elementIds
     * @return true if some ids were not yet in {@link #knownVisibilities}
     */
    private boolean collectParentHierarchy(Collection<Long> elementIds) {
        return collectParentHierarchy(elementIds, true);
    }

    /**
     * Calculate aggregation state.
     * @param elementIds
     * @param loadPOs
     * @return true if some ids were not yet in {@link #knownVisibilities}
     */
    private boolean collectParentHierarchy(Collection<Long> elementIds, boolean loadPOs) {
        HashSet<Long> unknownIds = new HashSet<Long>(elementIds);
        unknownIds.removeAll(knownVisibilities.keySet());

        if (!unknownIds.isEmpty()) {
            // get a list of all parents to adjust our visibilities.
            modelAPI.addParentHierarchy(unknownIds, authAccess.getParentHierarchy(), loadPOs);
            return true;
        }
        return false;
    }

    /**
     * Remove ids under knownVisibilities from the given elementIds.
     * Calculate aggregation state upon the remaining elementIds.
     *
     * @param elementIds
     * @param elementMap
     * @return the unknownIds where visibility is not yet determined.
     */
    private HashSet<Long> collectParentHierarchy(Collection<Long> elementIds, Map<Long, ? extends IElement> elementMap) {
        HashSet<Long> unknownIds = new HashSet<Long>(elementIds);
        unknownIds.removeAll(knownVisibilities.keySet());

        if (!unknownIds.isEmpty()) {
            Set<Long> relevantIds = collectKnownParentHierarchy(unknownIds, elementMap);

            // get a list of all parents to adjust our visibilities.
            modelAPI.addParentHierarchy(relevantIds, authAccess.getParentHierarchy());
        }
        return unknownIds;
    }

    /**
     * Calculated the hierarchy cache, if element-map is not null, take parents from there.
     *
     * @param ids ids to get hierarchy of, must not be null.
     * @param elementMap provides parent-infos cache
     * @return collected parent hierarchy
     */
    private static Set<Long> collectKnownParentHierarchy(Set<Long> ids, Map<Long, ? extends IElement> elementMap) {
        if (elementMap == null || elementMap.isEmpty()) {
            return CollectionUtil.newSet(ids);
        }

        final Set<Long> relevantIds = CollectionUtil.newSet(ids.size() * 2 + 20);

        for (Long referencedId : ids) {
            Long currentId = referencedId;
            while (relevantIds.add(currentId)) {
                IElement current = elementMap.get(currentId);
                if (current == null || !current.hasVersion()) {
                    break;
                }
                currentId = current.getVersion().getParentId();
                if (currentId == null) {
                    break;
                }
            }
        }
        return relevantIds;
    }

    /**
     * @param elementIds
     * @throws AuthorizationViolationException if an element is not visible.
     */
    public void checkVisible(Collection<Long> elementIds) {
        collectParentHierarchy(elementIds);
        authAccess.checkVisible(elementIds);
        addVisibleElements(elementIds);
    }

    /**
     * Check whether the given elements are deleted, if then throw an {@link NonExistentVersionException}.
     * This if more accurate than the {@link AuthorizationViolationException} of {@link #checkVisible(Collection)},
     * because of historization.
     *
     * @param elementIds
     * @throws NonExistentVersionException
     */
    public void checkDeleted(Collection<Long> elementIds) {
        Collection<Long> deleted = isDeleted(elementIds);

        if (!deleted.isEmpty()) {
            throw new NonExistentVersionException(deleted);
        }
    }

    /**
     * Check whether the given elements are deleted.
     * This if more accurate than the {@link AuthorizationViolationException} of {@link #checkVisible(Collection)},
     * because of historization.
     *
     * @param elementIds
     * @return the subset of the given elementIds that are deleted.
     */
    public Collection<Long> isDeleted(Collection<Long> elementIds) {
        Map<Long, IElement> elements = modelAPI.getElementsById(elementIds);
        Collection<Long> deleted = new HashSet<Long>();
        for (Long id : elementIds) {
            IElement element = elements.get(id);
            if (element == null || !element.hasVersion()) {
                deleted.add(id);
            }
        }
        return deleted;
    }

    private void addVisibleElements(Collection<Long> elementIds) {
        for (Long id : elementIds) {
            knownVisibilities.put(id, Boolean.TRUE);
        }
    }

    /**
     * @param elementIds
     * @throws AuthorizationViolationException if an element is not readable.
     */
    public void checkReadable(Collection<Long> elementIds) {
        collectParentHierarchy(elementIds);
        authAccess.checkReadable(elementIds);
        addVisibleElements(elementIds);
    }

    /**
     * @param elementIds
     * @param sameClientAllowed if false, changes from session A must be stored or reversed to work with session B.
     * @throws AuthorizationViolationException if an element is not writable for the given session.
     */
    public void checkWritable(Collection<Long> elementIds, boolean sameClientAllowed) {
        collectParentHierarchy(elementIds);
        Collection<IdObjBranch> branchIds = getIdObjBranch(elementIds);
        authAccess.checkWritable(branchIds, sameClientAllowed);
        addVisibleElements(elementIds);
    }

    /**
     * @param elementIds
     * @return the client branch ids of given elements
     */
    public Collection<IdObjBranch> getIdObjBranch(Collection<Long> elementIds) {
        return versionConfigAPI.getIdObjBranch(authAccess.getSessionId(), elementIds);
    }

    /**
     * Checks writability without soft lock.
     * @param elementIds
     * @throws AuthorizationViolationException if an element is not writable for the given session.
     */
    public void checkWritableWithoutSoftlock(Collection<Long> elementIds) {
        collectParentHierarchy(elementIds);
        authAccess.checkWritableWithoutSoftLock(elementIds);
        addVisibleElements(elementIds);
    }

    /**
     * @param elementIds
     * @throws AuthorizationViolationException if an element is not manageable.
     */
    public void checkManagable(Collection<Long> elementIds) {
        collectParentHierarchy(elementIds);
        authAccess.checkManagable(elementIds);
        addVisibleElements(elementIds);
    }

    /** @return the authAccess
     * @generated NOT */
    public AuthAccess getAuthAccess() {
        return authAccess;
    }

    /**
     * @return Map from DB-Ids to visibility.
     * @see AuthAccess
     * @generated
     * */
    public Map<Long, Boolean> getKnownVisibilities() {
        return knownVisibilities;
    }

    public void clearCaches() {
        knownVisibilities.clear();
        authAccess.clearCaches();
    }
}
