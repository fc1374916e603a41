package de.vw.exam.server.bcf.modelling.modul.vc;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.versioning.AbstractHandler;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DatabaseKindUtil;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.devel.ENativeVersioningQueries;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.vcontrol.ModifiedElementsMapTO;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Query;

import org.eclipse.jdt.annotation.Checks;

/**
 * This class provide functionality for version control.
 *
 * The GetModifiedHandler run native SQL statement for modified elements list.
 * Also it can filtered modified elements for parent element or file list for modified against
 * published.
 *
 */
public class GetModifiedHandler extends AbstractHandler {

    /**
     * Creates an instance of GetModifiedHandler.
     *
     * @param sessionId
     *            ID of current session
     * @param versionConfig
     *            IVersionConfigAPI
     * @param modelAPI
     *            IModelAPI
     */
    public GetModifiedHandler(final String sessionId,
            final IVersionConfigAPI versionConfig, final IModelAPI modelAPI) {
        super(sessionId, versionConfig, modelAPI, null);
    }

    /**
     * Get all elements and flat parent hierarchy through that elements that are
     * added or modified compared to LATEST_PUBLISHED picker of the latest pickers in the
     * caller context.
     *
     * @param elementTOIds
     *            list of TOs ids that should be used to get that elements compared to parent
     *            hierarchy
     * @return result list of TOs with modified and flat parent hierarchy ids
     */
    public ModifiedElementsMapTO getModifiedElements(final List<String> elementTOIds) {
        // Keyed by domain id. Each set holds the changed elements of that domain together with
        // their ancestors up to the model domain element.
        Map<Long, Set<Long>> result = CollectionUtil.newMap(0);
        // picker id -> domain id of latest
        final Map<Long, Long> latestPickerDomainMap = CollectionUtil.newMap(0);
        // domain id -> latest picker id
        final Map<Long, Long> domainLatestPickerMap = CollectionUtil.newMap(0);

        // Only pickers of kind LATEST or LATEST_READONLY that have a domain are taken. If two such
        // pickers share a domain, domainLatestPickerMap keeps the last one, while
        // latestPickerDomainMap keeps both.
        for (final VersionPicker picker : CallerContextExtended.getVersionPickers()) {
            final Long domainId = picker.getDomainId();
            if (domainId != null
                    && (VersionPickerKind.LATEST.equals(picker.getPickerKind()) || VersionPickerKind.LATEST_READONLY
                            .equals(picker.getPickerKind()))) {
                final Long pickerId = picker.getId();
                latestPickerDomainMap.put(pickerId, domainId);
                domainLatestPickerMap.put(domainId, pickerId);
            }
        }

        // relevant pickers for elementTOs
        final Set<Long> relevantPickers = CollectionUtil.newSet(0);
        // all domain ids for elementTOs
        final Set<Long> allDomains = CollectionUtil.newSet(0);
        // Without any latest picker there is nothing to compare. An empty map is returned and no
        // added elements map is passed.
        if (latestPickerDomainMap.isEmpty()) {
            return VersionControlTOAssembler.assembleModifiedElementsMap(result, null);
        } else {
            // The ids come in TO form and are converted to PO ids before loading. The loaded
            // elements decide which latest pickers are queried below.
            final Map<Long, IElement> elementTOs = modelAPI.getElementsById(IdUtil
                    .xmlAsPOList0(elementTOIds));

            // detect relevant pickers for elementTOs (for whole model should be all)
            // and determine all domains ids
            detectRelevantPickersAndDomains(relevantPickers, allDomains, elementTOs.values(),
                    latestPickerDomainMap, domainLatestPickerMap);

            // collect modified, deleted and added elements per latest picker
            final Map<Long, Set<Long>> modifiedElementsMap = CollectionUtil.newMap(0);
            final Map<Long, Set<Long>> deletedElementsMap = CollectionUtil.newMap(0);
            final Map<Long, Set<Long>> addedElementsMap = CollectionUtil.newMap(0);
            // Pickers are queried in parts of at most 1000 ids, so each bound list stays within
            // that size. For example, 2500 relevant pickers give three rounds of 1000, 1000 and
            // 500.
            for (final List<Long> part : QueryUtil.partition(relevantPickers, 1000)) {
                final List<Long> domainList = CollectionUtil.newList(0);
                for (final Long l : part) {
                    // Every relevant picker is a key of latestPickerDomainMap.
                    // detectRelevantPickersAndDomains takes pickers only from those keys or from
                    // domainLatestPickerMap, whose values are those keys, so this lookup is never
                    // null.
                    domainList.add(Checks.requireNonNull(latestPickerDomainMap.get(l)));
                }
                // The published pickers of all domains in the part are fetched together. They are
                // passed as one list next to the latest pickers, not paired one by one.
                final List<XmVersionPickerPO> publishedPickers = versionConfigAPI
                        .getVersionPickers(sessionId, domainList, VersionPickerKind.LATEST_PUBLISHED
                                .getSingleton(), false);
                final List<Long> latestPublishedPickers = IdUtilPO.idAsPOList0(publishedPickers);
                // fill maps with partly data
                fillMaps(modifiedElementsMap, deletedElementsMap, addedElementsMap, part,
                        latestPublishedPickers);
            }

            final ParentHierarchy pH = new ParentHierarchy();
            // All changed ids go into one set so the parent hierarchy is loaded with a single
            // call. Added ids already appear in modifiedElementsMap as well.
            final Set<Long> allElementIds = CollectionUtil.newSet(0);
            for (final Set<Long> elms : modifiedElementsMap.values()) {
                allElementIds.addAll(elms);
            }
            for (final Set<Long> elms : deletedElementsMap.values()) {
                allElementIds.addAll(elms);
            }
            for (final Set<Long> elms : addedElementsMap.values()) {
                allElementIds.addAll(elms);
            }
            this.modelAPI.addParentHierarchy(allElementIds, pH, false);

            // add parent elements by picker
            fillParentHierarchy(modifiedElementsMap, latestPickerDomainMap, result, true, pH);
            // Modified elements, added ones included, were entered with themselves and their
            // ancestors in the call above. Deleted elements contribute only their ancestors,
            // merged into the same domain entries.
            fillParentHierarchy(deletedElementsMap, latestPickerDomainMap, result, false, pH);

            // ensure that all domains from elementTOs are in result
            for (final Long domainId : allDomains) {
                // Domains of the requested elements that have no changes still get an empty entry.
                CollectionUtil.getSet(result, domainId, 0);
            }

            // The added elements map is keyed by latest picker id. It is re-keyed to domain id to
            // match result.
            final Map<Long, Set<Long>> reKeyed = createMapWithMappedKey(latestPickerDomainMap,
                    addedElementsMap);

            return VersionControlTOAssembler.assembleModifiedElementsMap(result, reKeyed);
        }
    }

    /**
     * Get modified elements for latest picker against current for certain parent element.
     *
     * @param latestPublishedPicker
     *            id of baseline picker that should be used for compare
     * @param latestPicker
     *            id of latest picker for model
     * @param parentElement
     *            id of parent element for which we should fill result
     * @return map with two lists Long values: added elements ("added") and modified elements
     *         ("modified")
     */
    public Map<String, List<Long>> getModifiedElementsForParentElement(final Long latestPublishedPicker,
            final Long latestPicker, final String parentElement) {
        // parentElement is a TO id string and is converted to the PO id the query is bound with.
        final Long element = IdUtil.asPO(parentElement);
        final DatabaseKind dbKind = DatabaseKindUtil.getDbKind(ModelAndSessionId
                .getModelName(sessionId));
        // The SQL text depends on the database kind of the session's model.
        final String sql = ENativeVersioningQueries.MODIFIED_AGAINST_PUBLISHED_FOR_PARENT
                .get(dbKind);
        final Query query = em.createNativeQuery(sql);
        query.setParameter("parentId", element);
        query.setParameter("pickerId", latestPicker);
        query.setParameter("publishedPickerId", latestPublishedPicker);

        // create result
        final List<?> queryResult = query.getResultList();
        final Map<String, List<Long>> result = fillAddedAndDeletedResultLists(queryResult);

        return result;
    }

    /**
     * Create new map with key that was chosen to be mapped for data map.
     *
     * @param keyMap
     *            map with mapped keys
     * @param mapToCopy
     *            map with key that should be mapped
     * @return new map with mapped key
     */
    private static Map<Long, Set<Long>> createMapWithMappedKey(final Map<Long, Long> keyMap,
            final Map<Long, Set<Long>> mapToCopy) {
        // Each key of mapToCopy is replaced by its value in keyMap. The value sets are shared, not
        // copied. If two keys map to the same new key, the entry put last wins.
        final Map<Long, Set<Long>> reKeyedAddedElementsMap = CollectionUtil.newMap(mapToCopy
                .size());
        for (final Map.Entry<Long, Set<Long>> entry : mapToCopy.entrySet()) {
            final Long key = entry.getKey();
            reKeyedAddedElementsMap.put(keyMap.get(key), entry.getValue());
        }
        return reKeyedAddedElementsMap;
    }

    /**
     * Collect the domains of the given elements and the latest pickers of these domains. If an
     * element has no domain, all domains and all latest pickers are taken.
     *
     * @param relevantPickers
     *            set of relevant picker that should be filled
     * @param allDomains
     *            set of all domains that should be filled
     * @param elements
     *            elements for which we search relevant pickers and domains
     * @param latestPickerDomainMap
     *            map of domain id by latest picker id
     * @param domainLatestPickerMap
     *            map of latest picker id by domain id
     */
    private static void detectRelevantPickersAndDomains(final Set<Long> relevantPickers,
            final Set<Long> allDomains, final Collection<IElement> elements,
            final Map<Long, Long> latestPickerDomainMap, final Map<Long, Long> domainLatestPickerMap) {
        for (final IElement elm : elements) {
            final Long domainId = elm.getDomainId();
            // One element without a domain widens the search to every latest picker and its
            // domain. Later elements could add nothing, so the loop stops.
            if (domainId == null) {
                allDomains.addAll(latestPickerDomainMap.values());
                relevantPickers.addAll(latestPickerDomainMap.keySet());
                break;
            } else {
                // The domain is recorded even when it has no latest picker. It then appears in the
                // result with an empty set but is never queried.
                allDomains.add(domainId);

                final Long pickerId = domainLatestPickerMap.get(domainId);
                if (pickerId != null) {
                    relevantPickers.add(pickerId);
                }
            }
        }
    }

    /**
     * Collect element from parentHierarchy (flat) for all element TOs in maps.
     *
     * @param elementsMap
     *            map elements by picker id
     * @param latestPickerDomainMap
     *            map of domain by latest picker id
     * @param result
     *            map that should be filled
     * @param self
     *            whether the elements themselves are added as well
     * @param pH
     *            map of parent hierarchy
     */
    private static void fillParentHierarchy(final Map<Long, Set<Long>> elementsMap,
            final Map<Long, Long> latestPickerDomainMap, final Map<Long, Set<Long>> result,
            final boolean self, final ParentHierarchy pH) {
        for (final Map.Entry<Long, Set<Long>> entry : elementsMap.entrySet()) {
            final Long domainId = latestPickerDomainMap.get(entry.getKey());
            final Set<Long> elementsSet = new HashSet<Long>();
            // The existing entry for the domain is copied first. This way the deleted pass adds to
            // what the modified pass wrote, and pickers of the same domain share one entry.
            elementsSet.addAll(CollectionUtil.getSet(result, domainId, 1));
            for (final Long elementInDomain : entry.getValue()) {
                if (self) {
                    elementsSet.add(elementInDomain);
                }
                fillParentHierarchy(elementInDomain, elementsSet, pH);
            }
            // The set held in result is refilled in place rather than replaced.
            CollectionUtil.getSet(result, domainId, 1).clear();
            CollectionUtil.getSet(result, domainId, 1).addAll(elementsSet);
        }
    }

    /**
     * Collect hierarchy and fill it in {@code elementsSet}.
     *
     * @param elementInDomain
     *            element from wich we collect hierarchy
     * @param elementsSet
     *            set of all elements fro the current domain
     * @param pH
     *            map of parent hierarchy
     */
    private static void fillParentHierarchy(final Long elementInDomain,
            final Set<Long> elementsSet, final ParentHierarchy pH) {
        Long currentId = elementInDomain;
        // The walk adds parents only; the start element is added by the caller when self is set.
        // The model domain element is included, nothing above it. An id already in elementsSet had
        // its ancestors collected with it, which is why the walk may stop there.
        while (!pH.isModelDomain(currentId)) {
            currentId = pH.getParentId(currentId);
            // stop at the top of the hierarchy or at an element that was already collected
            if (currentId == null || !elementsSet.add(currentId)) {
                break;
            }
        }
    }

    /**
     * Fill map of added, modified and deleted elements per picker, using query for work.
     *
     * @param modifiedElementsMap
     *            map of modified elements per picker
     * @param deletedElementsMap
     *            map of deleted elements per picker
     * @param addedElementsMap
     *            map of added elements per picker
     * @param latestPickerList
     *            list of latest pickers
     * @param latestPublishedPickerList
     *            list of the baseline pickers for latest
     */
    private void fillMaps(final Map<Long, Set<Long>> modifiedElementsMap,
            final Map<Long, Set<Long>> deletedElementsMap,
            final Map<Long, Set<Long>> addedElementsMap, final List<Long> latestPickerList,
            final List<Long> latestPublishedPickerList) {
        final DatabaseKind dbKind = DatabaseKindUtil.getDbKind(ModelAndSessionId
                .getModelName(sessionId));
        // Both lists are bound as collection parameters. The caller keeps latestPickerList at 1000
        // ids or fewer.
        final String sql = ENativeVersioningQueries.MODIFIED_AGAINST_PUBLISHED.get(dbKind);
        final Query query = em.createNativeQuery(sql);
        query.setParameter("pickerId", latestPickerList);
        query.setParameter("publishedPickerId", latestPublishedPickerList);

        final List<?> resList = query.getResultList();

        for (final Object resultSet : resList) {
            // Each row holds element id, picker id, deleted flag and the element id in the
            // published picker, in that order.
            final Object[] resultArray = (Object[]) resultSet;

            final Number elementNumber = (Number) resultArray[0];
            final Number pickerNumber = (Number) resultArray[1];

            if (elementNumber != null && pickerNumber != null) {
                final Long elementId = elementNumber.longValue();
                final Long pickerId = pickerNumber.longValue();
                // String.valueOf lets a numeric 1 and a string "1" both count as deleted. Any
                // other value, null included, does not.
                final String isDeleted = String.valueOf(resultArray[2]);
                final Number pElementId = (Number) resultArray[3];

                if ("1".equals(isDeleted)) {
                    CollectionUtil.getSet(deletedElementsMap, pickerId, 1).add(elementId);
                } else if (pElementId == null) {
                    CollectionUtil.getSet(addedElementsMap, pickerId, 1).add(elementId);
                    CollectionUtil.getSet(modifiedElementsMap, pickerId, 1).add(elementId);
                } else {
                    CollectionUtil.getSet(modifiedElementsMap, pickerId, 1).add(elementId);
                }
            }

        }
    }

    /**
     * Fill lists of added and modified elements for result.
     *
     * @param resultList
     *            rows of the query result
     * @return map with the lists of added ("added") and modified ("modified") elements
     */
    private static Map<String, List<Long>> fillAddedAndDeletedResultLists(final List<?> resultList) {
        final List<Long> added = CollectionUtil.newList(0);
        final List<Long> modified = CollectionUtil.newList(0);
        final Map<String, List<Long>> result = CollectionUtil.newMap(0);

        for (final Object resultSet : resultList) {
            // Rows here are ordered element id, published element id, deleted flag, unlike the
            // rows read in fillMaps.
            final Object[] resultArray = (Object[]) resultSet;

            final Number elementNumber = (Number) resultArray[0];

            if (elementNumber == null) {
                continue;
            }

            final Long elementId = elementNumber.longValue();
            final String isDeleted = String.valueOf(resultArray[2]);
            final Number pElementId = (Number) resultArray[1];

            // Deleted rows are dropped, so the result holds only added and modified elements.
            if ("1".equals(isDeleted)) {
                continue;
            } else if (pElementId == null) {
                added.add(elementId);
            } else {
                modified.add(elementId);
            }

        }

        // Both keys are always present, with empty lists when nothing matched.
        result.put("added", added);
        result.put("modified", modified);

        return result;
    }

    /**
     * Filter given list of ids, and return ids of modified objects for given domain.
     *
     * @param domainId
     *            id to compare
     * @param elementIds
     *            list of ids to filter
     *
     * @return set of element ids that have been modified since the latest published picker
     */
    public Set<Long> filterModifiedElements(final Long domainId, final Set<Long> elementIds) {
        // domainId must not be null. The first LATEST or LATEST_READONLY picker of that domain is
        // taken.
        VersionPicker latestPicker = null;
        for (final VersionPicker picker : CallerContextExtended.getVersionPickers()) {
            if (domainId.equals(picker.getDomainId())
                    && (VersionPickerKind.LATEST.equals(picker.getPickerKind()) || VersionPickerKind.LATEST_READONLY
                            .equals(picker.getPickerKind()))) {
                latestPicker = picker;
                break;
            }
        }
        // A domain without a latest picker in the caller context has nothing to compare, so no
        // element counts as modified.
        if (latestPicker == null) {
            return Collections.emptySet();
        }

        // The baseline is the LATEST_PUBLISHED picker of the latest picker's target branch.
        final XmVersionPickerPO latestPublishedPicker = versionConfigAPI.getVersionPicker(sessionId, latestPicker
                .getTargetBranchId(), VersionPickerKind.LATEST_PUBLISHED);
        return filterModifiedElements(elementIds, latestPicker, latestPublishedPicker);
    }

    /**
     * Filter given list of ids, and return ids of modified objects for given domain.
     *
     * @param elementIds
     *            list of ids to filter
     * @param latestPicker
     *            picker to compare
     * @param latestPublishedPicker
     *            baseline picker to compare against
     *
     * @return set of element ids that have been modified since the latest published picker
     */
    private Set<Long> filterModifiedElements(final Set<Long> elementIds,
            final VersionPicker latestPicker,
            final XmVersionPickerPO latestPublishedPicker) {
        final Set<Long> modifiedElemenets = new HashSet<>();
        final DatabaseKind dbKind = DatabaseKindUtil.getDbKind(ModelAndSessionId
                .getModelName(sessionId));

        // Element ids are bound in parts of at most 1000, and the results of all parts are
        // gathered in one set.
        final List<List<Long>> partitions = QueryUtil.partition(elementIds, 1000);

        for (final List<Long> partition : partitions) {
            final String sql = ENativeVersioningQueries.MODIFIED_AGAINST_DOMAIN_BASELINE_FOR_ELEM
                    .get(dbKind);
            final Query query = em.createNativeQuery(sql);
            query.setParameter("elementId", partition);
            query.setParameter("pickerId", latestPicker.getId());
            query.setParameter("baselinePickerId", latestPublishedPicker.getId());

            for (final Object resultSet : query.getResultList()) {
                final Object[] resultArray = (Object[]) resultSet;

                final Number lElementId = (Number) resultArray[0];
                final Number pElementId = (Number) resultArray[1];

                // Each row pairs the element id in the latest picker with the id in the baseline.
                // The latest id is used when present, otherwise the baseline id.
                if (lElementId == null) {
                    modifiedElemenets.add(pElementId.longValue());
                } else {
                    modifiedElemenets.add(lElementId.longValue());
                }
            }
        }

        return modifiedElemenets;
    }
}
