/*
 * Template for saving a batch of client transfer objects. saveSOs reads the current session, looks
 * up and filters soft locks on the affected elements, loads their version details, has the
 * subclass convert each transfer object into a storable EMF object, and saves all of them through
 * one SaveContext. The saved elements come back as LockedObjectTOs tagged with the configured
 * element kind. persist pairs inputs and converted objects by position, so convert must keep the
 * order and the count of the input list.
 */
package de.vw.exam.server.bcf.modelling.modul;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.InvisibleRefChecker;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.authorization.XmSessionPO;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.devel.IdUtilTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * abstract base implementation of an editor saving a CTO containing a list of LockedObjectTO
 * 
 */
public abstract class SaveSOBase<T extends LockedObjectTO, S extends EObject> {
    protected final String sessionId;
    protected final HasChangeModelAPI hasChangeModelAPI;
    /**
     * Element kind stamped on every LockedObjectTO that saveSOs returns.
     */
    private final ElementKind soElementKind;
    /**
     * Kinds passed to getElementsById when the details for the lock-version lookup are loaded.
     */
    private final Collection<ElementKind> poElementKinds;

    public SaveSOBase(String sessionId, ElementKind soElementKind, Collection<ElementKind> poElementKinds,
            HasChangeModelAPI hasChangeModelAPI) {
        this.hasChangeModelAPI = hasChangeModelAPI;
        this.sessionId = sessionId;
        this.soElementKind = soElementKind;
        this.poElementKinds = poElementKinds;
    }

    public List<LockedObjectTO> saveSOs(List<T> dgm) {

        XmSessionPO sessionPO = AuthModelHolder.getAuthAccess().getCurrentSession();
        String clientUuid = sessionPO.getClientProcessUuid();
        int clientUserId = sessionPO.getUserId();

        // PO ids of the incoming objects; since they are gathered in a Set, duplicate ids count
        // once.
        Set<Long> poIds = IdUtilTO.asXMLSet0(dgm);

        // prepare call to auth model
        Map<Long, XmSoftLockPO> softLocks = AuthModelHolder.getAuthAccess().findSoftLock(
                AuthModelHolder.getAuthModel().getIdObjBranch(poIds));
        // Full-name fetchers are built for every element that has a soft lock and are handed to
        // filterSoftLocks along with the client's process uuid and user id.
        Map<Long, IFullNameFetcher> fnFetchres = FullNameModelAPIFetcher.createFullNameFetchers(
                hasChangeModelAPI.modelAPI(), softLocks.keySet());

        // call to auth model
        AuthModelHolder.getAuthAccess().filterSoftLocks(softLocks, clientUuid, clientUserId, fnFetchres);

        // get detail info (to check for lock version)
        Map<Long, IElement> detailPOs = hasChangeModelAPI.modelAPI().getElementsById(softLocks.keySet(),
                poElementKinds, true); // need only details

        // get STO to be persisted
        List<S> sos = convert(dgm);

        // persist
        List<IElement> pos = persist(dgm, sos, detailPOs);

        return getLockedObjectTOs(pos);
    }

    /**
     * Must return one storable object per input, in the same order, because persist reads both
     * lists with the same index i.
     */
    protected abstract List<S> convert(List<T> ctos);

    /**
     * Just a raw-helper method for simple saves. Does not react on errors
     */
    protected List<IElement> persist(List<T> ctos, List<S> sos, Map<Long, IElement> detailPOs) {
        // prepare save context
        SaveContext ctxt = new SaveContext();

        for (int i = 0; i < ctos.size(); i++) {

            T cto = ctos.get(i);
            Long poId = IdUtil.asPO(cto.getId());
            IElement elementPO = detailPOs.get(poId);
            XmElementDetailPO detailPO = elementPO != null && elementPO.hasVersionDetail() ? elementPO.getDetail() : null;
            // The stored detail's lock version takes precedence when a version detail was loaded;
            // otherwise the client's value is used. For example, a stored lockv2 of 7 is used
            // instead of a client value of 5. The stored long is narrowed to int.
            int lockVersion = detailPO != null ? (int) detailPO.getLockv2() : cto.getLockVersion();
            
            S so = sos.get(i);

            // add modify datas to save context
            ctxt.addModifySOData(getModifySODatas(cto, so, lockVersion));
            // Hook for subclasses to add further data to the same context for each object before
            // the single save call.
            persistMore(ctxt, so);
        }

        // One save call for the whole batch; its returned elements become the LockedObjectTOs of
        // saveSOs.
        List<IElement> pos = hasChangeModelAPI.changeModelAPI().save(sessionId, ctxt);

        return pos;
    }

    protected void persistMore(SaveContext ctxt, S so) {
        // optional overload
    }

    /**
     * Checks the object's references before wrapping it with its PO id and lock version for the
     * save context.
     */
    protected final ModifySOData<?> getModifySODatas(T cto, S so, int lockVersion) {
        Long poId = IdUtil.asPO(cto.getId());
        checkInvisibleRefs(so, poId);
        return new ModifySOData(poId, so, lockVersion);
    }

    protected void checkInvisibleRefs(S so, Long poId) {
        InvisibleRefChecker.checkSO(sessionId, poId, so, hasChangeModelAPI.modelAPI());
    }
    
    private List<LockedObjectTO> getLockedObjectTOs(List<IElement> pos) {
        LockedObjectTOAssembler lockedObjectTOAssembler = new LockedObjectTOAssembler(sessionId, hasChangeModelAPI);
        List<LockedObjectTO> lockedObjectTOs = new ArrayList<>(pos.size());
        for (IElement po : pos) {
            // Elements that carry a version detail are reported with a detail lock.
            boolean detailLock = po.hasVersionDetail();
            lockedObjectTOs.add(lockedObjectTOAssembler.assembleLockedObject(po, soElementKind, detailLock));
        }
        return lockedObjectTOs;
    }
}
