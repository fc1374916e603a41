/*
 * Serves version-control objects (model configurations, release configurations, branches, domain
 * and backup baselines) to clients as a stateless bean. Most methods check one functional right
 * first, then build a short-lived manager from the session id, the model API and the
 * version-config API, and hand the work to it. Create, delete and save-as operations register an
 * ExamJob, return its id at once, and run the real work in an asynchronous method. That method is
 * called through the SessionContext business object so its container annotations take effect. The
 * asynchronous methods report through an IJobProgressMonitor and send any RuntimeException to
 * processRuntimeException, which closes the monitor with the fault and marks the transaction for
 * roll back. Some read methods switch the caller context (current model configuration, version
 * pickers) so that visibility checks run against the right picker.
 */
package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.api.view.ModelConfigurationLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModel;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.modul.generator.RebuildAllHostProvider;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.VCObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.bo.modelling.modelapi.api.job.JobProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.ElementImpl;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.common.modelling.jobhandling.ExamJobHandler;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmModelDomainPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.generator.base.api.RebuildAllMode;
import de.vw.exam.server.generator.base.api.local.RebuildAllHostLocal;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.annotation.ExamExcludeClassInterceptors;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.em.EntityManagerFactoryInitializerLocal;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.ws1.base.ReleaseConfigurationTO;
import de.vw.exam.shared.ws1.base.TestCaseSyncInfoTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.BooleanConverter;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;
import de.vw.exam.shared.ws1.browser.BranchBrowserTO;
import de.vw.exam.shared.ws1.browser.BrowserMeta;
import de.vw.exam.shared.ws1.browser.BrowserObjectTO;
import de.vw.exam.shared.ws1.browser.ConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.ConfigurationBrowserTO;
import de.vw.exam.shared.ws1.browser.DomainBaselineBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelDomainBrowserTO;
import de.vw.exam.shared.ws1.browser.ReleaseConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.TestSuiteBrowserTO;
import de.vw.exam.shared.ws1.properties.VCConfigInheritancePropertiesTO;
import de.vw.exam.shared.ws1.properties.VCRightsPropertiesTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.vcontrol.CreateVCBackupBaselineTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCBranchTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCDomainBaselineTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCObjectTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCReleaseConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.MCInheritanceTreeCTO;
import de.vw.exam.shared.ws1.vcontrol.MCModelConfigGroupTO;
import de.vw.exam.shared.ws1.vcontrol.MCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.MCVersionConfigurationCTO;
import de.vw.exam.shared.ws1.vcontrol.MCVersionConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.VCBranchBaselinesTO;
import de.vw.exam.shared.ws1.vcontrol.VCDetailPropertiesTO;
import de.vw.exam.shared.ws1.vcontrol.VCDomainBranchesTO;
import de.vw.exam.shared.ws1.vcontrol.VCModelConfigDetailPropertiesTO;
import de.vw.exam.shared.ws1.vcontrol.VersionControlMeta;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;

import org.eclipse.jdt.annotation.Checks;

/**
 * This class provides the local interface for model configurations and the other version control objects
 * (branches, baselines, release configurations).
 *
 * @see ModelConfigurationLocal
 */
@Stateless
@Local (ModelConfigurationLocal.class)
@LocalBean
@ExamInterceptors(
   value = { CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class, LogActivityInterceptor.class })
@DeclareRoles ("AxisWS")
@RolesAllowed ("AxisWS")
public class ModelConfigurationSessionFacade extends BaseChangeModelBCF implements ModelConfigurationLocal {

   /**
    * Das Interface des Configuration Managers, das zur
    * Versionskontrolle verwendet wird.
    */
   @EJB (lookup = "java:global/exam/VersionConfigAPILocal")
   private VersionConfigAPILocal versionConfigAPI;

   /**
    * Provides the current EntityManager of a session.
    */
   @EJB (lookup = "java:global/exam/EntityManagerFactoryInitializerLocal")
   private EntityManagerFactoryInitializerLocal entityMgrFactoryInit;

   /**
    * Used to call methods of this bean through the container, so that their EJB annotations take effect.
    */
   @Resource
   private SessionContext sessionContext;

   // Job registry shared by all job-based operations: each entry method adds an ExamJob here and
   // wraps the returned id in a JobProgressMonitor, which then reports progress of the
   // asynchronous work back to this handler.
   @EJB
   private ExamJobHandler jobHandler;

   /**
    * Creates a new instance.
    */
   public ModelConfigurationSessionFacade() {
      // Nothing is set up here; the injected fields are filled by the container only after
      // construction, so no constructor code may use them.
      super();
   }

   // Every manager created in this class receives the API from this getter, so a missing injection
   // fails here through Checks.requireNonNull instead of later inside a manager. The save-as,
   // locking and getParent paths read the field directly.
   public IVersionConfigAPI getVersionCfgAPI() {
      return Checks.requireNonNull(versionConfigAPI);
   }

   // The context serves two purposes: getBusinessObject for container-routed self-calls, and
   // setRollbackOnly in processRuntimeException.
   public SessionContext getSessionContext() {
      return Checks.requireNonNull(sessionContext);
   }

   // Same null guard as the other getters; all three job-starting methods go through it.
   public ExamJobHandler getExamJobHandler() {
      return Checks.requireNonNull(jobHandler);
   }

   // Answers the base-class query with false, so BaseChangeModelBCF treats this bean as something
   // other than the model-element facade.
   @Override
   protected boolean isModelElementSessionFacade() {
      return false;
   }

   @Override
   public List<BrowserObjectTO> getMCChildren(
      String sessionId,
      String objectId,
      BooleanOrNull memberOnly,
      List<ElementKind> includedTypes) {

      // Checked before any manager is built, so a caller without the right causes no lookups at
      // all.
      FunctionalRightsChecker.checkRights(FunctionalRight.SELECT_MODEL_CONFIGURATION);

      // A new manager is created per call; it keeps no state between requests.
      final MCChildrenManager mccMgr = new MCChildrenManager(sessionId, modelAPI(), getVersionCfgAPI());

      // The nullable BooleanOrNull is reduced to a plain boolean before it reaches the manager,
      // which never sees a null flag.
      return mccMgr.getMCChildren(objectId, BooleanConverter.asBool(memberOnly), includedTypes);
   }

   @Override
   public List<VCDomainBranchesTO> getBranches(String sessionId, List<String> domainId) {
      // Result entries follow the order of domainId, minus the ids skipped below.
      List<VCDomainBranchesTO> domainBranches = new ArrayList<>();
      FunctionalRightsChecker.checkRights(FunctionalRight.SELECT_MODEL_CONFIGURATION);

      BranchManager branchManager = new BranchManager(sessionId, modelAPI(), getVersionCfgAPI());

      // Potentielle Dummies ausfiltern. Wir laden Branches von KEINEM Dummy
      List<Long> ids = IdUtil.xmlAsPOList0(domainId);

      // Wir sammeln uns die noetigen Domaenen ein. Wir wollen ihre Namen (und auch Parents).
      Map<Long, IElementVersionPO> domains = new HashMap<>();
      // One batch query loads the newest version of every requested domain, keyed by PO id, so the
      // loop below makes map lookups instead of one query per domain.
      for (final XmElementVersionPO po : getVersionCfgAPI().findNewestElementVersion(sessionId, ids)) {
         domains.put(IdUtilPO.asPO(po), po);
      }

      // The loop walks the caller's list, not the map, so the output keeps the request order, and
      // an id given twice yields two entries.
      for (String id : domainId) {
         final Long longId = IdUtil.asPO(id);

         // A miss here means the id was not among the filtered ids or has no newest version; such
         // ids give no entry at all, not an empty one.
         IElementVersionPO elem = domains.get(longId);
         if (elem == null) {
            // Potentieller Dummy, den wir nicht anfassen wollen
            continue;
         }

         final VCDomainBranchesTO domainBranch = VersionControlMeta.FACTORY.createVCDomainBranchesTO();
         // Branch lookup still runs once per domain; only the domain headers were batched.
         final List<BranchBrowserTO> branches = branchManager.getBranches(longId);

         // The header (name, parents) comes from the element version loaded above; the branch list
         // is appended after it.
         VCObjectTOAssembler.fillDomainTO(domainBranch, elem);
         domainBranch.getBranches().addAll(branches);
         domainBranches.add(domainBranch);
      }

      return domainBranches;
   }

   @Override
   public List<VCBranchBaselinesTO> getBaselines(
      String sessionId,
      List<String> branchId,
      MCVersionConfigurationTO config,
      BooleanOrNull showLocked) {
      // Listing baselines requires OPEN_MODEL_CONFIGURATION, not the SELECT right used for
      // branches.
      FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_MODEL_CONFIGURATION);
      // The showLocked flag is passed on as the manager's "show invisibles" switch, so locked
      // baselines and invisible ones are treated as the same thing here.
      boolean isShowInvisibles = BooleanConverter.asBool(showLocked);
      List<VCBranchBaselinesTO> branchBaselines = new ArrayList<>();
      // One manager serves all branches of the request.
      BaselineManager baselineManager = new BaselineManager(sessionId, modelAPI(), getVersionCfgAPI());
      for (String branch : branchId) {
         final VCBranchBaselinesTO branchBaseline = VersionControlMeta.FACTORY.createVCBranchBaselinesTO();
         // Branch ids are integer values, not the long PO ids used for domains, hence IdUtilBranch
         // instead of IdUtil.
         final int currentBranchIntId = IdUtilBranch.asVAL(branch);

         // The given configuration is passed through unchanged for every branch, so all branches
         // are filtered against the same configuration.
         final List<DomainBaselineBrowserTO> baselinesForBranch = baselineManager.getBaselines(
            currentBranchIntId,
            config,
            isShowInvisibles);

         // The branch PO is loaded only to fill the header fields of the TO; its baselines come
         // from the manager call above.
         final XmVersionBranchPO baselineBranch = getVersionCfgAPI().findBranch(sessionId, currentBranchIntId);

         VCObjectTOAssembler.fillBranchTO(branchBaseline, baselineBranch);
         branchBaseline.getBaselines().addAll(baselinesForBranch);
         branchBaselines.add(branchBaseline);
      }

      return branchBaselines;
   }

   @Override
   public void setBaselineLocked(String sessionId, String baselineId, BooleanOrNull visible) {
      // Locking has its own right, LOCK_BASELINE, separate from the edit rights.
      FunctionalRightsChecker.checkRights(FunctionalRight.LOCK_BASELINE);
      final DomainBaselineManager mgr = new DomainBaselineManager(sessionId, modelAPI(), getVersionCfgAPI());
      // The value arrives as "visible" and goes to setBaselineLocked unchanged; the manager
      // decides how visibility maps to the lock state.
      boolean isVisible = BooleanConverter.asBool(visible);
      mgr.setBaselineLocked(baselineId, isVisible);
   }

   @Override
   @ExamExcludeClassInterceptors
   @ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class })
   public int createVCObjects(String sessionId, List<CreateVCObjectTO> newObjects) {

      // Rights are derived from the TO types in the request and checked synchronously, so a
      // missing right or an unsupported TO type throws to the caller before any job exists.
      FunctionalRightsChecker.checkRights(funcRightsNeededForCreationOf(newObjects));

      // The job is registered before the work starts, so the returned id is valid as soon as this
      // method returns.
      final ExamJob j = new ExamJob("Create Version Configuration Objects");
      int jobId = getExamJobHandler().addJob(j);
      // The monitor carries the job id into the asynchronous method; everything that method
      // reports is tied to this job.
      final IJobProgressMonitor mon = new JobProgressMonitor(jobId, getExamJobHandler());

      // call through the container, otherwise the EJB annotations of the called method are not applied
      getSessionContext().getBusinessObject(ModelConfigurationSessionFacade.class).createVCObjects(
         sessionId,
         newObjects,
         mon);
      // Returns while the creation may still be running; the caller follows the outcome through
      // the job id.
      return jobId;
   }

   @Override
   @Asynchronous
   @ExamInterceptors(NotifyGeneratorInterceptor.class)
   public void createVCObjects(String sessionId, List<CreateVCObjectTO> newObjects, IJobProgressMonitor monitor) {
      // Creation runs in its own REQUIRES_NEW transaction through the container, so it has
      // committed (or rolled back) before any rebuild below starts. On failure it returns an empty
      // collection, which also skips the rebuild.
      Collection<ConfigBrowserTO> createdObjects = this.getSessionContext().getBusinessObject(
         ModelConfigurationSessionFacade.class).createVCObjectsInternal(sessionId, newObjects, monitor);

      Collection<ReleaseConfigurationTO> releaseConfigs = new ArrayList<>();

      // collect the created release configs
      for (ConfigBrowserTO obj : createdObjects) {
         // Only release configurations trigger a rebuild; branches, baselines and model
         // configurations created in the same request do not.
         if (obj instanceof ReleaseConfigurationTO) {
            releaseConfigs.add((ReleaseConfigurationTO) obj);
         }
      }

      // perform a rebuild if any releaseConfigs have been created
      if (!releaseConfigs.isEmpty()) {
         // One call covers all release configs of the request; startRebuildAll then starts one
         // rebuild per config.
         startRebuildAll(sessionId, releaseConfigs);
      }

   }

   /**
    * Starts a rebuild all with default parameters, that is, avoiding all pickers.
    *
    * @param sessionId
    *           session id
    * @param releaseConfigs
    *           a collection of release configs for which a rebuild all should take place
    */
   private static void startRebuildAll(String sessionId, Collection<ReleaseConfigurationTO> releaseConfigs) {
      // The host is looked up per call and may be absent.
      RebuildAllHostLocal rebuildAllHost = RebuildAllHostProvider.getRebuildAllHostLocal();

      // Without a host the rebuild is skipped silently; the created objects stay as they are and
      // the job has already been closed.
      if (rebuildAllHost == null) {
         return;
      }

      for (ReleaseConfigurationTO config : releaseConfigs) {
         // use only the generator with id 1
         Short codeGenId = (short) 1;

         // Each config gets its own rebuild, stamped with the current time at the moment of that
         // call, with the single generator id and AVOID_ALL_PICKERS mode.
         rebuildAllHost.startRebuildAllForModelConfig(
            sessionId,
            IdUtil.asPO(config.getId()),
            Collections.singleton(codeGenId),
            RebuildAllMode.AVOID_ALL_PICKERS,
            Calendar.getInstance());
      }
   }

   @SuppressWarnings ("boxing")
   @Override
   @ExamExcludeClassInterceptors
   @ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class })
   public int deleteVCObjects(String sessionId, List<String> objectIds) {
      // Holding any one of the five delete rights passes this gate, whatever kinds the ids refer
      // to.
      FunctionalRightsChecker.checkRightsOr(
         FunctionalRight.DELETE_BACKUP_BASELINE,
         FunctionalRight.DELETE_DOMAIN_BASELINE,
         FunctionalRight.DELETE_BRANCH,
         FunctionalRight.DELETE_MODEL_CONFIGURATION,
         FunctionalRight.DELETE_RELEASE_CONFIGURATION);

      // Same job pattern as creation: register, wrap in a monitor, hand off asynchronously, return
      // the id.
      final ExamJob j = new ExamJob("Delete Version Configuration Objects");
      int jobId = getExamJobHandler().addJob(j);
      final IJobProgressMonitor mon = new JobProgressMonitor(jobId, getExamJobHandler());

      // call through the container, otherwise the EJB annotations of the called method are not applied
      getSessionContext().getBusinessObject(ModelConfigurationSessionFacade.class).deleteVCObjects(
         sessionId,
         objectIds,
         mon);
      // May return before any object is deleted.
      return jobId;
   }

   @Override
   @Asynchronous
   @ExamInterceptors(NotifyGeneratorInterceptor.class)
   public void deleteVCObjects(String sessionId, List<String> objectIds, IJobProgressMonitor monitor) {

      // Total work equals the number of ids, one unit per object; with an empty list the total is
      // 0.
      monitor.start(objectIds.size());

      // An empty list closes the job at once. This return also keeps objectIds.get(0) below from
      // failing.
      if (objectIds.isEmpty()) {
         monitor.close();
         return;
      }

      try {

         // The handler is chosen from the first id only, and every later id is passed to that same
         // handler.
         VersionControlObjectManager deleteHandler = VersionControlObjectManager.handlerFor(
            objectIds.get(0),
            sessionId,
            modelAPI(),
            getVersionCfgAPI());

         for (String objectId : objectIds) {
            // Cancellation is checked before each object; objects already deleted in this call are
            // undone by the roll back in the catch block.
            monitor.checkCancel();
            deleteHandler.delete(objectId, monitor);
            // Progress advances only after an object is fully deleted, so a failure leaves the
            // count at the number actually done.
            monitor.worked(1);
         }

         // The monitor is closed without a result; all deletions happen in one transaction, which
         // commits after this return.
         monitor.close();
      } catch (final RuntimeException e) {
         // We ensure the necessary roll back.
         processRuntimeException(monitor, e);
      }
   }

   @Override
   @ExamInterceptors(NotifyGeneratorInterceptor.class)
   public String renameVCObject(String sessionId, String newName, String toRename) {
      // Renaming needs the general edit right; there is no separate rename right.
      FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_MODEL_CONFIGURATION);
      IElement vcObject = modelAPI().getElementById(IdUtil.asPO(toRename));
      // Only VERSION_CONFIG elements may be renamed; any other kind throws, and the exception
      // carries the element's name.
      if (!ElementKind.VERSION_CONFIG.equals(vcObject.getElementKind())) {
         throw new IllegalParameterException(
            RejectedOperation.RENAME,
            "Only Model Configurations can be renamed",
            vcObject.getName());
      }
      ModelConfigurationManager mgr = new ModelConfigurationManager(sessionId, modelAPI(), getVersionCfgAPI());
      // The string the manager returns is passed back unchanged to the caller.
      return mgr.rename(vcObject.getPOId(), newName);
   }

   @Override
   public MCVersionConfigurationCTO load(String sessionId, String configId) {
      FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_MODEL_CONFIGURATION);
      // The handler is chosen from the id's kind; the cast requires a ConfigurationManager, and
      // any other handler type throws ClassCastException here.
      ConfigurationManager mgr =
         (ConfigurationManager) VersionControlObjectManager.handlerFor(
            configId,
            sessionId,
            modelAPI(),
            getVersionCfgAPI());
      // The string id is converted to its PO form only for the load; the handler lookup above used
      // the string.
      return mgr.load(IdUtil.asPO(configId));
   }

   @SuppressWarnings ("boxing")
   @Override
   @ExamInterceptors(NotifyGeneratorInterceptor.class)
   public int save(String sessionId, MCModelConfigurationTO config) {
      // The manager's int result is returned unchanged.
      FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_MODEL_CONFIGURATION);
      ModelConfigurationManager mgr = new ModelConfigurationManager(sessionId, modelAPI(), getVersionCfgAPI());
      return mgr.save(config);
   }

   @Override
   public MCVersionConfigurationCTO autoFillModelConfiguration(String sessionId, MCVersionConfigurationTO config) {
      // Returns a filled configuration built by the manager from the given TO; this method does
      // not save it.
      FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_MODEL_CONFIGURATION);
      ModelConfigurationManager mgr = new ModelConfigurationManager(sessionId, modelAPI(), getVersionCfgAPI());
      return mgr.autoFillModelConfiguration(config);
   }

   @Override
   public List<TestSuiteBrowserTO> getAllTestSuitesWithReleaseConfigs(String sessionId, String domainId) {
      // Requires LOAD_RELEASE_CONFIGURATION, unlike getAllReleaseConfigs, which checks
      // SELECT_MODEL_CONFIGURATION.
      FunctionalRightsChecker.checkRights(FunctionalRight.LOAD_RELEASE_CONFIGURATION);

      List<TestSuiteBrowserTO> result = new ArrayList<>();

      // find all test suites of the domain that have release configs
      Collection<IElement> testSuitePOs = getVersionCfgAPI().findTestSuitesWithReleaseConfigs(
         sessionId,
         IdUtil.asPO(domainId),
         false);

      // Returning early avoids the picked-elements query below with an empty id list.
      if (testSuitePOs.isEmpty()) {
         return result;
      }

      // load all version picked elements for all test suites found
      Map<IdObjBranchVersion, List<XmVersionPickedElementPO>> versionPickedElements =
         getVersionCfgAPI().findVersionPickedElements(sessionId, IdUtilElement.asVersionList1(testSuitePOs), false);

      // Built once and added to the caller context for every suite, next to the picker of that
      // suite.
      VersionPicker nonVersionedPicker =
         new VersionPicker(
            IdUtil.asVAL(SpecialElementIdGetter.getNonVersionedPickerId(modelAPI)),
            1,
            null,
            VersionPickerKind.NON_VERSIONED,
            true);

      // Output order follows the order of testSuitePOs; suites that are not visible or have no
      // picked element are skipped.
      for (IElement testSuitePO : testSuitePOs) {
         // search in the map for the version picked elements of the current testsuite
         List<XmVersionPickedElementPO> list = versionPickedElements.get(IdUtilElement.asVersion(testSuitePO));

         // A suite without picked elements is skipped without a visibility check.
         if (list != null && !list.isEmpty()) {
            // the last entry is used as the version picked element of the current testsuite
            XmVersionPickedElementPO versionPickedElementPO = list.get(list.size() - 1);

            // we have to set the found picker to the caller context, to apply some rights
            // otherwise the rights are taken from the wrong version picker
            CallerContextExtended.replaceVersionPickersByID(
               IdUtil.asPO(versionPickedElementPO.getId().getPickerId()),
               getVersionCfgAPI());
            // add the non-versioned picker to the caller context
            CallerContext.addVersionPicker(nonVersionedPicker);

            // Visibility is judged by the auth model as it stands after the picker change above;
            // hidden suites are left out of the result.
            if (!AuthModelHolder.getAuthModel().isVisible(IdUtilPO.asPO(testSuitePO.getElement()))) {
               // if the testsuite is not visible continue
               continue;
            }

            // A new TO and a new assembler are created for each visible suite.
            TestSuiteBrowserTO testSuiteBrowserTO = BrowserMeta.FACTORY.createTestSuiteBrowserTO();
            BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
            assembler.assembleBrowserElementTO(IdUtilElement.asXML(testSuitePO), testSuitePO, testSuiteBrowserTO);

            result.add(testSuiteBrowserTO);
         }
      }
      return result;
   }

   @Override
   public List<ReleaseConfigBrowserTO> getAllReleaseConfigs(String sessionId, String testSuiteId) {
      FunctionalRightsChecker.checkRights(FunctionalRight.SELECT_MODEL_CONFIGURATION);

      // Result order follows the order the API returns, and getLatestReleaseConfigs relies on that
      // order.
      List<XmVersionConfigPO> configPOs = getVersionCfgAPI().findReleaseConfigs(sessionId, testSuiteId);

      ArrayList<ReleaseConfigBrowserTO> result = new ArrayList<>(configPOs.size());
      // The active configuration is saved so it can be restored in the finally block.
      Long activeMdlConfigId = CallerContext.getCurrentModelConfigurationId();
      try {
         for (XmVersionConfigPO configPO : configPOs) {
            Long configId = IdUtilPO.asPO(configPO);
            // Each config becomes the current model configuration in turn, so that loadTestSuite
            // resolves elements and visibility under that config.
            CallerContextExtended.setCurrentModelConfigurationByID(configId, getVersionCfgAPI(), modelAPI());
            XmElementVersionPO testSuitePO = loadTestSuite(sessionId, configPO);
            // A null suite means it is not visible (or has no version) under this config; the
            // config is then left out.
            if (testSuitePO != null) {
               // assemble the TO of the current configuration
               ReleaseConfigBrowserTO rcBrowserTO =
                  VersionControlTOAssembler.assembleReleaseConfigurationTO(
                     configPO,
                     testSuitePO.getName(),
                     IdUtilPO.asXML(testSuitePO));

               rcBrowserTO.setDomainId(IdUtil.asXML(testSuitePO.getDomainId()));
               result.add(rcBrowserTO);
            }
         }
      } finally {
         // Restores the configuration active before the call, also when an exception leaves the
         // loop.
         CallerContextExtended.setCurrentModelConfigurationByID(activeMdlConfigId, getVersionCfgAPI(), modelAPI());
      }

      return result;
   }

   @Override
   public List<ReleaseConfigBrowserTO> getLatestReleaseConfigs(String sessionId, int count, String testSuiteId) {
      // All configs are loaded and assembled first; the count only trims the finished list.
      List<ReleaseConfigBrowserTO> allConfigs = getAllReleaseConfigs(sessionId, testSuiteId);

      // With 10 configs, count 3 returns the first 3; count 0, a negative count or any count of 10
      // or more returns all 10. The sublist returned is a view backed by the full list.
      if (count > 0 && count < allConfigs.size()) {
         return allConfigs.subList(0, count);
      }

      return allConfigs;
   }

   @Override
   public List<ConfigurationBrowserTO> findConfigByUuid(String sessionId, List<String> uuid) {
      // The UUID lookup is delegated whole to a ConfigAssembler built for this session.
      ConfigAssembler assembler = new ConfigAssembler(sessionId, modelAPI(), getVersionCfgAPI());
      return assembler.findConfigByUuid(uuid);
   }

   @Override
   public VCRightsPropertiesTO loadRightsProperties(String sessionId, String config) {
      // Reading rights properties needs only CONFIG_PERSPECTIVE; saving them needs
      // EDIT_MODEL_CONFIGURATION.
      FunctionalRightsChecker.checkRights(FunctionalRight.CONFIG_PERSPECTIVE);
      ModelConfigurationManager mgr = new ModelConfigurationManager(sessionId, modelAPI(), getVersionCfgAPI());
      return mgr.loadRightsProperties(config);
   }

   @Override
   public VCRightsPropertiesTO saveRightsProperties(String sessionId, VCRightsPropertiesTO properties) {
      FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_MODEL_CONFIGURATION);
      ModelConfigurationManager mgr = new ModelConfigurationManager(sessionId, modelAPI(), getVersionCfgAPI());
      // The saved properties come back as the manager returns them, not as sent in.
      return mgr.saveRightsProperties(properties);
   }

   @Override
   public VCConfigInheritancePropertiesTO loadRelationProperties(String sessionId, String config) {
      // Same rights split as for rights properties: perspective to read, edit to save.
      FunctionalRightsChecker.checkRights(FunctionalRight.CONFIG_PERSPECTIVE);
      ModelConfigurationManager mgr = new ModelConfigurationManager(sessionId, modelAPI(), getVersionCfgAPI());
      return mgr.loadRelationProperties(config);
   }

   @Override
   @ExamInterceptors(NotifyGeneratorInterceptor.class)
   public VCConfigInheritancePropertiesTO saveRelationProperties(
      String sessionId,
      VCConfigInheritancePropertiesTO properties) {
      // Unlike saveRightsProperties, this save also runs NotifyGeneratorInterceptor.
      FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_MODEL_CONFIGURATION);
      ModelConfigurationManager mgr = new ModelConfigurationManager(sessionId, modelAPI(), getVersionCfgAPI());
      return mgr.saveRelationProperties(properties);
   }

   @SuppressWarnings ("boxing")
   @Override
   public MCInheritanceTreeCTO getMCInheritanceTree(String sessionId, BooleanOrNull incoming, String objectId) {
      FunctionalRightsChecker.checkRights(FunctionalRight.SELECT_MODEL_CONFIGURATION);
      ModelConfigurationManager mgr = new ModelConfigurationManager(sessionId, modelAPI(), getVersionCfgAPI());
      // The flag selects the direction of the inheritance tree, incoming when true.
      boolean isIncoming = BooleanConverter.asBool(incoming);

      return mgr.loadInheritanceTreeCTO(isIncoming, objectId);
   }

   private static Set<FunctionalRight> funcRightsNeededForCreationOf(List<CreateVCObjectTO> newObjects) {
      // An EnumSet collapses repeats: two branch TOs and one release config TO give
      // {CREATE_BRANCH, CREATE_RELEASE_CONFIGURATION}, and an empty list gives an empty set.
      final EnumSet<FunctionalRight> result = FunctionalRight.getEnumeratorClass().noneOf();

      for (final CreateVCObjectTO obj : newObjects) {
         // The first matching instanceof check decides which right a TO requires.
         if (obj instanceof CreateVCBackupBaselineTO) {
            result.add(FunctionalRight.CREATE_BACKUP_BASELINE);
         } else if (obj instanceof CreateVCBranchTO) {
            result.add(FunctionalRight.CREATE_BRANCH);
         } else if (obj instanceof CreateVCDomainBaselineTO) {
            result.add(FunctionalRight.CREATE_DOMAIN_BASELINE);
         } else if (obj instanceof CreateVCModelConfigurationTO) {
            result.add(FunctionalRight.CREATE_MODEL_CONFIGURATION);
         } else if (obj instanceof CreateVCReleaseConfigurationTO) {
            result.add(FunctionalRight.CREATE_RELEASE_CONFIGURATION);
         } else {
            // An unknown TO subclass stops the whole request before any job is created.
            throw new IllegalArgumentException("VC Class not supported: " + obj.getClass().getName());
         }
      }
      return result;
   }

   private XmElementVersionPO loadTestSuite(String sessionId, XmVersionConfigPO configPO) {

      // Stays null on the cross-domain path when no version is found for the suite through the
      // picker.
      XmElementVersionPO testSuitePO = null;

      Long configId = IdUtilPO.asPO(configPO);
      // The suite id stored on the config is the starting point for both lookup paths below.
      Long testSuitePOId = configPO.getTestSuiteId();

      // Loaded under the current model configuration, which getAllReleaseConfigs set to this
      // config.
      IElement testSuiteElement =
         modelAPI().getElementById(
            testSuitePOId,
            ElementKind.TEST_SUITE,
            false);

      Long testSuiteDomainId = testSuiteElement.getDomainId();
      // Ist die DomainId == null, so liegt die Testsuite in einer anderen Domaene als die Modellkonfiguration.
      // In diesem Fall wird der Picker des letzten Releases verwendet, um die Testsuite in der Domaene des Pickers zu
      // ermitteln
      if (testSuiteDomainId == null) {
         // The picker recorded by the release for this suite selects which versions are read in
         // the suite's own domain.
         Long domainPickerId = getVersionCfgAPI().getReleaseElementPickerId(sessionId, testSuitePOId, configId);

         // Only TEST_SUITE elements are accepted for the start element; the parent lookups below
         // pass null and accept any kind.
         XmElementVersionPO evPO =
            getVersionCfgAPI().findElementVersionPOByVersionPicker(
               sessionId,
               testSuitePOId,
               domainPickerId,
               Collections.singleton(ElementKind.TEST_SUITE),
               true);

         // Wir bauen uns die Parenthierarchie zusammen
         testSuitePO = evPO;
         ParentHierarchy ph = new ParentHierarchy();
         ph.addElement(evPO);
         // Walks up the parents through the same picker until the root or a missing version; a
         // suite under a package under a domain adds three entries.
         while (evPO != null && evPO.getParentId() != null) {
            evPO =
               getVersionCfgAPI().findElementVersionPOByVersionPicker(
                  sessionId,
                  evPO.getParentId(),
                  domainPickerId,
                  null,
                  true);
            if (evPO != null) {
               ph.addElement(evPO);
            }
         }

         // The visibility check uses the hierarchy just built, so rights inherited from any
         // ancestor version apply.
         AuthAccess authAccess = new AuthAccess(sessionId, ph, getVersionCfgAPI());

         // Returns the suite version found through the picker, or null when the suite is hidden.
         return authAccess.isVisible(testSuitePOId) ? testSuitePO : null;
      }

      // die Versionen sind in der Domaene, in der die Testsuite liegt
      AuthModel authModel = new AuthModel(modelAPI(), getVersionCfgAPI(), new AuthAccess(
         CallerContext.getSessionIdWithModel(),
         new ParentHierarchy(),
         getVersionCfgAPI()));

      // A hidden suite yields null, and the caller then drops the release config.
      if (!authModel.isVisible(testSuitePOId)) {
         return null;
      }

      // Returns the suite's version only when the element carries one; otherwise null.
      return testSuiteElement.hasVersion() ? testSuiteElement.getVersion() : null;
   }

   /**
    * Creates instances of the given list of {@link CreateVCObjectTO}s in a new transaction.<br>
    * The created objects are returned in the order of the given list. If the list is empty or the creation fails,
    * an empty set is returned.
    *
    * @param sessionId
    *           session id
    * @param newObjects
    *           list of {@link CreateVCObjectTO} for all objects that should be created
    * @param monitor
    *           the progress monitor of the job
    */
   @TransactionAttribute (TransactionAttributeType.REQUIRES_NEW)
   @ExamExcludeClassInterceptors
   @ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
   public Collection<ConfigBrowserTO> createVCObjectsInternal(
      String sessionId,
      List<CreateVCObjectTO> newObjects,
      IJobProgressMonitor monitor) {

      // The try-with-resources closes the monitor on every exit, also after the explicit close
      // calls below.
      try (IJobProgressMonitor progress = monitor) {
         try {
            // The empty case starts and closes the monitor with 0 work, returns an empty set, and
            // also avoids newObjects.get(0) below.
            if (newObjects.isEmpty()) {
               progress.start(0);
               progress.close();
               return Collections.emptySet();
            }

            // The handler type is taken from the first TO only, and every TO is created by that
            // same handler.
            VersionControlObjectManager createHandler =
               VersionControlObjectManager.handlerFor(
                  newObjects.get(0),
                  sessionId,
                  modelAPI(),
                  getVersionCfgAPI());

            // Total work comes from objectCreationCount, not the list size, because one TO may
            // need more than one unit of work.
            progress.start(VersionControlObjectManager.objectCreationCount(newObjects));
            ArrayList<ConfigBrowserTO> createdObjects = new ArrayList<>(newObjects.size());
            // Results are added in the order of the input list, each TO reporting its own progress
            // through the shared monitor.
            for (CreateVCObjectTO obj : newObjects) {
               createdObjects.add(createHandler.create(obj, progress));
            }

            // The job is closed with the created objects as its result.
            progress.close(createdObjects);
            return createdObjects;
         } catch (final RuntimeException ex) {
            // We ensure the necessary roll back.
            processRuntimeException(monitor, ex);
         }
      }
      // Reached only after an exception: this transaction is marked for roll back, and the empty
      // result makes the caller start no rebuild.
      return Collections.emptySet();
   }

   @Override
   public List<String> getPickersForConfig(String sessionId, List<String> configUuids) {
      // Resolving pickers for code sync requires SYNCHRONIZE_CODE.
      FunctionalRightsChecker.checkRights(FunctionalRight.SYNCHRONIZE_CODE);
      // Only the ids (the map values) are used further; the UUID keys are dropped.
      final Map<String, Long> vcUuids = getVersionCfgAPI().findVersionConfigIdsByUuids(sessionId, configUuids);
      final Set<XmVersionPickerPO> pickers =
         getVersionCfgAPI().getEffectiveVersionPickersForConfigs(sessionId, vcUuids.values());
      final List<String> result = new ArrayList<>();
      // One UUID per picker; the order follows the set's iteration order, not the order of
      // configUuids.
      for (final XmVersionPickerPO picker : pickers) {
         result.add(picker.getUuid());
      }
      return result;
   }

   @Override
   public VCDetailPropertiesTO loadDetailPropertiesTO(String sessionId, String configDetailsId) {
      FunctionalRightsChecker.checkRights(FunctionalRight.CONFIG_PERSPECTIVE);
      // The handler is chosen by the kind of the id, so any version-control object kind can supply
      // detail properties.
      VersionControlObjectManager handler =
         VersionControlObjectManager.handlerFor(
            configDetailsId,
            sessionId,
            modelAPI(),
            getVersionCfgAPI());
      return handler.loadDetailPropertiesTO(configDetailsId);
   }

   @Override
   public VCDetailPropertiesTO saveDetailPropertiesTO(String sessionId, VCDetailPropertiesTO detailProperties) {
      FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_MODEL_CONFIGURATION);
      ModelConfigurationManager mgr = new ModelConfigurationManager(sessionId, modelAPI(), getVersionCfgAPI());
      // Saving supports only model configuration details: the cast throws ClassCastException for
      // any other subtype.
      return mgr.saveDetailPropertiesTO((VCModelConfigDetailPropertiesTO) detailProperties);
   }

   /**
    * Returns all model configurations in the model grouped by their group name.
    *
    * @return all existing model configurations in the model in their group context.
    */
   @Override
   public List<MCModelConfigGroupTO> getAllModelConfigs(String sessionId) {
      // Loading all configurations needs only the SELECT right.
      FunctionalRightsChecker.checkRights(FunctionalRight.SELECT_MODEL_CONFIGURATION);
      ModelConfigurationManager mgr = new ModelConfigurationManager(sessionId, modelAPI(), getVersionCfgAPI());
      return mgr.loadAllModelConfigs();
   }

   @Override
   public List<ModelDomainBrowserTO> getMissingModelDomains(String sessionId, String configId) {
      FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_MODEL_CONFIGURATION);
      // The handler is looked up from the id's kind.
      VersionControlObjectManager mgr =
         VersionControlObjectManager.handlerFor(configId, sessionId, modelAPI(), getVersionCfgAPI());
      // Only model configurations can miss domains; every other kind yields a new empty list,
      // never null.
      if (mgr instanceof ModelConfigurationManager) {
         return ((ModelConfigurationManager) mgr).getMissingModelDomains(configId);
      } else {
         return new ArrayList<>(0);
      }
   }

   /**
    * Updates the group names of the given model configurations.
    *
    * @param config
    *           the {@link ModelConfigBrowserTO}s which will be used to update the group names.
    */
   @Override
   public void updateGroupAssignment(String sessionId, List<ModelConfigBrowserTO> config) {
      FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_MODEL_CONFIGURATION);
      final ModelConfigurationManager manager = new ModelConfigurationManager(sessionId, modelAPI(),
            getVersionCfgAPI());
      // The manager applies the group names from the given TOs in a single call.
      manager.updateModelConfigGroupNames(config);
   }

   /**
    * Starts a save as operation by retrieving an existing version configuration with given id from the dataBase. If the
    * retrieved configuration's kind is not {@link VersionConfigKind#RELEASE_CONFIG} an
    * {@link IllegalParameterException} will be thrown. Otherwise a {@link ExamJob} is created and started in an
    * asynchron manner. The new job's progress will be monitored by a {@link JobProgressMonitor} using the created jobs
    * id.
    *
    * @return The id of the created job.
    */
   @Override
   @ExamExcludeClassInterceptors
   @ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class })
   public int saveAsModelConfiguration(
      String sessionId,
      String releaseConfigId,
      CreateVCModelConfigurationTO createVCModelConfigurationTO) {

      // Right, kind check and job creation all happen synchronously, so a wrong kind throws to the
      // caller and no job is created.
      FunctionalRightsChecker.checkRights(FunctionalRight.SAVE_AS_MODEL_CONFIGURATION);

      // The config is loaded here only for the kind check and the job name; the asynchronous part
      // gets just its PO id.
      XmVersionConfigPO releaseConfigPO = getVersionCfgAPI().getVersionConfig(sessionId, IdUtil.asPO(releaseConfigId));

      // Only a RELEASE_CONFIG can be saved as a model configuration; the message names both the
      // actual kind and the expected kinds.
      if (releaseConfigPO.getConfigKind() != VersionConfigKind.RELEASE_CONFIG) {
         throw new IllegalParameterException(
            RejectedOperation.CONVERT,
            "Cannot convert a VersionConfiguration of type "
               + EnumPresentationUtil.getEnglishText(releaseConfigPO.getConfigKind())
               + " into a "
               + EnumPresentationUtil.getEnglishText(VersionConfigKind.MODEL_CONFIG)
               + ". "
               + EnumPresentationUtil.getEnglishText(VersionConfigKind.RELEASE_CONFIG)
               + " expected.");
      }

      // The job name shows the source release config and the target model config name.
      final ExamJob j =
         new ExamJob("Save ReleaseConfiguration "
            + releaseConfigPO.getName()
            + " as ModelConfiguration "
            + createVCModelConfigurationTO.getName());

      // The job is registered before the asynchronous call, so its id is valid when returned.
      int jobId = getExamJobHandler().addJob(j);
      final IJobProgressMonitor mon = new JobProgressMonitor(jobId, getExamJobHandler());

      // call through the container, otherwise the EJB annotations of the called method are not applied
      getSessionContext().getBusinessObject(ModelConfigurationSessionFacade.class).saveAsModelConfigurationInternal(
         sessionId,
         releaseConfigPO.getId(),
         createVCModelConfigurationTO,
         mon);
      return jobId;
   }

   /**
    * Performs the save as operation.
    */
   @Asynchronous
   @ExamInterceptors(NotifyGeneratorInterceptor.class)
   public void saveAsModelConfigurationInternal(
      String sessionId,
      Long releaseConfigId,
      CreateVCModelConfigurationTO createVCModelConfigurationTO,
      IJobProgressMonitor monitor) {

      // Work total comes from the single TO and is set before the try, so the job has a total even
      // if the manager throws at once.
      monitor.start(VersionControlObjectManager.objectCreationCount(createVCModelConfigurationTO));

      try (IJobProgressMonitor progress = monitor) {
         // The manager is given the injected fields directly, not the guarded getters.
         ReleaseConfigurationManager mgr = new ReleaseConfigurationManager(sessionId, modelAPI, versionConfigAPI);
         ModelConfigBrowserTO modelConfig =
            mgr.saveAsModelConfiguration(releaseConfigId, createVCModelConfigurationTO, monitor);
         // The job is closed with the new model configuration as its result.
         progress.close(modelConfig);
      } catch (final RuntimeException ex) {
         processRuntimeException(monitor, ex);
      }
   }

   /**
    * Starts a save as operation by retrieving an existing version picker with given id from the dataBase. If the
    * retrieved picker's kind is not {@link VersionPickerKind#RELEASE_BASELINE} an {@link IllegalParameterException}
    * will be thrown. Otherwise a {@link ExamJob} is created and started in an asynchron manner. The new job's progress
    * will be monitored by a {@link JobProgressMonitor} using the created jobs id.
    *
    * @return The id of the created job.
    */
   @ExamExcludeClassInterceptors
   @ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class })
   @Override
   public int saveAsModelDomainBaseline(String sessionId, String releasePickerId, String name, String description) {
      // Same pattern as saveAsModelConfiguration, but for pickers and with
      // SAVE_AS_DOMAIN_BASELINE.
      FunctionalRightsChecker.checkRights(FunctionalRight.SAVE_AS_DOMAIN_BASELINE);

      // The picker is loaded only for the kind check.
      XmVersionPickerPO releaseBaselinePO =
         getVersionCfgAPI().getVersionPicker(sessionId, IdUtil.asPO(releasePickerId));

      // Only a RELEASE_BASELINE picker can be saved as a model domain baseline.
      if (releaseBaselinePO.getPickerKind() != VersionPickerKind.RELEASE_BASELINE) {
         throw new IllegalParameterException(
            RejectedOperation.SAVE,
            "Cannot save Baseline of type "
               + EnumPresentationUtil.getEnglishText(releaseBaselinePO.getPickerKind())
               + " as "
               + EnumPresentationUtil.getEnglishText(VersionPickerKind.MODEL_DOMAIN_BASELINE)
               + ". "
               + EnumPresentationUtil.getEnglishText(VersionPickerKind.RELEASE_BASELINE)
               + " expected.");
      }

      // The job name holds only the target kind, no names.
      final ExamJob j = new ExamJob("Save as " + EnumPresentationUtil.getEnglishText(VersionPickerKind.MODEL_DOMAIN_BASELINE));

      // The job is registered before the asynchronous hand-off, so the returned id is immediately
      // valid.
      int jobId = getExamJobHandler().addJob(j);
      final IJobProgressMonitor mon = new JobProgressMonitor(jobId, getExamJobHandler());

      // call through the container, otherwise the EJB annotations of the called method are not applied
      getSessionContext().getBusinessObject(ModelConfigurationSessionFacade.class).saveAsModelDomainBaselineInternal(
         sessionId,
         IdUtil.asPO(releasePickerId),
         name,
         description,
         mon);
      return jobId;
   }

   /**
    * Performs the save as operation.
    */
   @Asynchronous
   @ExamInterceptors(NotifyGeneratorInterceptor.class)
   public void saveAsModelDomainBaselineInternal(
      String sessionId,
      Long releasePickerId,
      String name,
      String description,
      IJobProgressMonitor monitor) {

      // The whole save counts as one unit of work.
      monitor.start(1);

      try (IJobProgressMonitor progress = monitor) {
         // The manager also receives the progress monitor, so it can report within that single
         // unit.
         BaselineManager mgr = new BaselineManager(sessionId, modelAPI, versionConfigAPI);
         final DomainBaselineBrowserTO domainBaseline = mgr.saveAsModelDomainBaseline(
            releasePickerId,
            name,
            description,
            progress);
         // The job is closed with the new domain baseline as its result.
         progress.close(domainBaseline);
      } catch (final RuntimeException ex) {
         // We ensure the necessary roll back.
         processRuntimeException(monitor, ex);
      }
   }

   @Override
   public BooleanOrNull setReleaseConfigLocked(String sessionId, String configId, BooleanOrNull locked) {
      // No functional right is checked in this method; the manager returns the resulting lock
      // state.
      ReleaseConfigurationManager mgr = new ReleaseConfigurationManager(sessionId, modelAPI, versionConfigAPI);
      return mgr.setReleaseConfigLocked(configId, locked);
   }

   @Override
   public List<TestCaseSyncInfoTO> getTestCaseSyncInfoForReleaseConfig(String sessionId, String releaseConfigId) {
      // The string id is converted to PO form for the manager; the result list is returned
      // unchanged.
      ReleaseConfigurationManager mgr = new ReleaseConfigurationManager(sessionId, modelAPI, versionConfigAPI);
      final List<TestCaseSyncInfoTO> infos =
         mgr.getTestCaseSyncInfoForReleaseConfig(IdUtil.asPO(releaseConfigId));

      return infos;
   }

   /**
    * Reports the exception of a job to its monitor (a canceled job is only logged) and marks the transaction for roll
    * back.
    */
   private void processRuntimeException(IJobProgressMonitor monitor, RuntimeException e) {
      // processException translates the given exception and throws it again; the catch clauses
      // below sort the rethrown type.
      try {
         processException(e);
      } catch (ServerFaultException se) {
         // A server fault is handed to the job as its error result before the transaction is
         // marked for roll back.
         monitor.close(se);
         getSessionContext().setRollbackOnly();
      } catch (JobCanceledException ce) {
         // A canceled job is only logged at info level and the monitor is not closed with an
         // error, but the work is still rolled back.
         ExamLogger.getLogger(this.getClass()).info(LogCode.JOB_CANCELED, ce.getMessage(), ce);
         getSessionContext().setRollbackOnly();
      } catch (RuntimeException re) {
         // Any other runtime exception is wrapped with its message and cause, so the job always
         // ends with a ServerInternalErrorException.
         monitor.close(new ServerInternalErrorException(re.getMessage(), null, re));
         getSessionContext().setRollbackOnly();
      }
   }

   /**
    * Determines the parent browser object (dependent on the kind of the object with the given id).<br>
    * For a picker the branch, for a branch the domain and for a domain its parent package is returned.
    */
   @Override
   public BrowserObjectTO getParent(String sessionId, String id) {
      // Resolving a parent requires the edit right, even though nothing is changed.
      FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_MODEL_CONFIGURATION);
      // The lookups use the session's current entity manager directly, not the version-config API.
      final EntityManager eMgr =
         entityMgrFactoryInit.getExamEntityManagerProviderInstance(sessionId).findCurrentEntityManager();

      XmModelDomainPO domain = null;
      XmVersionBranchPO branch = null;
      XmVersionPickerPO picker = null;

      // The id is tried as a picker first, then as a branch, then as a domain; when the same
      // number matches several kinds, the picker wins.
      picker = eMgr.find(XmVersionPickerPO.class, IdUtil.asPO(id));

      if (picker == null) {
         // the id given is not for a picker, so try if it's a branch id
         final int branchId = IdUtilBranch.asPO(id);
         branch = eMgr.find(XmVersionBranchPO.class, branchId);
      } else {
         // For a picker, the branch is its target branch.
         branch = eMgr.find(XmVersionBranchPO.class, picker.getTargetBranchId());
      }

      // The domain is looked up by id only when no branch was found; otherwise it is the branch's
      // domain.
      if (branch == null) {
         // also no branch with the given id so try if it's a domain id at all
         domain = eMgr.find(XmModelDomainPO.class, IdUtil.asPO(id));
      } else {
         // okay we found a branch for the given id
         domain = eMgr.find(XmModelDomainPO.class, branch.getDomainId());
      }

      // Picker id → branch TO; branch id → domain TO; domain id → TO of the parent package.
      if (picker != null) {
         return VersionControlTOAssembler.assembleBranchTOFrom(branch, null);
      } else if (branch != null) {
         // The domain TO is built from the newest version of the branch's domain.
         final XmElementVersionPO domainVersion =
            versionConfigAPI.getNewestElementVersion(sessionId, branch.getDomainId());
         ElementImpl element = new ElementImpl(domainVersion);

         return VersionControlTOAssembler.assembleDomainTOFrom(element, sessionId, versionConfigAPI);
      } else if (domain != null) {
         // For a domain, the newest domain version supplies the parent id of the package looked up
         // next.
         final XmElementVersionPO domainVersion = versionConfigAPI.getNewestElementVersion(sessionId, domain.getId());

         // The parent is searched only as a PACKAGE element.
         final IElement parentPkg = modelAPI().findElementById(domainVersion.getParentId(), ElementKind.PACKAGE.getSingleton(), false);

         BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(sessionId, getHasModelAPI());
         return assembler.assembleBrowserElementTOFromElement(parentPkg);
      }
      // Null when the id matches no picker, branch or domain.
      return null;
   }
}
