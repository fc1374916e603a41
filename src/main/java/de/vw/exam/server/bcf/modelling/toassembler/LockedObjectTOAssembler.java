/*
 * Builds LockedObjectTO values that carry an element's TO data, optimistic lock version, soft-lock
 * owner and writability. The load path runs fillElementTO from the base class, then
 * fillLockedObjectTO, then fillOptimisticLock. fillLockedObjectTO works on a whole list: it turns
 * TO ids into PO ids, extends the parent hierarchy, fetches non-writable ids and soft locks from
 * AuthAccess in bulk, then fills each entry by index. Static helpers copy lock versions and clear
 * writability of context residents when a functional right is missing.
 */
package de.vw.exam.server.bcf.modelling.toassembler;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.util.BasicTOTemplate;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.MapElementKindToPODao;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.softlock.devel.SoftLockUtil;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.shared.ws1.anyeditor.AbstractEditableElementTO;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextResidentTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.anyeditor.WithPythonEnumTypeTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.EnumTO;
import de.vw.exam.shared.ws1.base.LiteralTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.scripting.SGElementTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hint: VersionConfigAPILocal vcAPI may be null, but then creation of non-latest ElementVersionId list ==> RuntimeException
 */
public class LockedObjectTOAssembler extends ElementTOAssembler {

    public LockedObjectTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    public LockedObjectTOAssembler(String sessionId, HasModelAPI hasModelAPI, VersionConfigAPILocal vcAPI) {
        super(sessionId, hasModelAPI, vcAPI);
    }

    // ***************************************************************************** static opt locking

    public static void fillOptimisticLock(final IElement element, final LockedObjectTO lockedObjectTO,
            boolean useDetailLockVersion) {
        // The detail lock version is used only when requested and the element kind has a detail
        // table; otherwise the version's lock version applies.
        if (useDetailLockVersion && MapElementKindToPODao.hasDetail(element.getElementKind())) {
            lockedObjectTO.setLockVersion(element.getDetail().getLockv2());
        } else {
            lockedObjectTO.setLockVersion(element.getVersion().getLockv());
        }
    }

    public static void fillOptimisticLock(final IElement element, final SGElementTO sgElementTO) {
        // An SG TO gets both lock versions, the second only when a version detail exists.
        if (element.hasVersionDetail()) {
            sgElementTO.setLockVersion2(element.getDetail().getLockv2());
        }
        sgElementTO.setLockVersion(element.getVersion().getLockv());
    }

    // ***************************************************************************** fill LockedObjectTO

    /** load opt lock versions into LockedObjectTO */
    public void fillLockedObjectTOOnLoad(final LockedObjectTO lockedObjectTO, final ElementKind toKind,
            final IElement element, boolean useDetailLockVersion) {
        fillElementTO(lockedObjectTO, toKind, element);
        fillLockedObjectTO(lockedObjectTO);
        fillOptimisticLock(element, lockedObjectTO, useDetailLockVersion);
    }

    public void fillEditableElementTOOnLoad(final AbstractEditableElementTO elementTO, final ElementKind toKind,
            final IElement element, boolean useDetailLockVersion) {
        fillLockedObjectTOOnLoad(elementTO, toKind, element, useDetailLockVersion);
        // The full name is derived from the id set by the call above, so this must run after it.
        elementTO.setFullname(getFullNameTO(elementTO.getId()));
    }

    /** load opt lock versions into LockedObjectTO */
    public void fillLockedObjectTOOnLoad(final LockedObjectTO lockedObjectTO, final BasicTOTemplate toTemplate,
            final IElement element, boolean useDetailLockVersion) {
        fillElementTO(lockedObjectTO, toTemplate);
        fillLockedObjectTO(lockedObjectTO);
        fillOptimisticLock(element, lockedObjectTO, useDetailLockVersion);
    }

    /** create TO with given id and fill read only access and opt locking data */
    public LockedObjectTO assembleLockedObject(final IElement element, final ElementKind toKind,
            boolean useDetailLockVersion) {
        LockedObjectTO lockedObjectTO = AnyEditorMeta.FACTORY.createLockedObjectTO();
        fillLockedObjectTOOnLoad(lockedObjectTO, toKind, element, useDetailLockVersion);
        return lockedObjectTO;
    }

    protected List<LockedObjectTO> assembleLockedObjects(List<String> toIds, Map<Long, IElement> elementsMap,
            boolean useDetailLockVersion) {
        final List<Long> ids = IdUtil.xmlAsPOList0(toIds);
        AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        authAccess.findSoftLock(AuthModelHolder.getAuthModel().getIdObjBranch(ids));
        List<LockedObjectTO> result = new ArrayList<>(toIds.size());
        for (int i = 0; i < toIds.size(); i++) {
            LockedObjectTO locked = AnyEditorMeta.FACTORY.createLockedObjectTO();
            // ids and toIds are aligned by index; an id missing from elementsMap leaves the TO
            // with only its id plus lock and writability data.
            IElement po = elementsMap.get(ids.get(i));
            String toId = toIds.get(i);
            if (po != null) {
                // The kind encoded in the TO id wins; the element's own kind is the fallback when
                // the id carries none.
                ElementKind elementKind = IdUtil.getElementKind(toId);
                if (elementKind == null) {
                    elementKind = po.getElementKind();
                }
                fillElementTO(locked, elementKind, po);
                fillOptimisticLock(po, locked, useDetailLockVersion);
            }
            // Set after filling so the TO keeps the caller's id string exactly, replacing the id
            // fillElementTO built.
            locked.setId(toId);
            result.add(locked);
        }
        // One bulk call fills lock and writability data for all entries.
        fillLockedObjectTO(result);
        return result;
    }

    public void fillLockedObjectTO(final List<? extends LockedObjectTO> lockedObjectsTO) {
        final int size = lockedObjectsTO.size();
        // ids keeps the list's order, because the loop below pairs ids.get(i) with
        // lockedObjectsTO.get(i).
        List<Long> ids = new ArrayList<>(size);
        for (LockedObjectTO lockedObjectTO : lockedObjectsTO) {
            ids.add(IdUtil.asPO(lockedObjectTO.getId()));
        }
        AuthAccess authAccess = AuthModelHolder.getAuthAccess();

        ParentHierarchy parentHierarchy = authAccess.getParentHierarchy();
        // The parent hierarchy for these ids is filled before writability is queried.
        modelAPI.addParentHierarchy(ids, parentHierarchy);
        // Ids contained in the returned set are treated as not writable below.
        Set<Long> nonWritables = authAccess.isWritable(ids);
        Collection<IdObjBranch> idObjBranch = AuthModelHolder.getAuthModel().getIdObjBranch(ids);
        final Map<Long, XmSoftLockPO> softLockPOs = authAccess.findSoftLock(idObjBranch);
        XmSessionPO currentSessionPO = authAccess.getCurrentSession();
        int currentUserId = currentSessionPO.getUserId();
        String currentUuid = currentSessionPO.getClientProcessUuid();
        for (int i = 0; i < size; i++) {
            LockedObjectTO lockedObjectTO = lockedObjectsTO.get(i);
            Long id = ids.get(i);
            XmSoftLockPO softLockPO = softLockPOs.get(id);
            // Expired soft locks are ignored entirely, so lockedBy stays unset.
            if (softLockPO != null && !SoftLockUtil.isExpired(softLockPO.getExtendedAt())) {
                XmAuthUserPO softLockUser = authAccess.getUser(softLockPO.getUserId());
                lockedObjectTO.setLockedBy(UserUtil.getFullName(softLockUser));
                // The expiry time is shown only when both the current user id and the client
                // process uuid match the lock, so another session of the same user sees only
                // lockedBy.
                if (SoftLockUtil.isSoftLockOfUser(softLockPO, currentUuid, currentUserId)) {
                    lockedObjectTO.setLockedByThisSessionUntil(SoftLockUtil.getExpirationTime(softLockPO));
                }
            }
            boolean nonWritable = nonWritables.contains(id);
            // Writability is only ever lowered here; entries not in the set keep the value they
            // already had.
            if (nonWritable) {
                lockedObjectTO.setWritable(false);
            }
        }
    }

    public void fillLockedObjectTO(final LockedObjectTO lockedObjectTO) {
        // A single TO goes through the list version wrapped in a one-element list.
        fillLockedObjectTO(Collections.singletonList(lockedObjectTO));
    }

    protected void fillWithPythonEnumTypeTO(final WithPythonEnumTypeTO to, final String defaultLiteral) {
        // Only a default literal given as a PO id is resolved; any other value leaves the TO
        // unchanged.
        if (IdUtil.isPOId(defaultLiteral)) {
            Long literalId = IdUtil.asPO(defaultLiteral);
            IElement literal = modelAPI.getElementById(literalId, ElementKind.ENUM_LITERAL, false);
            LiteralTO literalTO = BaseMeta.FACTORY.createLiteralTO();
            fillElementTO(literalTO, ElementKind.ENUM_LITERAL, literal);
            to.setDefaultLiteral(literalTO);
            // The enum type is the literal's parent and is filled only for a literal that has a
            // version.
            if (literal.hasVersion()) {
                Long enumId = literal.getParentId();
                IElement enumPO = modelAPI.getElementById(enumId, ElementKind.ENUM, false);
                EnumTO enumTO = BaseMeta.FACTORY.createEnumTO();
                fillElementTO(enumTO, ElementKind.ENUM, enumPO);
                to.setEnumType(enumTO);
            }
        }
    }

    public static void setReadOnly(final FunctionalRight right, Collection<? extends RefContextTO> refContexts) {
        // Nothing changes when the current user holds the right; otherwise only residents that are
        // LockedObjectTOs are marked non-writable.
        if (!FunctionalRightsChecker.hasRights(right)) {
            for (final RefContextTO elmt : refContexts) {
                final RefContextResidentTO contextResident = elmt.getContextResident();
                if (contextResident instanceof LockedObjectTO) {
                    ((LockedObjectTO) contextResident).setWritable(false);
                }
            }
        }
    }

}
