/*
 * Serves the parameter manager, parameter set editor and parameter table editor as a stateless
 * local EJB. Most public methods first call FunctionalRightsChecker, then build a fresh assembler
 * or manager from the session id and getHasModelAPI() and hand it the request. Read methods turn
 * incoming id strings into PO ids and return transfer objects, some after visibility and deletion
 * checks on the AuthModel. Save methods collect every change in one SaveContext and persist it
 * with a single changeModelAPI().save call. The class keeps no fields of its own, so all state for
 * a request lives in the local assemblers and the SaveContext.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.api.view.ParameterManagerLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModel;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.authorization.InvisibleRefChecker;
import de.vw.exam.server.bcf.modelling.base.BaseRefactorModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.modul.pm.convert.PMConvLMFlowToMFlowManager;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterSetPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.data.design.so.pm.PMParameterSetSO;
import de.vw.exam.server.data.design.so.pm.devel.PMInstanceSOContentComparator;
import de.vw.exam.server.data.design.so.pt.PTParameterTableSO;
import de.vw.exam.server.data.design.util.SOConverter;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ComposableTestFlowTO;
import de.vw.exam.shared.ws1.base.MainFlowTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.base.ParameterGroupTO;
import de.vw.exam.shared.ws1.base.impl.BaseFactoryImpl;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.parameter.PMCreatedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PMLoadedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PMParameterManagedElementCTO;
import de.vw.exam.shared.ws1.parameter.PMParameterSetContentTO;
import de.vw.exam.shared.ws1.parameter.PMParameterTO;
import de.vw.exam.shared.ws1.parameter.PMRelatedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PTClassificationDimensionTO;
import de.vw.exam.shared.ws1.parameter.PTParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.PTParameterTableCTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;
import de.vw.exam.shared.ws1.parameter.ToolboxParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.ToolboxParameterGroupTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.types.NameTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;

/**
 * Stateless local bean restricted to the AxisWS role; each request builds its own assemblers, so
 * nothing is carried between calls on a pooled instance.
 */
@Stateless
@Local(ParameterManagerLocal.class)
@LocalBean
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")

@ExamInterceptors({
    // These class-level interceptors wrap every business method. Methods that change the model add
    // NotifyGeneratorInterceptor on top of them.
    CreateCurrentEntityManagerInterceptor.class,
    SessionInterceptor.class,
    LogActivityInterceptor.class
})
public class ParameterManagerSessionFacade extends BaseRefactorModelBCF implements ParameterManagerLocal {

    // Builds RefContextTOs that complete the parameter sets for the given test flow ids; marked
    // for generator notification like the other methods that change data.
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    @Override
    public List<RefContextTO> completeParameterSet(String sessionId, List<String> testFlow) {

        // Rights Check
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_MANAGER_EDITOR);

        HasRefactorModelAPI apis = getHasModelAPI();

        ParameterManagerCompletePSAssembler assembler = new ParameterManagerCompletePSAssembler(sessionId, apis);

        // The XML id strings are turned into a list of PO ids before the assembler sees them.
        return assembler.assemble(IdUtil.xmlAsPOList0(testFlow));

    }


    // Both the manager-editor and the set-editor open rights are passed to the check; the
    // assembler receives the raw element id string.
    @Override
    public List<PMRelatedParameterSetTO> getChildParameterSets(String sessionId, String elementID) {

        // Rights Check
        FunctionalRightsChecker.checkRights(
                FunctionalRight.OPEN_PARAMETER_SET_IN_PARAMETER_MANAGER_EDITOR,
                FunctionalRight.OPEN_PARAMETER_SET_IN_PARAMETER_SET_EDITOR);

        HasRefactorModelAPI apis = getHasModelAPI();

        ParameterManagerAssemblerCollection assembler = new ParameterManagerAssemblerCollection(sessionId, apis);

        return assembler.assembleChildParameterSets(elementID);

    }



    // Returns one PMParameterTO per requested id, after visibility and deletion checks on all ids
    // together.
    @Override
    public List<PMParameterTO> getParameter(String sessionId, List<String> parameterId) {

        // Rights Check
        FunctionalRightsChecker.checkRights(
                FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_MANAGER_EDITOR,
                FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_SET_EDITOR);

        HasRefactorModelAPI apis = getHasModelAPI();

        ParameterManagerRefContextTOAssembler assembler = new ParameterManagerRefContextTOAssembler(sessionId, apis);

        // Hier muss entschieden werden, ob der Parameter sichtbar und nicht gelöscht ist
        Set<Long> poIds = IdUtil.xmlAsPOSet0(parameterId);
        AuthModel authModel = AuthModelHolder.getAuthModel();
        // The checks use the de-duplicated id set, so each PO is checked once even if the request
        // repeats it.
        authModel.checkVisible(poIds);
        authModel.checkDeleted(poIds);

        List<PMParameterTO> result = new ArrayList<PMParameterTO>();

        // The loop walks the original list rather than the set, so the order is kept and a
        // repeated id yields a repeated TO. For example ["a","b","a"] gives three TOs from a
        // two-element check set.
        for (String id : parameterId) {
            result.add(assembler.getPMParameterTO(id));
        }

        return result;
    }


    // Lists the composable test flows that use the given parameter set; the id string goes to the
    // assembler unconverted.
    @Override
    public List<ComposableTestFlowTO> getParameterizedTestFlows(String sessionId, String psID) {

        // Rights Check
        FunctionalRightsChecker.checkRights(
                FunctionalRight.OPEN_PARAMETER_SET_IN_PARAMETER_MANAGER_EDITOR,
                FunctionalRight.OPEN_PARAMETER_SET_IN_PARAMETER_SET_EDITOR);

        HasRefactorModelAPI apis = getHasModelAPI();

        ParameterManagerAssemblerCollection assembler = new ParameterManagerAssemblerCollection(sessionId, apis);

        return assembler.assembleParameterizedTestFlows(psID);

    }

    // Same flow as completeParameterSet but through the RefContextTO assembler, and without
    // generator notification.
    public List<RefContextTO> getParameterSet(String sessionId, List<String> parameterSet) {

        // Rights Check
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_MANAGER_EDITOR);

        HasRefactorModelAPI apis = getHasModelAPI();

        ParameterManagerRefContextTOAssembler assembler = new ParameterManagerRefContextTOAssembler(sessionId, apis);

        return assembler.assembleParameterSet(IdUtil.xmlAsPOList0(parameterSet));
    }

    @Override
    public List<PMRelatedParameterSetTO> getParentParameterSets(String sessionId, String psID) {

        // Rights Check
        FunctionalRightsChecker.checkRights(
                FunctionalRight.OPEN_PARAMETER_SET_IN_PARAMETER_MANAGER_EDITOR,
                FunctionalRight.OPEN_PARAMETER_SET_IN_PARAMETER_SET_EDITOR);

        HasRefactorModelAPI apis = getHasModelAPI();

        ParameterManagerAssemblerCollection assembler = new ParameterManagerAssemblerCollection(sessionId, apis);
        // Hier muss entschieden werden, ob der Parameter sichtbar und nicht gelöscht ist
        Set<Long> poIds = IdUtil.asPOSet0(psID);
        AuthModel authModel = AuthModelHolder.getAuthModel();
        authModel.checkVisible(poIds);
        authModel.checkDeleted(poIds);
        // The checks above run on the converted PO id, while the assembler is given the original
        // string id.
        return assembler.assembleParentParameterSets(psID);

    }

    // Loads parameter-managed elements for the manager editor: it checks the open right, checks
    // that the elements are visible and not deleted, assembles the contexts and then applies
    // read-only marking.
    @Override
    public List<RefContextTO> loadParameterManagedElement(String sessionId, List<String> element) {

        // Rights Check
        FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_PARAMETER_SET_IN_PARAMETER_MANAGER_EDITOR);

        HasRefactorModelAPI apis = getHasModelAPI();

        ParameterManagerRefContextTOAssembler assembler = new ParameterManagerRefContextTOAssembler(sessionId, apis);
        // Hier muss entschieden werden, ob das Element sichtbar und nicht gelöscht ist
        Set<Long> poIds = IdUtil.xmlAsPOSet0(element);
        AuthModel authModel = AuthModelHolder.getAuthModel();
        authModel.checkVisible(poIds);
        authModel.checkDeleted(poIds);
        // The element list is converted twice, once to a set for the auth checks and once to an
        // ordered list for assembly. setReadOnly is then given the edit right, not the open right
        // checked above.
        List<RefContextTO> result = assembler.assembleParameterManagedElement(IdUtil.xmlAsPOList0(element));

        // the softlock stuff
        LockedObjectTOAssembler.setReadOnly(FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_MANAGER_EDITOR, result);
        return result;

    }

    // Saves manager-editor changes in a fixed order on one SaveContext: deletions from
    // deleteParamSet, relation deletions, new sets, new relations, modified loaded sets, copies,
    // renames, then the new POs and relations, and finally one save. It returns the parent
    // packages touched rather than the saved elements.
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    @Override
    public List<ModelElementTO> saveParameterManagedElement(
            String sessionId,
            List<PMParameterManagedElementCTO> element) {

        // Rights Check
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_MANAGER_EDITOR);

        // Shared accumulator: the delete, create and copy steps add package ids to it, and it is
        // read only after the save to build the returned parent TOs.
        Set<Long> parentPkgIds = new HashSet<Long>();

        ParameterManagerSaveAssembler assembler = new ParameterManagerSaveAssembler(sessionId, getHasModelAPI());

        // The SaveContext returned by the deletion step is the one every later step appends to, so
        // this call must come first.
        SaveContext ctx = deleteParamSet(sessionId, element, parentPkgIds, assembler);

        // CreateParamSet
        ctx.addRelationsToDelete(assembler.assembleDeleteRelation(element));

        // The created TOs are not added to ctx here; that happens after the rename, together with
        // the copies.
        List<PMCreatedParameterSetTO> createdTOs = assembler.assembleNews(element, parentPkgIds);
        ctx.addNewRelations(assembler.assembleNewRelations(element));

        modifySO(ctx, sessionId, element, assembler);

        // Takes ctx as input, so it runs after modifySO and the relation steps have filled it.
        List<PMCreatedParameterSetTO> createdCopyTOs = assembler.buildCreateTOfromCopies(element, ctx, parentPkgIds);

        // The new names are applied to the same ctx before the created and copied POs are
        // attached.
        refactorModelAPI().rename(sessionId, ctx,
                assembler.assembleNewNames(element));

        assembler.addPOsAndRelations(createdTOs, ctx);
        assembler.addPOsAndRelations(createdCopyTOs, ctx);

        // One save persists deletions, relations, modifications, renames and creations together.
        changeModelAPI().save(sessionId, ctx);

        // Built after the save from the package ids collected by the delete, create and copy
        // steps.
        List<ModelElementTO> parentTOs = assembler.assembleParentPackages(parentPkgIds);

        return parentTOs;
    }

    /**
     * delete parameter set to be modified
     *
     * @param sessionId
     * @param element
     * @param parentPkgIds
     * @param assembler
     * @return ctx
     */
    private SaveContext deleteParamSet(String sessionId,
            List<PMParameterManagedElementCTO> element,
            Set<Long> parentPkgIds, ParameterManagerSaveAssembler assembler) {
        // get old parameter sets that needs to be deleted
        List<String> deletePOIds = assembler.assembleDeletePOIds(element,
                parentPkgIds);
        // Deletion goes through the refactor API without progress reporting; its SaveContext
        // becomes the context for the whole save.
        SaveContext ctx = refactorModelAPI().deleteElements(sessionId,
                deletePOIds,
                new NullProgressMonitor());

        // Only the versions this deletion will remove are checked for soft locks.
        Set<Long> poIds = ctx.getVersionsToDelete();

        AuthAccess authAccess = AuthModelHolder.getAuthAccess();
        Collection<IdObjBranch> idObjBranchs = AuthModelHolder.getAuthModel().getIdObjBranch(poIds);
        // The locks are looked up through object/branch pairs derived from the version ids and
        // come back keyed by Long.
        Map<Long, XmSoftLockPO> locks = authAccess.findSoftLock(idObjBranchs);
        // Full-name fetchers are built only for the locked ids, for use by the lock filter.
        Map<Long, IFullNameFetcher> f = FullNameModelAPIFetcher.createFullNameFetchers(modelAPI(), locks.keySet());

        // The found locks are handed to filterSoftLocks with the message text, the 0 argument and
        // the fetchers before ctx is returned to the caller.
        authAccess.filterSoftLocks(locks, "no softlock allowed" , 0 , f);

        return ctx;
    }

    /**
     * modify loaded parameter set
     *
     * @param ctx
     * @param ctos
     * @param assembler
     */
    private void modifySO(SaveContext ctx, String sessionId,List<PMParameterManagedElementCTO> ctos,
            ParameterManagerSaveAssembler assembler) {
        // Only loaded, already existing parameter sets are modified here; created content is
        // handled by assembleNews in the caller.
        List<PMLoadedParameterSetTO> loaded = new ArrayList<PMLoadedParameterSetTO>();
        for (PMParameterManagedElementCTO cto : ctos) {
            for (PMParameterSetContentTO content : cto.getParameterSets()) {
                if (content instanceof PMLoadedParameterSetTO) {
                    loaded.add((PMLoadedParameterSetTO) content);
                }
            }
        }

        // Keyed by PO id. If two loaded TOs map to the same PO, the later one replaces the
        // earlier.
        Map<Long, ModifySOData<PMParameterSetSO>> modifiedSOMap = new HashMap<Long, ModifySOData<PMParameterSetSO>>();
        for (ModifySOData<PMParameterSetSO> soData : assembler
                .assembleModifySODatas(loaded, true)) {
            modifiedSOMap.put(soData.getPOId(), soData);
        }

        // Loads the stored elements of kind PARAMETER_SET for every PO id that has modification
        // data.
        Map<Long, IElement> existingPOs = modelAPI().findElementsById(modifiedSOMap.keySet(), ElementKind.PARAMETER_SET.getSingleton(), true);
        SOConverter soConverter = new SOConverter();
        Class<XmParameterSetPO> psPOClass = XmParameterSetPO.class;
        Class<PMParameterSetSO> psSOClass = PMParameterSetSO.class;

        // For each stored set, the serialized values are deserialized and their instances compared
        // with the incoming SO. Equal content is skipped, so an unchanged set is neither prepared,
        // checked nor added to ctx.
        for (IElement elmt : existingPOs.values()) {
            String act = ((XmParameterSetPO) elmt.getDetail())
                    .getParametersWithValuesSerialized();
            PMParameterSetSO actSO = soConverter.deserializeSO(act, psPOClass,
                    elmt.getId(), psSOClass);
            // The lookup uses getPOId(), the same key the map was filled with, while
            // deserialization above is given getId().
            PMParameterSetSO newSO = modifiedSOMap.get(elmt.getPOId()).getSO();

            if (PMInstanceSOContentComparator.INSTANCE.compare(
                    actSO.getInstances(), newSO.getInstances()) == 0) {
                continue;
            }

            // the lock of the model element must be checked
            PreparePOModification.prepare(sessionId, elmt.getDetail());
            
            // check 'invisibleRef'
            InvisibleRefChecker.checkSO(sessionId, elmt.getPOId(), newSO, modelAPI());

            // The new SO is written into the PO detail with a full-name fetcher for this element,
            // after the lock preparation and the invisibleRef check have run.
            SOGetterSetter.setParameterSetSO(
                    new FullNameModelAPIFetcher(modelAPI(), elmt), elmt
                            .getDetail(), newSO);
            // Registering the detail as modified is what makes the caller's single save persist
            // the change.
            ctx.addModifyElement(elmt.getDetail());
        }
    }

    /**
     * load parameter set required for parameter set editor
     */

    @Override
    public List<RefContextTO> loadParameterSet(
            String sessionId,
            List<String> parameterSetIds) {

        // Rights Check
        FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_PARAMETER_SET_IN_PARAMETER_SET_EDITOR);

        // Set-editor counterpart of loadParameterManagedElement, with no visibility or deletion
        // checks before assembly.
        ParameterManagerRefContextTOAssembler assembler = new ParameterManagerRefContextTOAssembler(sessionId, getHasModelAPI());
        List<RefContextTO> result = assembler.assembleParameterSetElements(IdUtil.xmlAsPOList0(parameterSetIds));

        /* softlocking stuff */
        LockedObjectTOAssembler.setReadOnly(FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_SET_EDITOR, result);
        // The contexts were marked read-only using the set-editor edit right.
        return result;

    }

    /**
     * save parameter set model element
     */
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    @Override
    public List<LockedObjectTO> saveParameterSet(
            String sessionId,
            List<PMLoadedParameterSetTO> elements) {

        // Rights Check
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_PARAMETER_SET_IN_PARAMETER_SET_EDITOR);

        // Unlike saveParameterManagedElement, there is no deletion step, so the context starts
        // empty and holds only SO modifications.
        SaveContext ctx = new SaveContext();

        ParameterManagerSaveAssembler assembler = new ParameterManagerSaveAssembler(sessionId, getHasModelAPI());
        List<ModifySOData<PMParameterSetSO>> modifySODatas = assembler.assembleModifySODatas(elements, false);
        // Each SO passes the invisibleRef check before it is added, so the context is complete
        // before anything is saved.
        for (ModifySOData<PMParameterSetSO> data : modifySODatas) {
            // check 'invisibleRef'
            InvisibleRefChecker.checkSO(sessionId, data.getPOId(), data.getSO(), modelAPI());
            ctx.addModifySOData(data);
        }

        // The save returns the persisted elements; each one becomes a LockedObjectTO of kind
        // PARAMETER_SET, with its hasVersionDetail flag passed along.
        List<IElement> pos = changeModelAPI().save(sessionId, ctx);
        LockedObjectTOAssembler lockAssembler = new LockedObjectTOAssembler(sessionId, getHasModelAPI());
        List<LockedObjectTO> locks = new ArrayList<LockedObjectTO>();
        for (IElement po : pos) {
            locks.add(lockAssembler.assembleLockedObject(po, ElementKind.PARAMETER_SET, po.hasVersionDetail()));
        }
        return locks;
    }

    // Gated by the sequence diagram open right rather than a parameter set right; the test flow id
    // goes to the toolbox assembler unconverted.
    @Override
    public List<ToolboxParameterContainerTO> getParametersForTestFlow(String sessionId, String testflowId) {
        // Rights Check
        FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_SEQUENCE_DIAGRAM);

        PMToolbParContainerTOAssembler assembler = new PMToolbParContainerTOAssembler(sessionId, getHasModelAPI());
        return assembler.assemble(testflowId);
    }

    @Override
    public List<RefContextTO> loadParameterTable(String sessionId, List<String> ptContainerElementIds) {
        // Rights Check
        FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_PARAMETER_TABLE);
        PTRefContextTOAssembler assembler = new PTRefContextTOAssembler(sessionId, getHasModelAPI());

        // The ids are converted once into a local list of Longs, which is then passed to the
        // assembler.
        List<Long> alsVariableDamitEsKeinCloneIst = IdUtil.xmlAsPOList0(ptContainerElementIds);

        List<RefContextTO> result = assembler.assemble(alsVariableDamitEsKeinCloneIst);

        // Read-only marking uses the table edit right, while opening needs only
        // OPEN_PARAMETER_TABLE.
        LockedObjectTOAssembler.setReadOnly(FunctionalRight.EDIT_PARAMETER_TABLE, result);

        return result;
    }

    // Same flow as saveParameterSet, but for PTParameterTableSO data, with locks reported as
    // PARAMETER_TABLE.
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    @Override
    public List<LockedObjectTO> saveParameterTable(String sessionId, List<PTParameterTableCTO> parameterTableCTOs) {
        // Rights Check
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_PARAMETER_TABLE);
        SaveContext ctx = new SaveContext();
        ParameterTableSaveAssembler assembler = new ParameterTableSaveAssembler(sessionId, getHasModelAPI());
        for (ModifySOData<PTParameterTableSO> data : assembler.assembleModifySODatas(parameterTableCTOs)) {
            // check 'invisibleRef'
            InvisibleRefChecker.checkSO(sessionId, data.getPOId(), data.getSO(), modelAPI());
            ctx.addModifySOData(data);
        }

        List<IElement> pos = changeModelAPI().save(sessionId, ctx);
        LockedObjectTOAssembler lockAssembler = new LockedObjectTOAssembler(sessionId, getHasModelAPI());
        List<LockedObjectTO> locks = new ArrayList<LockedObjectTO>();
        for (IElement po : pos) {
            locks.add(lockAssembler.assembleLockedObject(po, ElementKind.PARAMETER_TABLE, po.hasVersionDetail()));
        }
        return locks;
    }

    // Gated by the table edit right; the raw id strings go directly to the container manager.
    @Override
    public List<PTParameterContainerTO> getParameterContainer(String sessionId, List<String> parameterIds) {

        // Rights Check
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_PARAMETER_TABLE);

        PTParameterContainerManager parContMgr = new PTParameterContainerManager(sessionId, getHasModelAPI());

        return parContMgr.getParameterContainerTOs(parameterIds);
    }

    // Accepts a mix of dimension and value ids and returns the matching dimensions sorted by id.
    // This method calls no rights check.
    @Override
    public List<PTClassificationDimensionTO> getClassificationDimension(
            String sessionId, List<String> classificationDimOrValueIds) {
        Set<ElementKind> cdKinds = ElementKind.CLASSIFICATION_DIMENSION.getSingleton();
        RelationKind relKind = RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION;

        // The XML ids are turned into a set of Longs that serves as the candidate pool.
        Set<Long> idCandidates = IdUtil.xmlAsPOSet1(classificationDimOrValueIds);
        // Ids reached through the CLASSIFICATION_VALUE_OF_DIMENSION relation are added to the
        // pool, with no second filter given. The kind filter in the next lookup then drops every
        // candidate that is not a dimension.
        idCandidates.addAll(IdUtilPO.toAsPOSet1(modelAPI().findRelation(idCandidates, null, relKind)));

        Map<Long, IElement> cdPOs = modelAPI().findElementsById(idCandidates, cdKinds, false);
        int size = cdPOs.size();
        // Ids are sorted so the output order does not depend on map iteration. For example, if the
        // lookup keeps 7 and 5, the result is 5 then 7.
        Long[] ids = cdPOs.keySet().toArray(new Long[size]);
        // order the classification dimensions by id
        Arrays.sort(ids);

        // The capacity is the number found, but the list can end up shorter because of the version
        // filter below.
        List<PTClassificationDimensionTO> result = new ArrayList<PTClassificationDimensionTO>(size);

        ElementTOAssembler assembler = new ElementTOAssembler(sessionId, getHasModelAPI());

        for (Long id : ids) {
            IElement cdPO = cdPOs.get(id);
            // Only dimensions that have a version become TOs; the others are silently left out.
            if (cdPO.hasVersion()) {

                PTClassificationDimensionTO cdTO = ParameterMeta.FACTORY.createPTClassificationDimensionTO();
                assembler.fillElementTO(cdTO, ElementKind.CLASSIFICATION_DIMENSION, cdPO);
                result.add(cdTO);
            }
        }

        return result;
    }

    // Converts parameter classes into parameter groups, saves the change and returns one
    // ParameterGroupTO per modified element.
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    public List<ParameterGroupTO> convertParameterClassToGroup(
            String sessionId, List<String> parameterClassIds) {
        // Rights Check
        FunctionalRightsChecker.checkRights(FunctionalRight.CONVERT_PARAMETER_CLASS_TO_GROUP);

        List<Long> ids = IdUtil.xmlAsPOList0(parameterClassIds);
        IRefactorModelAPI rAPI = refactorModelAPI();

        // The conversion target is fixed to PARAMETER_GROUP, and the flag is passed as false.
        SaveContext saveContext = rAPI.convertParameterContainer(sessionId,
                ElementKind.PARAMETER_GROUP, ids, false);
        List<IElement> modifiedElements = changeModelAPI().save(sessionId, saveContext);
        // Clearing the entity manager detaches all managed entities, so later reads in this call
        // do not reuse instances loaded before the conversion.
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();

        ElementTOAssembler assembler = new ElementTOAssembler(sessionId, getHasModelAPI());

        List<ParameterGroupTO> result = new ArrayList<ParameterGroupTO>();
        // The TOs are built from the elements returned by the save, not from the requested ids.
        for (IElement modifiedElement : modifiedElements) {
            ParameterGroupTO pgTO = BaseFactoryImpl.eINSTANCE.createParameterGroupTO();
            assembler.fillElementTO(pgTO,
                    ElementKind.PARAMETER_GROUP, modifiedElement);
            result.add(pgTO);
        }
        return result;
    }

  
    // Delegates the whole conversion to PMConvLMFlowToMFlowManager, passing the inherited modelAPI
    // and changeModelAPI fields and the HasRefactorModelAPI; no rights check is made here.
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
     @Override
     public List<MainFlowTO> convertLegacyMainFlowToMainFlow(
             String sessionId , 
             List<String> legacyMainFlowIds , 
             NameTO name , 
             String parentPackageId, 
             BooleanOrNull merge) {
         
         PMConvLMFlowToMFlowManager mgr = 
             new PMConvLMFlowToMFlowManager(sessionId , modelAPI , changeModelAPI , this.getHasModelAPI());
         
         return mgr.convertLegacyMainFlowToMainFlow(legacyMainFlowIds, name, parentPackageId, merge);
         
     }


    // Gated by the table edit right; the manager compares the main flow against the ids the client
    // already has.
    @Override
    public List<PTParameterContainerTO> getMissingParameters(String sessionId, String mainFlowId, List<String> knownParameterIds) {
        // Rights Check
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_PARAMETER_TABLE);

        PTParameterContainerManager parContMgr = new PTParameterContainerManager(sessionId, getHasModelAPI());

        return parContMgr.getMissingParameters(mainFlowId, knownParameterIds);


    }

    // Builds the table toolbox groups for one table id, gated by the table open right.
    @Override
    public List<ToolboxParameterGroupTO> getParametersForTableToolbox(String sessionId, String tableId) {
        // Rights Check
        FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_PARAMETER_TABLE);

        PTToolboxParamGroupTOAssembler assembler = new PTToolboxParamGroupTOAssembler(sessionId, getHasModelAPI());

        return assembler.assemble(tableId);
    }
}
