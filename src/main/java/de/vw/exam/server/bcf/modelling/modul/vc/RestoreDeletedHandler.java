package de.vw.exam.server.bcf.modelling.modul.vc;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.common.modelling.versioning.AbstractHandler;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DatabaseKindUtil;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.dao.structure.XmElementVersionPODao;
import de.vw.exam.server.data.design.po.dao.structure.XmVersionPickedElementPODao;
import de.vw.exam.server.data.design.po.devel.ENativeVersioningQueries;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdPickerElementRelation;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.Query;

/**
 * The RestoreDeletedHandler restores deleted elements from the latest published picker.
 * 
 */
public class RestoreDeletedHandler extends AbstractHandler {

    /**
     * Creates an instance of RestoreDeletedHandler.
     * 
     * @param sessionId
     *            ID of current session
     * @param versionConfigAPI
     *            IVersionConfigAPI
     * @param modelAPI
     *            IModelAPI
     */
    public RestoreDeletedHandler(final String sessionId,
            final IVersionConfigAPI versionConfigAPI, final IModelAPI modelAPI) {
        super(sessionId, versionConfigAPI, modelAPI, null);
    }

    /**
     * Restore delted elements from last published to the current picker. Elements in singleElementsList will be restored
     * as is, subtrees provided by subTreeList will be restored with all children that were deleted of the latest
     * published.
     * 
     * @param domainId
     *            the domain id
     * @param elements
     *            IDs of elements to restore
     * @param singleElementsList
     *            provides IDs of single elements to restore
     * @param subTreeList
     *            provides IDs of subtreea root elements to restore
     */
    public void restoreDeletedInDomain(final Long domainId, final Collection<Long> elements,
            final Set<Long> singleElementsList, final Set<Long> subTreeList) {
        // Nothing happens when the domain's picker is not writable.
        final VersionPicker latestPicker = CallerContext.getVersionPickerForDomain(domainId);
        if (latestPicker.isWritable()) {
            // Elements are restored from the LATEST_PUBLISHED picker of the latest picker's target
            // branch.
            final long latestPublishedPickerId = versionConfigAPI.getVersionPicker(sessionId,
                    latestPicker.getTargetBranchId(), VersionPickerKind.LATEST_PUBLISHED).getId();
            final Collection<IdPickerElementRelation> toRestore = new ArrayList<IdPickerElementRelation>();
            // elements is changed in place and must be modifiable. Ids also listed as single or
            // subtree elements are queued here and taken out. Only the remaining ids and the
            // subtree roots then go on to child collection, so single elements are restored
            // without their children.
            final Iterator<Long> iter = elements.iterator();
            while (iter.hasNext()) {
                final Long elm = iter.next();
                if (singleElementsList.contains(elm) || subTreeList.contains(elm)) {
                    toRestore.add(new IdPickerElementRelation(latestPublishedPickerId, elm));
                    iter.remove();
                }
            }
            // append sub tree list to state list, because they also have to be restored same as state elements.
            // The difference between subtree elements and other elements of state list is: we also restore it's
            // children. So it is needed to collect the children.
            elements.addAll(subTreeList);
            collectChildren(latestPublishedPickerId, elements, toRestore);

            restoreDeleted(toRestore, latestPicker.getId());
        }
    }

    /**
     * Recursively collects the children of the elements contained in elements. Adds the children all tho the parameter
     * toRestore
     * 
     * @param latestPublishedPickerId
     *            - ID of latest published picker to query against
     * @param elements
     *            - Elements to find children for
     * @param toRestore
     *            - result list
     */
    private void collectChildren(final long latestPublishedPickerId, final Collection<Long> elements,
            final Collection<IdPickerElementRelation> toRestore) {
        final DatabaseKind dbKind = DatabaseKindUtil.getDbKind(ModelAndSessionId
                .getModelName(sessionId));
        final String childrenSql = ENativeVersioningQueries.XMGETDELETEDCHILDREN_FROM_MULTIPLE_PARENTS
                .get(dbKind);
        // The query is built once; only the parentId parameter is rebound per part.
        final Query childrenQuery = em.createNativeQuery(childrenSql);
        childrenQuery.setParameter("pickerId", latestPublishedPickerId);
        // done holds every id already queued. An id reached from two parents, or seen on an
        // earlier level, is then neither queued nor queried again. The capacity of three times the
        // start size is only a sizing hint.
        final Set<Long> done = new HashSet<Long>(elements.size() * 3);
        Collection<Long> current = new ArrayList<Long>(elements);
        Collection<Long> next = new ArrayList<Long>();
        // This works level by level: current holds one level, and next collects its deleted
        // children. After the swap, next is the old list, cleared for reuse. The loop ends when a
        // level finds no new children.
        while (!current.isEmpty()) {
            done.addAll(current);
            for (final Long id : current) {
                toRestore.add(new IdPickerElementRelation(latestPublishedPickerId, id));
            }
            getDeletedChildren(childrenQuery, done, current, next);
            Collection<Long> tmp;
            tmp = next;
            next = current;
            current = tmp;
            next.clear();
        }
    }

    /**
     * Private method for querying for children of the elements contained in current.
     * 
     * @param childrenQuery
     *            - query for deleted children
     * @param done
     *            - collection of elements for which the query is already made
     * @param current
     *            - collection of parent IDs to find children for
     * @param next
     *            - collection of children IDs
     */
    private static void getDeletedChildren(final Query childrenQuery, final Set<Long> done,
            final Collection<Long> current, final Collection<Long> next) {
        // Parents are bound in parts of at most 1000 ids.
        for (final List<Long> part : QueryUtil.partition(current, 1000)) {
            childrenQuery.setParameter("parentId", part);
            for (final Object object : childrenQuery.getResultList()) {
                final Long id = ((Number) object).longValue();
                // children are distinct in list of results, but when two or
                // more elements has same children, this children is already
                // done. See calling method.
                if (!done.contains(id)) {
                    next.add(id);
                }
            }
        }
    }

    /**
     * Adds restored version picked elements to picked elements of latest picker. A deleted entry of the latest picker
     * is marked as not deleted; if the latest picker has no entry, the entry of the published picker is copied to it.
     * 
     * @param toRestore
     *            IDs of elemnts to restore from published
     * @param latestPickerId
     *            ID of micro level domain picker
     */
    private void restoreDeleted(final Collection<IdPickerElementRelation> toRestore,
            final long latestPickerId) {

        final XmElementVersionPODao elementVersionDao = XmElementVersionPODao.INSTANCE;

        // The published picker's entries for the queued ids are loaded; each one drives one
        // restore.
        final Collection<XmVersionPickedElementPO> published = XmVersionPickedElementPODao.INSTANCE.find(em, toRestore).values();
        for (final XmVersionPickedElementPO vpElm : published) {
            final Long elementId = vpElm.getId().getElementId();
            final XmVersionPickedElementPO latestPicked = versionConfigAPI.findVersionPickedElement(sessionId,
                    elementId, latestPickerId, true);
            final IdObjBranchVersion latestVersion;
            // An existing entry in the latest picker that is not deleted needs nothing and gets no
            // change log entry.
            if (latestPicked != null) {
                // A deleted entry of the latest picker is revived in place and keeps its version.
                if (latestPicked.isDeleted()) {
                    latestPicked.setDeleted(false);
                    latestVersion = IdUtilPO.asVersion(latestPicked);
                } else {
                    continue;
                }
            } else {
                // Detaching first keeps the published entry's row unchanged. The copy, moved to
                // the latest picker and marked not deleted, is persisted as a new entry carrying
                // the published version.
                em.detach(vpElm);
                vpElm.setDeleted(false);
                vpElm.getId().setPickerId(latestPickerId);
                em.persist(vpElm);
                latestVersion = IdUtilPO.asVersion(vpElm);
            }

            final XmElementVersionPO latestElementVersion = (XmElementVersionPO) elementVersionDao.find(em,
                    latestVersion);
            // Each restored element gets a change log entry for its version in the latest picker
            // and is queued for checking.
            change.createChangeLogEntry(null, latestElementVersion, latestPickerId);
            getElementIdsToCheck().add(elementId);
        }
    }
}
