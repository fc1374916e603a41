/*
 * Serves the modeler's local business interface by checking a functional right and, for most
 * calls, data visibility through the current AuthModel. It then hands the work to an assembler,
 * manager or utility built per call from the session id and a model API holder, and returns
 * transfer objects. Element reads go mostly through the streaming model API; writes go through
 * changeModelAPI() or the version-config API. Test case state update, model domain deletion,
 * duration import and execution structure export each have a synchronous entry that registers a
 * job and returns its id. Its @Asynchronous twin, reached through the container's business-object
 * proxy, does the work and reports progress and failures through an IJobProgressMonitor.
 */
package de.vw.exam.server.bcf.modelling.modul.modeler;

import de.vw.exam.server.api.view.ModelerLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModel;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseRefactorModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.create.factories.CreateElementManager;
import de.vw.exam.server.bcf.modelling.create.factories.CreateModelDomainManager;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.AttachmentUtil;
import de.vw.exam.server.bcf.modelling.util.BasicTOTemplate;
import de.vw.exam.server.bcf.modelling.util.FullNameVersionConfigFetcher;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bcf.modelling.util.NameAssembler;
import de.vw.exam.server.bcf.modelling.util.TestCaseAttributeUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.HoldModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModelDomainData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.bo.modelling.modelapi.api.job.JobProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.modelling.jobhandling.ExamJobHandler;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.artificial.ArtificialOperationsEnum;
import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.server.data.design.fullname.IFullnameBuilder;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.so.common.SOEcorePackagesInitializer;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.annotation.ExamExcludeClassInterceptors;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.server.shared.modelapi.util.exceptions.UploadException;
import de.vw.exam.shared.common.constants.Empty;
import de.vw.exam.shared.common.util.datatypes.InputStreamDataSource;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.authorization.AUUserRightTO;
import de.vw.exam.shared.ws1.authorization.AuthorizationMeta;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.basetypes.TestCaseState;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.BooleanConverter;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.ElementType;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindMapper;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.create.CreateClassificationExpressionTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateModelDomainTO;
import de.vw.exam.shared.ws1.create.CreateScriptTO;
import de.vw.exam.shared.ws1.model.FoundElementTO;
import de.vw.exam.shared.ws1.model.GroupedBrowserElementTO;
import de.vw.exam.shared.ws1.model.ModelMeta;
import de.vw.exam.shared.ws1.properties.TSMetaDataItemTO;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.types.TestCaseDurationInfoTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

import org.eclipse.jdt.annotation.Checks;

/**
 * Session facade for the modeler services: browsing and searching elements, test cases,
 * relations, element and model domain creation, attachments and exports.
 */
@Stateless
@Local(ModelerLocal.class)
@LocalBean
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, //
        SessionInterceptor.class, //
        LogActivityInterceptor.class })
public class ModelerSessionFacade extends BaseRefactorModelBCF implements ModelerLocal {
    /** Logger. */
    private static final ExamLogger LOG = ExamLogger.getLogger(ModelerSessionFacade.class);

    static {
        // Runs once when the class is loaded, before any bean instance serves a call, so the
        // package setup is not repeated per instance or per request.
        SOEcorePackagesInitializer.init();
    }

    /** injected features */
    @EJB(lookup = "java:global/exam/ModelAPILocalStream")
    private ModelAPILocal streamingModelAPI;

    /** injected features */
    @EJB(lookup = "java:global/exam/VersionConfigAPILocal")
    private VersionConfigAPILocal versionConfigAPI;

    // Container context whose getBusinessObject is used by the job entries; calling the
    // @Asynchronous overloads on that proxy lets the container run them asynchronously, while a
    // plain this-call would run them on the caller's thread.
    @Resource
    private SessionContext sessionContext;

    // Registers each ExamJob and hands out the int id that the synchronous job entries return;
    // every JobProgressMonitor built here reports to this handler under that id.
    @EJB
    private ExamJobHandler jobHandler;

    @Override
    public IModelAPI modelAPI() {
        // Fails fast with requireNonNull when injection did not happen; element lookups by id,
        // uuid and relation in this facade go through this streaming API.
        return Checks.requireNonNull(this.streamingModelAPI);
    }

    /**
     * Getter for the VersionConfigAPI.
     * @return {@link IVersionConfigAPI}
     */
    public IVersionConfigAPI getVersionCfgAPI() {
        // Fails fast like modelAPI() when the bean was not injected; this API is used for model
        // domain saving and deletion, baselined test case state, and branch and picker lookups.
        return Checks.requireNonNull(this.versionConfigAPI);
    }

    // Accessor used only to reach the container proxy for the asynchronous job overloads.
    public SessionContext getSessionContext() {
        return Checks.requireNonNull(this.sessionContext);
    }

    // Accessor for the job handler; it fails fast if the handler was not injected.
    public ExamJobHandler getJobHandler() {
        return Checks.requireNonNull(this.jobHandler);
    }

    // ============================================================================================

    // ModelBrowser service

    @Override
    public List<BrowserElementTO> getBrowserChildren(String sessionId, List<ElementKind> includedTypes, String id) {
        // Lists the browser children of the element id, limited to includedTypes; the children
        // assembler builds the TOs and receives the false flag unchanged.
        FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
        BrowserElementTOChildrenAssembler assembler = new BrowserElementTOChildrenAssembler(sessionId, getHasModelAPI());
        return assembler.assembleChildren(id, includedTypes, false);
    }

    @Override
    public List<BrowserElementTO> getBrowserElement(String sessionId, List<String> ids) {
        FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);

        // The ids are converted to PO form for the auth model, and whatever set isVisible returns
        // is treated as the ids to drop.
        Set<Long> notVisibleIds = AuthModelHolder.getAuthModel().isVisible(IdUtil.xmlAsPOSet0(ids));

        List<String> visibleIds = new ArrayList<>(ids);
        // The copy keeps the caller's order and duplicates; removeAll compares strings and drops
        // every occurrence whose text equals the form poAsXMLList0 produces.
        visibleIds.removeAll(IdUtil.poAsXMLList0(notVisibleIds));

        // Sized for the full input, an upper bound because filtered ids and unassembled elements
        // add nothing.
        List<BrowserElementTO> result = new ArrayList<>(ids.size());

        BrowserElementTOAssembler ass = new BrowserElementTOAssembler(sessionId, getHasModelAPI());

        for (String id : visibleIds) {
            // With null element and null parent TO the assembler loads the element itself from the
            // id; a null return means nothing could be assembled and the id is skipped.
            BrowserElementTO element = ass.assembleBrowserElementTO(id, (IElement) null, (BrowserElementTO) null);
            if (element != null) {
                result.add(element);
            }
        }
        return result;
    }

    @Override
    public List<BrowserElementTO> getParent(String sessionId, List<String> elementIds) {
        FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
        // The whole input is checked up front with checkVisible rather than filtered, unlike
        // getBrowserElement.
        AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOSet0(elementIds));
        // A set, so two children of the same parent yield one parent entry; the order of the
        // parents is not kept.
        Set<String> parentIds = new HashSet<>();
        BasicTOTemplate toTemplate = new BasicTOTemplate(sessionId, modelAPI());
        for (String elementId : elementIds) {
            // The same template is re-initialised for each id instead of creating one per element.
            toTemplate.init(elementId);
            String parentId = toTemplate.getParentId();
            // Elements whose parent id counts as null for IdUtil, such as top-level ones, add
            // nothing.
            if (!IdUtil.isNull(parentId)) {
                parentIds.add(parentId);
            }
        }
        // The parents go through getBrowserElement, so the navigate right is checked again and
        // invisible parents are dropped; it is a direct call, so container interceptors do not run
        // a second time.
        return getBrowserElement(sessionId, new ArrayList<>(parentIds));
    }

    @Override
    public List<BrowserElementTO> findById(String sessionId, List<String> ids) {
        FunctionalRightsChecker.checkRights(FunctionalRight.SEARCH_TOOLBAR);
        // Deduplicated only for the bulk load; the loop below still walks the original list, so a
        // repeated id yields a repeated result.
        Set<Long> idsToLoad = IdUtil.xmlAsPOSet0(ids);

        Map<Long, IElement> poMap = new HashMap<>();
        // One bulk lookup, limited to the persistent element kinds; ids that match nothing are
        // simply absent from the map.
        poMap.putAll(modelAPI().findElementsById(idsToLoad, ElementKindUtil.ELEMENT_ALL_PERSISTENT, false));

        List<BrowserElementTO> result = new ArrayList<>(ids.size());
        BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
        for (String id : ids) {
            Long poId = IdUtil.asPO(id);
            IElement element = poMap.get(poId);
            // Ids with no loaded element, or whose element reports no version, are left out
            // without an error.
            if (element != null && element.hasVersion()) {
                BrowserElementTO elementTO = assembler.assembleBrowserElementTO(id, element, (BrowserElementTO) null);
                if (elementTO != null) {
                    result.add(elementTO);
                }
            }
        }

        return result;
    }

    @Override
    public List<GroupedBrowserElementTO> findByTestCaseId(String sessionId, List<String> testCaseIds) {
        FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);

        // One bulk search for all requested test case ids; several elements may share one id.
        List<IElement> elements = modelAPI().findTestCaseByTestCaseId(testCaseIds);

        Map<String, List<BrowserElementTO>> map = new HashMap<>(testCaseIds.size());
        BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
        for (IElement element : elements) {
            String id = TestCaseAttributeUtil.getTestCaseId(element);
            // Groups the assembled TOs by the test-case id attribute read from each element,
            // keeping the order in which the elements came back.
            CollectionUtil.getList(map, id, 1).add(assembler.assembleBrowserElementTOFromElement(element));
        }

        List<GroupedBrowserElementTO> result = new ArrayList<>(testCaseIds.size());
        for (String testCaseId : testCaseIds) {
            // remove instead of get, so a test case id repeated in the input gives one group only:
            // the second lookup finds nothing. Example: input [A, A] with two matching elements
            // yields one group A holding both.
            List<BrowserElementTO> list = map.remove(testCaseId);
            if (list != null) {
                // Groups follow the input order; ids with no matching element produce no group.
                GroupedBrowserElementTO group = ModelMeta.FACTORY.createGroupedBrowserElementTO();
                group.setKey(testCaseId);
                group.getElements().addAll(list);
                result.add(group);
            }
        }

        return result;
    }

    @Override
    public List<BrowserElementTO> findByUuid(String sessionId, List<String> uuids) {
        FunctionalRightsChecker.checkRights(FunctionalRight.SEARCH_TOOLBAR);
        // realUUIDs and aoes are parallel to uuids: index i of each list belongs to input i.
        int size = uuids.size();
        List<String> realUUIDs = new ArrayList<>(size);
        List<ArtificialOperationsEnum> aoes = new ArrayList<>(size);
        prepareUUIDs(uuids, realUUIDs, aoes);

        // find POs by UUID
        Map<Long, IElement> pos = modelAPI().findElementsByUUID(realUUIDs, null, false);
        // Keyed by uuid so the loop below can map each input position back to its element; two
        // found elements with the same uuid would leave only the last one.
        Map<String, IElement> uuidPOMap = new HashMap<>(pos.size());
        for (IElement element : pos.values()) {
            uuidPOMap.put(element.getUuid(), element);
        }

        // convert POs to Ids to use BrowserElementAssembler
        List<String> toIDs = new ArrayList<>(realUUIDs);
        // Rebuilds each slot of toIDs, which was copied from realUUIDs only to get the right size.
        for (int i = 0; i < size; i++) {
            ArtificialOperationsEnum aoe = aoes.get(i);
            IElement po = uuidPOMap.get(realUUIDs.get(i));
            // Elements that were not found or report no version become the empty-string
            // placeholder removed below, so the output skips them.
            if (po != null && po.hasVersion()) {
                if (aoe != null) {
                    // An input that carried an artificial-operation suffix resolves to the
                    // operation id that the enum derives from the element's value id, not to the
                    // element itself.
                    toIDs.set(i, aoe.getOpId(IdUtilElement.asVAL(po)));
                } else {
                    toIDs.set(i, IdUtilElement.asXML(po));
                }
            } else {
                // The placeholder keeps the positions aligned until every slot is filled.
                toIDs.set(i, "");
            }
        }
        // filter empty Ids (disappearing POs)
        while (toIDs.remove("")) {
            // intentional empty loop content
        }

        // search by Ids
        BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
        // The assembler receives ids only, in input order with the missing ones removed.
        return assembler.assembleFromIds(toIDs);
    }

    // Splits each input into its real uuid and, when the id ends in a known artificial-operation
    // suffix, that enum; otherwise it adds null at the same index. Example: an id of length 40
    // whose suffix has length 4 yields its first 36 characters as the real uuid.
    private static void prepareUUIDs(List<String> uuids, List<String> realUUIDs,
            List<ArtificialOperationsEnum> aoes) {
        for (String id : uuids) {
            String real = id;
            ArtificialOperationsEnum aoe = ArtificialOperationsEnum.getByOperationId(real);
            aoes.add(aoe);
            if (aoe != null) {
                // Cuts exactly the suffix length from the end, so the enum must have matched the
                // trailing part of the id.
                real = real.substring(0, real.length() - aoe.getOpIdSuffix().length());
            }
            realUUIDs.add(real);
        }
    }

    @Override
    public List<BrowserElementTO> findByFullname(String sessionId, List<String> fullnames) {
        FunctionalRightsChecker.checkRights(FunctionalRight.SEARCH_TOOLBAR);
        // Resolving fullnames and building the TOs are both left to FindByFullnameAssembler.
        FindByFullnameAssembler assembler = new FindByFullnameAssembler(sessionId, getHasModelAPI());
        return assembler.assemble(fullnames);
    }

    @Override
    public List<FullnameTO> getFullname(String sessionId, List<String> elementIds) {
        FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);

        // Visibility is checked for the whole input before any name is assembled.
        AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOSet0(elementIds));

        NameAssembler nameAssembler = new NameAssembler(sessionId, modelAPI());
        List<FullnameTO> elements = new ArrayList<>(elementIds.size());
        // One FullnameTO per input id, in input order, duplicates included.
        for (String id : elementIds) {
            FullnameTO fullName = nameAssembler.getFullNameTO(id);
            elements.add(fullName);
        }
        return elements;
    }

    @Override
    public List<String> getElementUUID(String sessionId, List<String> ids) {
        FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
        // Duplicates are removed for the check and the load; the result loop below walks the
        // original ids.
        Set<Long> idsToLoad = IdUtil.xmlAsPOSet0(ids);

        AuthModelHolder.getAuthModel().checkVisible(idsToLoad);

        // Bulk load of the requested elements; an id with no element gives a null entry below.
        Map<Long, IElement> found = modelAPI().getElementsById(idsToLoad);

        BasicTOTemplate toTemplate = new BasicTOTemplate(sessionId, modelAPI());
        List<String> result = new ArrayList<>(ids.size());
        for (String toId : ids) {
            Long poId = IdUtil.asPO(toId);
            IElement po = found.get(poId);
            // The template is re-initialised with both the id and the loaded PO, possibly null,
            // and supplies the uuid, so the result stays aligned with ids position by position.
            toTemplate.init(toId, po);
            result.add(toTemplate.getUuid());
        }

        return result;
    }

    // ============================================================================================

    // TestSuite service

    @Override
    public List<TSMetaDataItemTO> getTestSuiteMetadata(String sessionId, String testSuiteId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.NAVIGATE_IN_BROWSER);
        TestSuiteMetaDataAssembler assembler = new TestSuiteMetaDataAssembler(sessionId, getHasModelAPI());
        // Null or empty means no single suite: the assembler is called with null instead of a
        // one-element list.
        if (testSuiteId == null || testSuiteId.isEmpty()) {
            return assembler.assemble(null);
        } else {
            return assembler.assemble(Collections.singletonList(testSuiteId));
        }
    }

    // ============================================================================================

    // Testcase service

    @Override
    @ExamExcludeClassInterceptors
    @ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, //
            SessionInterceptor.class })
    public int updateTestCaseState(String sessionId, TestCaseState newState, List<String> elementIds) {
        // Only registers the job and returns its id at once; the state change itself runs in the
        // asynchronous overload below.
        FunctionalRightsChecker.checkRights(FunctionalRight.UPDATE_TEST_CASE_STATE);

        // The job name is the label under which the handler lists this job.
        ExamJob job = new ExamJob("Update TestCaseState");
        int jobId = getJobHandler().addJob(job);
        // The monitor ties progress, cancellation and the final result or fault to jobId.
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, getJobHandler());
        // The self-call must go through the container proxy so that @Asynchronous applies and this
        // method returns without waiting.
        ModelerSessionFacade modeler = getSessionContext().getBusinessObject(ModelerSessionFacade.class);
        // A null state defaults to NOT_YET_SPECIFIED before the work starts.
        modeler.updateTestCaseState(sessionId,
                newState != null ? newState : TestCaseState.NOT_YET_SPECIFIED,
                elementIds, mon);
        return jobId;
    }

    @Override
    @Asynchronous
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    public void updateTestCaseState(String sessionId, TestCaseState newState,
            List<String> elementIds, IJobProgressMonitor monitor) {
        // try-with-resources closes the monitor when this method leaves, whether the work
        // succeeded or failed.
        try (IJobProgressMonitor m = monitor) {
            try {
                updateTestCaseStateExploding(sessionId, newState, elementIds, monitor);
            } catch (RuntimeException e) {
                try {
                    // The failure is passed to the inherited processException, and what that
                    // throws decides how the job ends. A ServerFaultException closes the monitor
                    // with that fault, and a JobCanceledException is only logged at info level.
                    // Any other runtime exception is wrapped in a ServerInternalErrorException and
                    // reported through the monitor. Nothing propagates further, since a void
                    // asynchronous call has no caller waiting for it.
                    processException(e);
                } catch (ServerFaultException se) {
                    monitor.close(se);
                } catch (JobCanceledException ce) {
                    ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
                } catch (RuntimeException re) {
                    monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
                }
            }
        }
    }

    // Does the whole update and throws on any problem, leaving error reporting to the caller. The
    // test cases are split by the caller's version picker for their domain. Both groups are
    // validated and changed in memory before anything is persisted, so a rejection in either group
    // stops the job before any write.
    private void updateTestCaseStateExploding(String sessionId, TestCaseState newState,
            List<String> elementIds, IJobProgressMonitor monitor) {
        // Four units of work are declared; the worked calls in this method report three of them.
        monitor.start(4);
        monitor.worked(1);

        monitor.beginTask("Locating TestCases");
        // PO state is stored as the enum's English text, while the baselined write below takes the
        // enum itself.
        String newStateText = EnumPresentationUtil.getEnglishText(newState);
        TestCaseAssembler assembler = new TestCaseAssembler(sessionId, getHasModelAPI());
        // Loads the test case POs for the given ids, converted to PO form.
        List<XmAbstractTestCasePO> testCases = assembler.assembleTestCases(IdUtil.xmlAsPOList0(elementIds));
        monitor.worked(1);

        // Cancellation is checked between phases, so a cancel request takes effect only at these
        // points.
        monitor.checkCancel();

        monitor.beginTask("Setting new state");
        // Baselined vs. Writeable TestCases
        List<XmAbstractTestCasePO> baselined = new ArrayList<>();
        List<XmAbstractTestCasePO> writeable = new ArrayList<>();

        for (XmAbstractTestCasePO testCase : testCases) {
            // Classification depends on the caller's context: the picker chosen for the test
            // case's domain.
            VersionPicker picker = CallerContext.getVersionPickerForDomain(testCase.getDomainId());
            // Only a LATEST picker counts as writeable; every other picker kind treats the test
            // case as baselined.
            if (picker.getPickerKind().equals(VersionPickerKind.LATEST)) {
                writeable.add(testCase);
            } else {
                baselined.add(testCase);
            }
        }

        // Validates and prepares the baselined group; it may throw OperationNotPossibleException,
        // which ends the job before the writeable group is touched.
        List<IElementVersionPO> baselinedPos = ModelerSessionFacade.updateBaselinedTestCaseState(
                sessionId, newState, newStateText, baselined);
        // The writeable group needs no state checks, only preparation and the new text.
        List<IElementVersionPO> writeablePos = ModelerSessionFacade.updateWriteableTestCaseState(
                sessionId, newStateText, writeable);
        monitor.worked(1);

        monitor.checkCancel();

        monitor.beginTask("Persisting changes");
        // Baselined test cases are persisted through the version-config API with the enum,
        // writeable ones through a plain PO modification; each write is skipped when its list is
        // empty.
        if (!baselinedPos.isEmpty()) {
            getVersionCfgAPI().setTestCaseState(sessionId, baselinedPos, newState);
        }
        if (!writeablePos.isEmpty()) {
            changeModelAPI().modifyPOs(sessionId, writeablePos);
        }
    }

    // Rejects INVALID for the whole group and any step back to a lower state value, then sets the
    // new text on each PO. It returns an empty list at once when there is nothing to change.
    private static List<IElementVersionPO> updateBaselinedTestCaseState(String sessionId,
            TestCaseState newState,
            String newStateText, List<XmAbstractTestCasePO> testCases) {
        List<IElementVersionPO> posToModify = new ArrayList<>();
        // Returning early for an empty group also lets an INVALID target pass when no baselined
        // test case is involved.
        if (testCases.isEmpty())
            return posToModify;
        if (TestCaseState.INVALID.equals(newState)) {
            // The message lists all baselined test case ids in brackets, joined by commas, since
            // the whole group is rejected at once.
            String tcs = "[" + String.join(",", IdUtilPO.idAsXMLList0(testCases)) + "]";
            String msg = "The TestCaseState cannot be set to 'Invalid' when the TestCase resides within a baselined ModelDomain";
            throw new OperationNotPossibleException(RejectedOperation.SAVE, tcs, msg);
        }

        for (XmAbstractTestCasePO testCase : testCases) {
            // Each PO is prepared for modification before its state text changes.
            PreparePOModification.prepare(sessionId, testCase);

            // Maps the stored text back to the enum literal so the order values can be compared.
            TestCaseState oldState = EnumPresentationUtil.getEnumLiteral(TestCaseState.class,
                    testCase.getTestCaseState());

            // Only a move to a strictly lower value is rejected; the same state or a higher one is
            // accepted. Example: old value 3 with new value 2 throws, while 3 to 3 or 3 to 4
            // passes.
            if (oldState.getValue() > newState.getValue()) {
                String msg = "The TestCaseState cannot be updated to a previous state when the TestCase resides within a baselined ModelDomain";
                throw new OperationNotPossibleException(RejectedOperation.SAVE, IdUtilPO.asXML(testCase), msg);
            }

            testCase.setTestCaseState(newStateText);
            posToModify.add(testCase);
        }

        return posToModify;
    }

    // Prepares each writeable test case and sets the new state text with no checks; an empty group
    // yields an empty list.
    private static List<IElementVersionPO> updateWriteableTestCaseState(String sessionId, String newStateText,
            List<XmAbstractTestCasePO> testCases) {
        List<IElementVersionPO> posToModify = new ArrayList<>();
        for (XmAbstractTestCasePO testCase : testCases) {
            PreparePOModification.prepare(sessionId, testCase);

            testCase.setTestCaseState(newStateText);
            posToModify.add(testCase);
        }
        return posToModify;
    }

    // Builds the variant elements and their relations in the assembler, then saves them together
    // in one SaveContext with a single save call.
    @Override
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    public void createTestCaseVariants(String sessionId, String testCaseId, String subFlowCallId,
            List<String> parameterSetIds) {
        FunctionalRightsChecker.checkRights(FunctionalRight.CREATE_TEST_CASE_VARIANTS);

        List<IElementVersionPO> posToCreate = new ArrayList<>();
        List<XmElementRelationPO> relsToCreate = new ArrayList<>();
        SaveContext ctx = new SaveContext();

        CreateTestCaseVariantsAssembler assembler = new CreateTestCaseVariantsAssembler(sessionId,
                getHasModelAPI());
        // The assembler fills the two lists passed in; the call itself returns nothing.
        assembler.assembleTestCaseVariants(testCaseId, subFlowCallId, parameterSetIds, posToCreate,
                relsToCreate);

        ctx.addNewElements(posToCreate);
        ctx.addNewRelations(relsToCreate);
        changeModelAPI().save(sessionId, ctx);
    }

    // ============================================================================================

    // Relation service

    @Override
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    public void createRelation(String sessionId, RelationshipKind relationType, String from,
            List<String> to) {
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_RELATIONS);

        // A null relation type defaults to INHERITANCE, as in the delete methods below.
        RelationshipKind relType = (relationType == null) ? RelationshipKind.INHERITANCE
                : relationType;

        // A set, so repeated targets are handled once.
        Set<Long> poIds = IdUtil.xmlAsPOSet0(to);

        Set<Long> toCheckVisibility = null;
        // For parameterization only the source is checked for visibility; for every other type
        // only the targets are.
        if (relType == RelationshipKind.PARAMETERIZATION) {
            toCheckVisibility = IdUtil.asPOSet0(from);
        } else {
            toCheckVisibility = poIds;
        }
        AuthModelHolder.getAuthModel().checkVisible(toCheckVisibility);

        Long fromId = IdUtil.asPO(from);
        // The source element is loaded once; its kind, together with each target's kind, decides
        // the concrete relation kind.
        IElement fromElement = modelAPI().getElementById(fromId);
        IFullNameFetcher fromFullName = new FullNameModelAPIFetcher(modelAPI(), fromId);
        ElementKind fromElementKind = fromElement.getElementKind();

        List<XmElementRelationPO> relationsToCreate = new ArrayList<>();
        for (Long poId : poIds) {
            IElement toElement = modelAPI().getElementById(poId);
            ElementKind toElementKind = toElement.getElementKind();
            // The mapper gives the concrete relation kind for this source and target kind pair, or
            // null when the pair is not allowed.
            RelationKind relationKind = RelationKindMapper.getRelationKind(relType,
                    fromElementKind, toElementKind);
            // One disallowed pair aborts the whole call with both full names in the message; no
            // relation is saved, because saving happens only after the loop.
            if (relationKind == null) {
                IFullNameFetcher toFullName = new FullNameModelAPIFetcher(modelAPI(), toElement);
                String msg = "Cannot create a "
                        + EnumPresentationUtil.getEnglishText(relType)
                        + " relation from " + fromFullName.fullName() + " to " + toFullName.fullName();
                throw new IllegalParameterException(RejectedOperation.CREATE, msg);
            }
            XmElementRelationPO newRelation = modelAPI().createRelation(fromId, relationKind, poId);
            // A relation of this kind that already exists between the same pair is skipped, so
            // repeated calls do not add duplicates to the save list.
            if (modelAPI().findRelation(fromId, poId, relationKind).size() > 0) {
                continue;
            }
            relationsToCreate.add(newRelation);
        }
        // All new relations are stored in one call after every target has passed.
        changeModelAPI().createRelations(sessionId, relationsToCreate);
    }

    @Override
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    public List<BrowserElementTO> createElements(String sessionId,
            List<CreateElementTO> newElements) {
        // Rights are checked against the requested element TOs before anything is created.
        CreateFunctionalRightsChecker.checkFunctionalRightsForCreate(newElements);

        List<CreateElementTO> elementsToCreate = new ArrayList<>();
        List<CreateClassificationExpressionTO> expressionsToCreate = new ArrayList<>();
        List<CreateScriptTO> scriptsToCreate = new ArrayList<>();

        // Sorted by runtime type: classification expressions and scripts are persisted separately
        // after the plain elements, and the instanceof order decides a TO that matched both.
        for (CreateElementTO newElement : newElements) {
            if (newElement instanceof CreateClassificationExpressionTO) {
                expressionsToCreate.add((CreateClassificationExpressionTO) newElement);
            } else if (newElement instanceof CreateScriptTO) {
                scriptsToCreate.add((CreateScriptTO) newElement);
            } else {
                elementsToCreate.add(newElement);
            }
        }

        List<String> newIds = new ArrayList<>();

        // The manager turns the plain element TOs into a SaveContext that also records the ids of
        // the new elements.
        CreateElementManager manager = new CreateElementManager(sessionId, modelAPI());

        // first create the elements / script/ classificationExpression already have their own temp
        // Id.
        SaveContext ctx = manager.createElements(elementsToCreate);

        // The plain elements are saved first. Clearing the entity manager right after detaches
        // every managed entity, so the reads below load fresh instances instead of cached ones.
        changeModelAPI().save(sessionId, ctx);

        // clear the current entity manager
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();

        // New ids come out in three runs: plain elements, then classification expressions, then
        // scripts.
        newIds.addAll(ctx.getUnmodifiableNewIds());

        // then persist classification expressions and scripts
        AttachmentWithContentCreator attachmentWithContentCreator = new AttachmentWithContentCreator(
                sessionId, getHasModelAPI());
        // Expressions and scripts are persisted by a separate creator and return their new ids.
        newIds.addAll(attachmentWithContentCreator.persistClassificationExpressions(expressionsToCreate));
        newIds.addAll(attachmentWithContentCreator.persistGroovyScripts(scriptsToCreate));

        List<BrowserElementTO> result = new ArrayList<>();

        BrowserElementTOChildrenAssembler assembler = new BrowserElementTOChildrenAssembler(
                sessionId, getHasModelAPI());

        for (String newId : newIds) {
            Long id = IdUtil.asPO(newId);
            // Argument ids do not name an element of their own: they are resolved through the
            // operation loaded for the same PO id, and the argument is picked from its template by
            // local id.
            if (ElementType.getFromId(newId) == ElementType.ARGUMENT) {
                IElement detailPO = modelAPI().getElementById(id,
                        ElementKindUtil.ELEMENT_OPERATION_PERSISTENT, true);
                detailPO.getVersion();
                IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI(), id);
                OperationTemplate operationTemplate = OperationTemplate.getOperationTemplate(fullName, detailPO);
                OpArgumentSO argumentSO = operationTemplate.getArgument(IdUtil.getLocalId(newId));
                result.add(assembler.assembleArgumentBrowserTO(operationTemplate, argumentSO));
            } else {
                IElement po = modelAPI().getElementById(id);
                po.getVersion();

                // Elements whose kind is not shown in the browser are created but left out of the
                // result.
                if (ElementKindUtil.ELEMENT_ALL_FOR_BROWSER.contains(po.getElementKind())) {
                    result.add(assembler.assembleBrowserElementTOFromElement(po));
                }
            }

        }

        return result;
    }

    @Override
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    public List<BrowserElementTO> createModelDomains(String sessionId,
            List<CreateModelDomainTO> newModelDomains) {
        LOG.debug(LogCode.TIME, "enter createModelDomains()");

        // Rights are checked against the model domain TOs before the manager builds anything.
        CreateFunctionalRightsChecker.checkFunctionalRightsForCreateMD(newModelDomains);

        CreateModelDomainManager domainManager = new CreateModelDomainManager(sessionId, modelAPI());
        // The manager only prepares ModelDomainData; persistence happens in the version-config
        // call below.
        List<ModelDomainData> createMD = domainManager.createModelDomains(newModelDomains);

        ParentHierarchy parentHierarchy = new ParentHierarchy();
        // A fresh ParentHierarchy goes with each save; the API returns the saved domains, which
        // are turned into browser TOs in the returned order.
        List<IElement> modelDomains = getVersionCfgAPI().saveModelDomains(sessionId, createMD,
                parentHierarchy);

        List<BrowserElementTO> result = new ArrayList<>();

        BrowserElementTOChildrenAssembler assembler = new BrowserElementTOChildrenAssembler(sessionId,
                getHasModelAPI());

        for (IElement modelDomain : modelDomains) {
            result.add(assembler.assembleBrowserElementTOFromElement(modelDomain));
        }

        LOG.debug(LogCode.TIME, "leave createModelDomains()");
        return result;
    }

    @ExamExcludeClassInterceptors
    @ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, //
            SessionInterceptor.class })
    @Override
    public int deleteModelDomains(String sessionId, List<String> elementIds) {
        // Both model domain rights are passed to one check before the job is registered.
        FunctionalRightsChecker.checkRights(FunctionalRight.CREATE_DOMAIN_LIB,
                FunctionalRight.CREATE_DOMAIN_MODEL);

        ExamJob job = new ExamJob("Delete ModelDomains");
        int jobId = getJobHandler().addJob(job);
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, getJobHandler());
        ModelerSessionFacade modeler = getSessionContext().getBusinessObject(ModelerSessionFacade.class);
        // Routed through the container proxy so the deletion runs asynchronously and the job id
        // returns at once.
        modeler.deleteModelDomains(sessionId, elementIds, mon);
        return jobId;
    }

    @Asynchronous
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    @Override
    public void deleteModelDomains(String sessionId, List<String> elementIds, IJobProgressMonitor monitor) {
        LOG.debug(LogCode.TIME, "enter deleteModelDomains()");

        try (IJobProgressMonitor m = monitor) {
            try {
                // -1 is passed as the total work, the same value the execution structure export
                // uses.
                m.start(-1);
                // The ids are converted to a PO list and deleted in one version-config call.
                getVersionCfgAPI().deleteModelDomains(sessionId, IdUtil.xmlAsPOList0(elementIds));
                // Closing without a result marks success; the try-with-resources close follows.
                m.close();
            } catch (RuntimeException e) {
                try {
                    processException(e);
                } catch (ServerFaultException se) {
                    monitor.close(se);
                } catch (JobCanceledException ce) {
                    ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
                } catch (RuntimeException re) {
                    monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
                }
            }
        }

        LOG.debug(LogCode.TIME, "leave deleteModelDomains()");
    }

    @Override
    public int calculateDeleteRelationImpact(String sessionId, RelationshipKind relationType,
            String from, String to) {
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_RELATIONS);

        // Compute the relation kind
        RelationshipKind relType = (relationType == null) ? RelationshipKind.INHERITANCE
                : relationType;

        // compute elements in scope of this User
        Set<Long> toCheckVisibility = new HashSet<>();
        // The source is checked for every relation type, PARAMETERIZATION included.
        toCheckVisibility = IdUtil.asPOSet0(from);
        // Visibility of the source is checked for every relation type, even though only
        // parameterization gets a count.
        AuthModelHolder.getAuthModel().checkVisible(toCheckVisibility);

        // Compute impact

        if (relType != RelationshipKind.PARAMETERIZATION) {
            // the impact is only computed for PARAMETERIZATION relations
            return 0;
        }

        // The impact is the number of compositions with an assignment between from and to.
        Set<IElementVersionPO> compositionsWithAssignment = modelAPI().getCompositionsWithAssignment(from, to);
        return compositionsWithAssignment.size();
    }

    @Override
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    public void deleteRelationFrom(String sessionId, RelationshipKind relationType, String from,
            List<String> to) {
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_RELATIONS);

        // A null relation type defaults to INHERITANCE, which maps to one or more relation kinds
        // below.
        RelationshipKind relType = (relationType == null) ? RelationshipKind.INHERITANCE
                : relationType;

        // Finds relations from the single source to any of the targets, over every relation kind
        // mapped from the type.
        List<XmElementRelationPO> relations = modelAPI().findRelation(IdUtil.asPOList0(from),
                IdUtil.xmlAsPOList0(to), RelationKindMapper.getRelationKinds(relType));

        List<IdRelation> relationsToDelete = new ArrayList<>();
        for (XmElementRelationPO relation : relations) {
            IdRelation id = relation.getId();
            // Only relations whose type is one of the real relation types are deleted; the others
            // found are ignored.
            if (RelationKindUtil.REAL_RELATIONS.contains(id.getRelationType())) {
                relationsToDelete.add(id);
            }
        }
        // The collected ids are deleted in one call, which also receives an empty list when
        // nothing matched.
        changeModelAPI().deleteRelations(sessionId, relationsToDelete);
    }

    @Override
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    public void deleteRelationTo(String sessionId, RelationshipKind relationType, List<String> from,
            String to) {
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_RELATIONS);

        RelationshipKind relType = (relationType == null) ? RelationshipKind.INHERITANCE
                : relationType;

        // Mirrors deleteRelationFrom with the roles swapped: many sources, one target.
        List<XmElementRelationPO> relations = modelAPI().findRelation(IdUtil.xmlAsPOList0(from),
                IdUtil.asPOList0(to), RelationKindMapper.getRelationKinds(relType));

        List<IdRelation> relationsToDelete = new ArrayList<>();
        for (XmElementRelationPO relation : relations) {
            IdRelation id = relation.getId();
            if (RelationKindUtil.REAL_RELATIONS.contains(id.getRelationType())) {
                relationsToDelete.add(id);
            }
        }
        changeModelAPI().deleteRelations(sessionId, relationsToDelete);
    }

    // ============================================================================================

    // Miscellaneous

    @Override
    @ExamExcludeClassInterceptors
    @ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, //
            SessionInterceptor.class })
    public int importTestCaseDurations(String sessionId, List<TestCaseDurationInfoTO> durations) {
        // Registers the import job and hands the durations to the asynchronous overload through
        // the container proxy.
        FunctionalRightsChecker.checkRights(FunctionalRight.IMPORT_DURATION);
        ExamJob job = new ExamJob("Import TestCase Duration");
        int jobId = getJobHandler().addJob(job);
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, getJobHandler());
        ModelerSessionFacade modeler = getSessionContext().getBusinessObject(ModelerSessionFacade.class);
        modeler.importTestCaseDurations(sessionId, durations, mon);
        return jobId;

    }

    @Override
    @Asynchronous
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    public void importTestCaseDurations(String sessionId, List<TestCaseDurationInfoTO> durations,
            IJobProgressMonitor monitor) {
        try (IJobProgressMonitor m = monitor) {
            try {
                // Progress and cancellation are left to the importer, which receives the monitor
                // directly.
                TestCaseDurationImporter imp = new TestCaseDurationImporter(sessionId,
                        getHasModelAPI());
                imp.importDuration(durations, monitor);
            } catch (RuntimeException e) {
                try {
                    processException(e);
                } catch (ServerFaultException se) {
                    monitor.close(se);
                } catch (JobCanceledException ce) {
                    ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
                } catch (RuntimeException re) {
                    monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
                }
            }
        }
    }

    /**
     * Downloads the content of the specified attachment.
     * @param sessionId - Id of the session, which manages this request.
     * @return the attachment file
     */
    @Override
    public FileTO downloadAttachment(String sessionId, String attachmentXmlId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.DOWNLOAD_ATTACHMENT);
        Long attachmentId = IdUtil.asPO(attachmentXmlId);
        // Visibility is checked before the attachment is loaded.
        AuthModelHolder.getAuthModel().checkVisible(IdUtil.asPOSet0(attachmentId));
        FileTO result = TypesMeta.FACTORY.createFileTO();

        // The lookup is limited to attachment kinds, and its detail is cast to the attachment PO.
        IElement attachment = modelAPI().getElementById(attachmentId, ElementKindUtil.ATTACHMENT_KINDS,
                true);
        XmAttachmentPO attachmentPO = (XmAttachmentPO) attachment.getDetail();
        // The content is fetched as a stream, not as a byte array, and goes to the caller unread.
        InputStream content = new AttachmentUtil(getHasModelAPI()).downloadAsStream(attachmentPO);

        // The file name is the element name plus the file type, so a name "report" with type "pdf"
        // becomes "report.pdf".
        result.setName(attachment.getName() + "." + attachmentPO.getFileType());

        // Transform of InputStream into a JAXB type
        InputStreamDataSource dataSource = new InputStreamDataSource(content);
        // Wraps the stream in a DataHandler, the form the FileTO carries.
        DataHandler dataHandler = new DataHandler(dataSource);
        result.setFileContent(dataHandler);

        return result;
    }

    /**
     * uploads data into an existing Attachment
     */
    @Override
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    public void uploadAttachment(String sessionId, String attachmentId, FileTO content) {
        FunctionalRightsChecker.checkRights(FunctionalRight.UPLOAD_ATTACHMENT);
        // When the shared BLOCK_UPLOAD_ATTACHMENT constant is set, every upload is rejected before
        // any lookup.
        if (ExamServerSharedConstants.BLOCK_UPLOAD_ATTACHMENT) {
            throw new OperationNotPossibleException(RejectedOperation.CREATE,
                    ElementKind.ATTACHMENT.getName(),
                    "The operation is not supported in the demo version");
        }

        Long id = IdUtil.asPO(attachmentId);
        // Visibility is checked before the attachment is loaded or written.
        AuthModelHolder.getAuthModel().checkVisible(IdUtil.asPOSet0(id));
        // The fetcher also supplies the attachment's name for the error log and the
        // UploadException below.
        IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI(), id);

        fullName.fullName();
        IElement attachment = modelAPI().getElementById(id, ElementKindUtil.ATTACHMENT_KINDS, true);
        XmAttachmentPO attachmentPO = (XmAttachmentPO) attachment.getDetail();
        try {
            AttachmentUtil attachmentUtil = new AttachmentUtil(getHasModelAPI());
            // A null FileTO, a null DataHandler or a null stream all fall back to an empty byte
            // stream, so zero bytes are uploaded instead of failing.
            DataHandler fileContent = content == null ? null : content.getFileContent();
            InputStream inputStream = fileContent == null ? null : fileContent.getInputStream();
            if (inputStream == null) {
                inputStream = new ByteArrayInputStream(Empty.NO_BYTE);
            }
            // null is passed as the third argument.
            attachmentUtil.uploadAttachment(attachmentPO, inputStream, null);
        } catch (IOException e) {
            // An IOException from opening the uploaded stream or from the upload is logged and
            // rethrown as UploadException with the attachment's full name.
            LOG.error(LogCode.ERR_MODUL_MODELER, e, "Exception when uploading %s", fullName);
            throw new UploadException(fullName, e.getMessage(), e);
        }
    }

    @ExamExcludeClassInterceptors
    @ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, //
            SessionInterceptor.class })
    @Override
    public int exportExecutionStructure(String sessionId, String element, String releaseConfigId) {
        // Registers the export job and returns its id; the FileTO reaches the caller as the job's
        // result.
        FunctionalRightsChecker.checkRights(FunctionalRight.EXPORT_EXECUTION_STRUCTURE);

        ExamJob job = new ExamJob("Export Execution Structure");
        int jobId = getJobHandler().addJob(job);
        IJobProgressMonitor mon = new JobProgressMonitor(jobId, getJobHandler());
        ModelerSessionFacade modeler = getSessionContext().getBusinessObject(ModelerSessionFacade.class);
        modeler.exportExecutionStructure(sessionId, element, releaseConfigId, mon);
        return jobId;
    }

    @Override
    @Asynchronous
    public void exportExecutionStructure(String sessionId, String element, String releaseConfigId,
            IJobProgressMonitor monitor) {
        try (IJobProgressMonitor m = monitor) {
            try {
                // -1 is passed as the total work.
                m.start(-1);

                // check if user has Right to read such element
                Long elementId = IdUtil.asPO(element);
                // This export checks that the element is readable, not only visible as most calls
                // here do.
                AuthModelHolder.getAuthModel().checkReadable(Collections.singleton(elementId));

                Long configId = null;
                // No release config id means null is passed on to the assembler.
                if (releaseConfigId != null) {
                    configId = IdUtil.asPO(releaseConfigId);
                }

                ExportExecutionStructureAssembler assembler = new ExportExecutionStructureAssembler(
                        sessionId, getHasModelAPI(), getVersionCfgAPI());
                // The assembler gets the monitor, so it can report progress and check for
                // cancellation during the export.
                FileTO result = assembler.assemble(elementId, m, configId);
                // The exported file is delivered as the job result through the monitor instead of
                // a return value.
                m.close(result);
            } catch (RuntimeException e) {
                try {
                    processException(e);
                } catch (ServerFaultException se) {
                    monitor.close(se);
                } catch (JobCanceledException ce) {
                    ExamLogger.getLogger(getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
                } catch (RuntimeException re) {
                    monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
                }
            }
        }
    }

    @Override
    public FileTO exportPackageExecutionStructure(String sessionId, String packageId, ElementKind type) {
        // Unlike exportExecutionStructure, this runs synchronously and returns the FileTO
        // directly, checking visibility rather than readability.
        FunctionalRightsChecker.checkRights(FunctionalRight.EXPORT_EXECUTION_STRUCTURE);

        Long id = IdUtil.asPO(packageId);
        AuthModelHolder.getAuthModel().checkVisible(Collections.singleton(id));

        // The model API holder is built here from the streaming API field instead of through
        // getHasModelAPI().
        HasModelAPI hasModelAPI = new HoldModelAPI(Checks.requireNonNull(this.streamingModelAPI));
        ExportPackageExecutionStructureAssembler assembler = new ExportPackageExecutionStructureAssembler(
                sessionId, hasModelAPI, getVersionCfgAPI());

        // The ElementKind is passed on to the assembler with the package id.
        FileTO result = assembler.assemble(id, type);

        return result;
    }

    // ============================================================================================

    @Override
    public RefContextTO getInheritanceTree(String sessionId, BooleanOrNull incoming,
            String elementId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        RelationTreeAssembler assembler = new RelationTreeAssembler(sessionId, getHasModelAPI());
        // Converts the three-valued flag to a plain boolean direction for the tree.
        boolean isIncoming = BooleanConverter.asBool(incoming);
        // The inheritance tree follows the type-hierarchy relation kinds and only element kinds
        // that have a type hierarchy.
        Set<RelationKind> relationKinds = RelationKindMapper
                .getRelationKinds(RelationKindMapper.TYPE_HIERARCHY);
        return assembler.assemble(isIncoming, elementId, ElementKindUtil.ELEMENTS_HAVE_TYPE_HIERARCHY,
                relationKinds);
    }

    @Override
    public RefContextTO getImplementation(String sessionId, String opId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_SEQUENCE_DIAGRAM);
        ImplementationsAssembler assembler = new ImplementationsAssembler(sessionId, getHasModelAPI());
        // Builds the implementation context of the given operation id.
        return assembler.assemble(opId);
    }

    @Override
    public RefContextTO getDependencyTree(String sessionId, BooleanOrNull incoming,
            String elementId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.PROPERTIES_OTHER);
        RelationTreeAssembler assembler = new RelationTreeAssembler(sessionId, getHasModelAPI());
        boolean isIncoming = BooleanConverter.asBool(incoming);
        // The dependency tree uses the DEPENDENCY kinds and is limited to model domains.
        Set<RelationKind> relationKinds = RelationKindMapper
                .getRelationKinds(RelationshipKind.DEPENDENCY);
        return assembler.assemble(isIncoming, elementId, ElementKindUtil.MODEL_DOMAINS, relationKinds);
    }

    // ============================================================================================

    @Override
    public FoundElementTO findBy(String sessionId, String id, String uuid, String fullname) {
        // The id takes precedence over the uuid; an empty result returns null without building a
        // FoundElementTO.
        IElement element = findElement(id, uuid, fullname);
        if (element == null) {
            return null;
        }

        FoundElementTO foundTO = ModelMeta.FACTORY.createFoundElementTO();
        // Reuses findById, so the SEARCH_TOOLBAR right is checked there and unversioned elements
        // give no browser TO.
        List<BrowserElementTO> browserElements = findById(sessionId, IdUtil.asXMLList0(element.getPOId()));
        // The browser element is set only when exactly one TO was assembled.
        if (browserElements.size() == 1) {
            foundTO.setElement(browserElements.get(0));
        }

        // Fills the data rights and returns the auth model, which the full-name fetcher below
        // reuses.
        AuthModel authModel = findRights(element, foundTO);

        IVersionConfigAPI vcApi = getVersionCfgAPI();
        FullNameVersionConfigFetcher fsnFetcher = new FullNameVersionConfigFetcher(vcApi, authModel);

        // Model config details are added only for elements that belong to a domain.
        if (!IdUtil.isNull(element.getDomainId())) {
            findInBaseline(sessionId, element, foundTO, fsnFetcher);
        }

        // A versioned element gets one full name, from its first branch version with 0 as the
        // picker id; an element without a version gets full names across all branches that pick
        // it.
        if (element.hasVersion()) {
            List<IdObjBranchVersion> poId = modelAPI().getIdObjBranchVersion(
                    IdUtilElement.asPOList0(element));
            String fsn = fsnFetcher.getFullname(poId.get(0), 0L, (IFullnameBuilder<String>) new FullnameStringBuilder());
            foundTO.getBaselines().add(fsn);
        } else {
            foundTO.getBaselines().addAll(getFSNAllBranches(sessionId, element.getPOId(),fsnFetcher));
        }

        return foundTO;
    }

    // Looks up by id first, then by uuid; a failed id lookup returns null instead of throwing.
    private IElement findElement(String id, String uuid, String fullname) {
        if (id != null && !id.isEmpty()) {
            try {
                // A missing "I" is prefixed before parsing, so "42" and "I42" are treated the
                // same.
                long val = IdUtil.asVAL(id.startsWith("I") ? id : "I" + id);
                return modelAPI().getElementById(IdUtil.asPO(val));
            } catch (NonExistentElementException e) {
                return null;
            }
        }
        if (uuid != null && !uuid.isEmpty()) {
            // The uuid lookup passes null and false as its other arguments and has no catch.
            return modelAPI().findElementByUUID(uuid, null, false);
        }
        if (fullname != null && !fullname.isEmpty()) {
            // TODO: find by fullname
        }
        return null;
    }

    // Sets view, read and write each from its own auth check. A user who may view and read but not
    // write gets view and read set; a user with no right on an unversioned element gets no data
    // rights object at all.
    private static AuthModel findRights(IElement element, FoundElementTO foundTO) {
        AuthModel authModel = AuthModelHolder.getAuthModel();

        AUUserRightTO userRights = AuthorizationMeta.FACTORY.createAUUserRightTO();
        boolean rightsExists = false;
        if (authModel.isVisible(element.getPOId())) {
            userRights.setView(true);
            rightsExists = true;
        }
        if (authModel.isReadable(element.getPOId())) {
            userRights.setRead(true);
            rightsExists = true;
        }
        if (authModel.isWritable(element.getPOId())) {
            userRights.setWrite(true);
            rightsExists = true;
        }
        // A versioned element always gets the rights object, even when all three flags are unset.
        if (rightsExists || element.hasVersion()) {
            foundTO.setDataRights(userRights);
        }
        // The auth model is returned so the caller can build its full-name fetcher from it.
        return authModel;
    }

    // Describes the element's domain in two strings. The domain's full name comes from the LATEST
    // picker of the branch of its newest version. The ModelConfig text says whether the caller's
    // context has a picker for that domain.
    private void findInBaseline(String sessionId, IElement element, FoundElementTO foundTO,
            FullNameVersionConfigFetcher fsnFetcher) throws NonExistentElementException {
        Long domainId = element.getDomainId();
        IVersionConfigAPI vcApi = getVersionCfgAPI();
        // The branch is taken from the domain's newest version, not from the caller's context.
        IElementVersionPO domain = vcApi.getNewestElementVersion(sessionId, domainId);
        int branchId = domain.getId().getBranchId();
        XmVersionPickerPO pickerPO = vcApi.getVersionPicker(sessionId, branchId,
                VersionPickerKind.LATEST);
        // This name always comes from the LATEST picker of that branch, whatever picker the caller
        // uses.
        String fsn = fsnFetcher.getFullname(domainId, pickerPO.getId(),
                (IFullnameBuilder<String>) new FullnameStringBuilder());
        VersionPicker picker = CallerContext.getVersionPickerForDomain(domainId);
        // No picker for the domain in the caller's context means the domain is outside the current
        // ModelConfig.
        if (picker == null) {
            foundTO.setInModelConfig(false);
            foundTO.setModelConfig("Domain \"" + fsn + "\" is not in current ModelConfig");
        } else {
            // The branch shown is the target branch of the caller's picker, which may differ from
            // the branch used for the name above.
            branchId = picker.getTargetBranchId();
            XmVersionBranchPO branch = vcApi.findBranch(sessionId, branchId);
            foundTO.setInModelConfig(true);
            // Example: full name "D", branch "B" and picker "P" give "D [B -> P]".
            foundTO.setModelConfig(String.format("%s [%s -> %s]", fsn, branch.getName(),
                    picker.getName()));
        }

        // Marks whether the element itself is in a baseline, based on whether it has a version.
        foundTO.setInBaselines(element.hasVersion());
    }

    // Builds up to three "branch -> picker: fullname" strings per distinct picked version: for the
    // branch's LATEST picker, its LATEST_PUBLISHED picker, and its most recently written picker of
    // any other kind. The strings follow HashSet iteration order, which is not defined.
    private List<String> getFSNAllBranches(String sessionId, Long id, FullNameVersionConfigFetcher fsnFetcher) {
        IVersionConfigAPI vcApi = getVersionCfgAPI();

        // Every version-picker entry that picks this element; false is passed as the third
        // argument.
        List<XmVersionPickedElementPO> versionPickedElements = vcApi.findVersionPickedElements(
                sessionId, id, false);
        Set<Integer> allBranchIds = new HashSet<>();
        Set<Long> allVersionPickerIds = new HashSet<>();
        // to filter duplicates
        Set<IdObjBranchVersion> distinctVersions = new HashSet<>();
        // Collects the branch and picker ids for two bulk lookups, and the element versions, since
        // several pickers can pick the same version.
        for (XmVersionPickedElementPO pickedElement : versionPickedElements) {
            allBranchIds.add(pickedElement.getBranchId());
            allVersionPickerIds.add(pickedElement.getId().getPickerId());
            distinctVersions.add(IdUtilPO.asVersion(pickedElement));
        }

        Map<Integer, XmVersionBranchPO> branches = vcApi
                .findBranches(sessionId, allBranchIds);
        Map<Long, XmVersionPickerPO> allVersionPickers = vcApi.findVersionPickers(sessionId,
                allVersionPickerIds);

        // Each map holds one picker per target branch; for LATEST and LATEST_PUBLISHED a later
        // picker of the same kind and branch replaces an earlier one.
        Map<Integer, XmVersionPickerPO> latestPickers = new HashMap<>(allVersionPickers.size());
        Map<Integer, XmVersionPickerPO> latestPublishedPickers = new HashMap<>(allVersionPickers.size());
        Map<Integer, XmVersionPickerPO> latestBaselinePickers = new HashMap<>(allVersionPickers.size());
        for (XmVersionPickerPO picker : allVersionPickers.values()) {
            Integer branchId = picker.getTargetBranchId();
            if (picker.getPickerKind() == VersionPickerKind.LATEST) {
                latestPickers.put(branchId, picker);
            } else if (picker.getPickerKind() == VersionPickerKind.LATEST_PUBLISHED) {
                latestPublishedPickers.put(branchId, picker);
            } else {
                // For other kinds, the picker with the greatest last write date wins, and on equal
                // dates the first one seen stays. Example: dates 100 and 200 on branch 5 leave the
                // picker written at 200.
                XmVersionPickerPO current = latestBaselinePickers.get(branchId);
                if (current == null || current.getLastWriteDate() < picker.getLastWriteDate()) {
                    latestBaselinePickers.put(branchId, picker);
                }
            }
        }

        // Capacity for at most three strings per distinct version.
        List<String> allFSNs = new ArrayList<>(3 * distinctVersions.size());
        FullnameStringBuilder fnBuilder = new FullnameStringBuilder();
        // Pickers are matched to each version through its branch id, so a version only gets
        // strings for pickers whose target branch is that branch.
        for (IdObjBranchVersion idObj : distinctVersions) {
            Integer branchId = idObj.getBranchId();
            XmVersionBranchPO branch = branches.get(branchId);
            XmVersionPickerPO latestPicker = latestPickers.get(branchId);
            XmVersionPickerPO latestPublishedPicker = latestPublishedPickers.get(branchId);
            XmVersionPickerPO latestBaselinePicker = latestBaselinePickers.get(branchId);

            String branchName = branch.getName();
            if (latestPicker != null) {
                // Example: branch "B", LATEST picker "L" and full name "X" give "B -> L: X".
                String fsn = fsnFetcher.getFullname(idObj, latestPicker.getId(), (IFullnameBuilder<String>) fnBuilder);
                allFSNs.add(String.format("%s -> %s: %s", branchName, latestPicker.getName(), fsn));
            }
            if (latestPublishedPicker != null) {
                String fsn = fsnFetcher.getFullname(idObj, latestPublishedPicker.getId(), (IFullnameBuilder<String>) fnBuilder);
                allFSNs.add(String.format("%s -> %s: %s", branchName, latestPublishedPicker.getName(), fsn));
            }
            if (latestBaselinePicker != null) {
                String fsn = fsnFetcher.getFullname(idObj, latestBaselinePicker.getId(), (IFullnameBuilder<String>) fnBuilder);
                allFSNs.add(String.format("%s -> %s: %s", branchName, latestBaselinePicker.getName(), fsn));
            }
        }
        return allFSNs;
    }

}
