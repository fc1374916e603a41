/*
 * Handles branch creation, listing and deletion for version control. Creation runs through the
 * overridden hooks. checkPreconditionsForCreate validates the request and copies its values into
 * the newBranch fields, and createSpecificPO builds the branch record with a fresh id.
 * createSubordinateObjects then adds two system baselines to it, creationResult reads it back, and
 * clear resets the fields. Each later hook reads fields that an earlier one set, so the hooks
 * depend on running in that order within one creation. getBranches and delete stand apart and use
 * only the inherited session and APIs.
 */
package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.toassembler.VCObjectTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.common.util.IdGeneratorUtil;
import de.vw.exam.server.data.core.idgenerator.RandomIDGenerator;
import de.vw.exam.server.data.design.po.devel.BranchByNameComparator;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;
import de.vw.exam.shared.ws1.browser.BranchBrowserTO;
import de.vw.exam.shared.ws1.browser.ConfigBrowserTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.vcontrol.CreateVCBranchTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages versions of branches.
 * 
 */
public class BranchManager extends VersionControlObjectManager {

  /**
   * Id of the branch being created. It is 0 until createSpecificPO assigns it, and
   * createSubordinateObjects and creationResult read it.
   */
  private int newBranchId;
  
  /**
   * Domain and root baseline are taken from the baseline named in the request, as read in
   * checkPreconditionsForCreate.
   */
  private Long newBranchDomainId;
  
  private Long newBranchRootBaselineId;
  
  private String newBranchName;
  
  private String newBranchDescription;


  public BranchManager(String sessionId, IModelAPI modelApi, IVersionConfigAPI versionConfigApi) {
    super(sessionId, modelApi, versionConfigApi);
  }



  @Override
  public void delete(String xmlId, IJobProgressMonitor monitor) {
    // The functional right is checked before any progress is reported or the branch is touched.
    FunctionalRightsChecker.checkRights(FunctionalRight.DELETE_BRANCH);
    
    monitor.beginTask("Deleting branch");
    versionConfigApi.deleteBranch(sessionId, IdUtilBranch.asVAL(xmlId));
  }
  
  /**
   * Gets the branches for the given domain.
   * 
   * @param domainId the domain
   * @return the domain's branches
   */
  public List<BranchBrowserTO> getBranches(Long domainId) {
    // The domain must be visible before anything is read. Manageability only decides the flag that
    // each returned item carries.
    getAuthAccess().checkVisible(domainId);
    final boolean userIsDomainManager = getAuthAccess().isManagable(domainId);
    final List<XmVersionBranchPO> branchPOs = versionConfigApi.getDomainBranches(sessionId, domainId);
    // Sorts the list returned by the API in place, by branch name.
    sortBranches(branchPOs);
    
    final ArrayList<BranchBrowserTO> result = new ArrayList<>(branchPOs.size()); 
    for (final XmVersionBranchPO branchPO : branchPOs) {
      result.add(VCObjectTOAssembler.assembleBranchTO(branchPO, userIsDomainManager));
    }
    
    return result;
  }



  @Override
  protected void checkPreconditionsForCreate(IJobProgressMonitor monitor) {
    final CreateVCBranchTO newBranch = (CreateVCBranchTO) this.objectToCreate;
    // Throws unless the request names an existing domain baseline. That baseline's domain and id
    // become those of the new branch.
    final XmVersionPickerPO baseline = readBaselineFor(newBranch);
    newBranchDomainId = baseline.getDomainId();
    newBranchRootBaselineId = baseline.getId();
    newBranchName = newBranch.getName();
    newBranchDescription = newBranch.getDescription();
    
    // The reserved-name test is case-sensitive: "Main" is rejected, while "main" passes this test
    // and goes on to the duplicate check.
    if ("Main".equals (newBranchName)) {
      final String emsg = String.format("Branch name %s is reserved", newBranchName);
      throw new IllegalParameterException(RejectedOperation.CREATE, emsg, newBranchName);
    }
    
    // Names are compared exactly against each branch of the same domain only, so the same name in
    // another domain does not trigger this error.
    final List<XmVersionBranchPO> branches = versionConfigApi.getDomainBranches(sessionId, newBranchDomainId);
    for (final XmVersionBranchPO b : branches) {
      if (b.getName().equals (newBranchName)) {
        final String emsg = String.format("A branch with name %s already exists", newBranchName);
        throw new IllegalParameterException(RejectedOperation.CREATE, emsg, newBranchName);
      }
    }

    checkDescriptionOf (objectToCreate);
    // Manage rights on the target domain are checked last, after all request validation.
    getAuthAccess().checkManagable(newBranchDomainId);
  }



  @Override
  protected Object createSpecificPO(IJobProgressMonitor monitor) {
    // The generated id is narrowed to int to fit the int field newBranchId.
    newBranchId = IdGeneratorUtil.generateNextId(sessionId, XmVersionBranchPO.class).intValue();
    final String uuid = RandomIDGenerator.get().randomUUID();
    final XmVersionBranchPO branch = new XmVersionBranchPO();
    branch.setName(newBranchName);
    branch.setDescriptionSerialized(SOGetterSetter.serializeSingleLangText(newBranchDescription));
    branch.setDomainId(newBranchDomainId);
    branch.setId (newBranchId);
    branch.setRootBaselineId(newBranchRootBaselineId);
    branch.setUuid(uuid);
    // New branches start both visible and writable.
    branch.setVisible(true);
    branch.setWritable(true);
    return branch;
  }



  @Override
  protected void createSubordinateObjects(IJobProgressMonitor monitor) {
    // Each new branch gets two system baselines, LATEST and LATEST_PUBLISHED. Both are tied to the
    // new branch id and rooted at the branch's baseline, so this step needs newBranchId from
    // createSpecificPO.
    final SystemBaselineManager blManager = new SystemBaselineManager(sessionId, modelApi, versionConfigApi);
    blManager.create(VersionPickerKind.LATEST, newBranchDomainId, newBranchId, newBranchRootBaselineId);
    blManager.create(VersionPickerKind.LATEST_PUBLISHED, newBranchDomainId, newBranchId, newBranchRootBaselineId);
  }



  @Override
  protected ConfigBrowserTO creationResult() {
    final XmVersionBranchPO po = versionConfigApi.findBranch(sessionId, this.newBranchId);
    // The creator passed checkManagable on this domain during the precondition check, so the
    // manager flag is passed as true instead of being queried again.
    return VCObjectTOAssembler.assembleBranchTO(po, true);
  }



  @Override
  protected void clear() {
    // Returns each piece of per-creation state to its initial value: 0 for the id and null for the
    // rest.
    newBranchId = 0;
    newBranchDomainId = null;
    newBranchRootBaselineId = null;
    newBranchName = null;
    newBranchDescription = null;
  }
  
  /**
   * Reads and checks the baseline to which the new branch is related.
   * 
   * @param newBranch the corresponding CTO object
   * @return the baseline.
   */
  private XmVersionPickerPO readBaselineFor(final CreateVCBranchTO newBranch) {
    final Long baselinePOId = IdUtil.asPO(newBranch.getBaselineId());
    // An absent baseline id converts to the null id and is rejected before any lookup.
    if (IdUtil.NULLID_PO.equals (baselinePOId)) {
      throw new IllegalParameterException(RejectedOperation.CREATE, "Baseline not specified", newBranch.getName());
    }
    // The lookup is keyed by id. A missing entry yields null and is reported as a nonexistent
    // element.
    final XmVersionPickerPO baseline = versionConfigApi.findVersionPickers(sessionId, Collections.singleton(baselinePOId)).get(baselinePOId);
    if (baseline == null) {
      throw new NonExistentElementException (baselinePOId);
    }
    // Only a model domain baseline may root a branch; any other picker kind is rejected.
    if (!VersionPickerKind.MODEL_DOMAIN_BASELINE.equals (baseline.getPickerKind())) {
      throw new IllegalParameterException(RejectedOperation.CREATE, "Branch requires a domain baseline", newBranch.getName());
    }
    return baseline;
  }



  private static void sortBranches(List<XmVersionBranchPO> branches) {
    Collections.sort(branches, BranchByNameComparator.INSTANCE);
  }

}
