package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.toassembler.VCObjectTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;
import de.vw.exam.shared.ws1.browser.ConfigBrowserTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.vcontrol.CreateVCDomainBaselineTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Manages {@link VersionPickerKind#MODEL_DOMAIN_BASELINE}s.
 * 
 */

public class DomainBaselineManager extends BaselineManager {

  /** Error message - {@value}. */
  private static final String E_INV_KIND_FOR_LOCK = "Only model domain baselines can be (un-)locked";
  /** Error message - {@value}. */
  private static final String E_BASELINE_USED_IN_MC = "Baseline used by model configuration %s";
  /** Error message - {@value}. */
  private static final String E_BASELINE_USED_IN_MCS = "Baseline used by model configurations %s";
  /** Error message - {@value}. */
  private static final String E_BASELINE_USED_FOR_BRANCH = "Baseline used as root baseline for branch %s";
  /** Error message - {@value}. */
  protected static final String E_BASELINE_EXISTS = "A baseline with name %s already exists";
  /** Error message - {@value}. */
  private static final String E_DOM_NOT_IN_CONFIG = "Model domain is not part of your current Model Configuration";

  public DomainBaselineManager(String sessionId_p, IModelAPI modelApi_p,
      IVersionConfigAPI versionConfigApi_p) {
    super(sessionId_p, modelApi_p, versionConfigApi_p);
    // The kind is set after the super constructor, so it is only available once construction has
    // finished.
    baselineKind = VersionPickerKind.MODEL_DOMAIN_BASELINE;
  }

  @Override
  public void delete(String xmlId_p, IJobProgressMonitor monitor_p) {
    // Rights are checked before the baseline is looked up, so an unauthorized caller learns
    // nothing about it.
    FunctionalRightsChecker.checkRights(FunctionalRight.DELETE_DOMAIN_BASELINE);

    XmVersionPickerPO pick = getPickerForBaseline(xmlId_p);
    monitor_p.beginTask("Deleting domain baseline " + pick.getName());

    IVersionConfigAPI vcAPI = versionConfigApi;

    // check if baseline is part of a model configuration
    Collection<Long> mcIds = vcAPI.getVersionConfigContainingPickerId(sessionId, pick.getId());
    List<XmVersionConfigPO> mcs = vcAPI.getVersionConfigs(sessionId, mcIds);
    // will throw exception if MC exists
    checkForModelConfigs(mcs, pick);

    // check if baseline is root baseline
    List<XmVersionBranchPO> branches = vcAPI.getDomainBranches(sessionId, pick.getDomainId());
    for (XmVersionBranchPO branch : branches) {
      Long rbId = branch.getRootBaselineId();
      // Branches without a root baseline return null here, so the check is needed before unboxing.
      // Comparing via longValue avoids comparing Long references.
      if (rbId != null && pick.getId() == rbId.longValue()) {
        String emsg = String.format(E_BASELINE_USED_FOR_BRANCH, branch.getName());
        throw new IllegalParameterException(RejectedOperation.DELETE, emsg, pick.getName());
      }
    }

    // checkForModelConfigs has already passed, so any configs left in mcs are of other kinds than
    // MODEL_CONFIG. A non-empty list means the baseline is still referenced and must be converted
    // rather than removed.
    boolean baselinePartOfRC = !mcs.isEmpty();

    // now delete the baseline
    deleteBaseline(pick, baselinePartOfRC);
  }

  /**
   * Checks the list of {@link XmVersionConfigPO}s <code>mcs</code>, if this list contains at
   * least one {@link VersionConfigKind#MODEL_CONFIG} and throws an exception when such a config is
   * found. The exception message lists all found configurations.
   * 
   * @param mcs list to check
   * @param pick current version picker used for exception message
   * @throws IllegalParameterException
   */
  private static void checkForModelConfigs(List<XmVersionConfigPO> mcs, XmVersionPickerPO pick)
      throws IllegalParameterException {
    // mcs.size() is an upper bound, since only MODEL_CONFIG entries are added.
    List<String> configNames = new ArrayList<>(mcs.size());

    for (XmVersionConfigPO config : mcs) {
      if (VersionConfigKind.MODEL_CONFIG == config.getConfigKind()) {
        // Names are quoted so the message shows where each one starts and ends.
        configNames.add('\'' + config.getName() + '\'');
      }
    }

    int size = configNames.size();
    if (size != 0) {
      // The message is singular or plural by count. The plural form prints the list's toString,
      // e.g. ['A', 'B'].
      String msg = size > 1 ? String.format(E_BASELINE_USED_IN_MCS, configNames) : String.format(
          E_BASELINE_USED_IN_MC, configNames.get(0));
      throw new IllegalParameterException(RejectedOperation.DELETE, msg, pick.getName());
    }

  }

  /**
   * Sets the visible property of the baseline referenced by
   * <code>xmlId</code>, i.e. the baseline is locked when <code>lockFlag</code> is
   * <code>true</code> and unlocked otherwise. The visibility property controls, if this baseline
   * can be selected or not. However, locking a baseline is not removing it from this branch,
   * which can be done by {@link #delete(String, IJobProgressMonitor)}.
   * 
   * @param xmlId_p The identifier of the baseline in external representation
   * @param lockFlag_p if <code>true</code> the baseline gets locked, i.e. VISIBLE=false.
   */
  public void setBaselineLocked(String xmlId_p, boolean lockFlag_p) {
    // check the provided XML ID
    Long baselineId = IdUtil.asPO(xmlId_p);
    // The ID is validated before the repository lookup so a malformed external ID is rejected as
    // invalid input.
    if (IdUtil.isNull(baselineId)) {
      throw new IllegalParameterException(RejectedOperation.SAVE, "Invalid Baseline ID", xmlId_p);
    }

    // get the baseline from the repository
    XmVersionPickerPO baseline = versionConfigApi.getVersionPicker(sessionId, baselineId);
    // Only MODEL_DOMAIN_BASELINE pickers may be locked or unlocked. Other kinds are rejected
    // before any field changes.
    if (!VersionPickerKind.MODEL_DOMAIN_BASELINE.equals(baseline.getPickerKind())) {
      throw new OperationNotPossibleException(RejectedOperation.SAVE, baseline.getName(),
          E_INV_KIND_FOR_LOCK);
    }

    // update the lock status and the changed-by attributes
    baseline.setVisible(!lockFlag_p);
    // The writer and date are stamped together with the visibility change.
    baseline.setLastWriteBy(getCurrentUserFullname());
    baseline.setLastWriteDate(transactionDate);
  }

  // Implementation of superclass template methods
  // *********************************************

  @Override
  protected void checkPreconditionsForCreate(IJobProgressMonitor monitor_p) {
    CreateVCDomainBaselineTO newBaseline = (CreateVCDomainBaselineTO) objectToCreate;

    domainId = IdUtil.asPO(newBaseline.getDomainId());
    // Runs before any other check, so a caller without management access to the domain gets no
    // further validation result.
    getAuthAccess().checkManagable(domainId); // throws exception

    checkDescriptionOf(objectToCreate);

    String newName = newBaseline.getName();
 
    IVersionConfigAPI vcAPI = versionConfigApi;

    // find branch for new domain baseline
    VersionPicker domainPicker; 
    // Without an explicit branch, the target branch comes from the caller's current picker for the
    // domain. This fails if the domain is not in the caller's model configuration.
    if (IdUtilBranch.isNull(newBaseline.getBranchId())) {
      // for new root domain baselines the target branch is determined by the
      // picked version of the selected domain
      domainPicker = CallerContext.getVersionPickerForDomain(domainId);
      if (domainPicker == null) {
        throw new OperationNotPossibleException(RejectedOperation.CREATE, newName, E_DOM_NOT_IN_CONFIG);
      }      
      branchId = domainPicker.getTargetBranchId();
    }
    else {
      branchId = IdUtilBranch.asVAL(newBaseline.getBranchId());
      // With an explicit branch, its LATEST picker serves as the domain picker for the creation
      // check.
      XmVersionPickerPO pick = vcAPI.getVersionPicker(sessionId, branchId, VersionPickerKind.LATEST);
      domainPicker = CallerContextExtended.makeVersionPicker(pick, true);
    } 

    checkPickerForBaselineCreation(domainPicker, null, monitor_p);

    // Names must be unique among all pickers of the target branch. The comparison is exact and
    // case-sensitive.
    List<XmVersionPickerPO> picker = vcAPI.getVersionPickers(sessionId, branchId, null, null);
    for (XmVersionPickerPO p : picker) {
      if (p.getName().equals(newName)) {
        String emsg = String.format(E_BASELINE_EXISTS, newName);
        throw new IllegalParameterException(RejectedOperation.CREATE, emsg, newName);
      }
    }

  }

  @Override
  protected Object createSpecificPO(IJobProgressMonitor monitor_p) {
    return createBaseline(null);
  }

  @Override
  protected void createSubordinateObjects(IJobProgressMonitor monitor_p) {
    IVersionConfigAPI vcAPI = versionConfigApi;

    // find the latest published baseline
    if (rootBaselineId == null) {
      VersionPickerKind pub = VersionPickerKind.LATEST_PUBLISHED;
      rootBaselineId = IdUtilPO.asPO(vcAPI.getVersionPicker(sessionId, branchId, pub));
    }

    // copy content (= all baselined elements) from baseline to new baseline
    vcAPI.copyPickedElementVersions(sessionId, rootBaselineId, processedObjectId, null);
  }

  @Override
  protected ConfigBrowserTO creationResult() {
    IVersionConfigAPI vcAPI = versionConfigApi;

    // retrieve newly created baseline
    Long id = processedObjectId;
    // The lookup returns a map keyed by ID. The new baseline is taken back out by the same ID.
    XmVersionPickerPO po = (XmVersionPickerPO) vcAPI.findVersionPickers(sessionId,
        Collections.singleton(id)).get(id);
    XmElementVersionPO domain = vcAPI.findElementVersionPOByVersionPicker(sessionId,
        po.getDomainId(), id, ElementKindUtil.MODEL_DOMAINS, false);
    XmVersionBranchPO branch = vcAPI.findBranch(sessionId, branchId);

    // assemble result TO
    return VCObjectTOAssembler.assembleDomainBaselineTO(po, false, domain.getName(),
        domain.getElementKind(), branch.getName());
  }

  // helper
  // ******
  private void deleteBaseline(XmVersionPickerPO baseline, boolean isPartOfReleaseConfig) {
    // is picker part of release config?
    if (isPartOfReleaseConfig) {
      // yes, simply change kind to release baseline

      baseline.setPickerKind(VersionPickerKind.RELEASE_BASELINE);
      baseline.setLastWriteBy(getCurrentUserFullname());
      baseline.setLastWriteDate(transactionDate);

      versionConfigApi.saveVersionControlObjects(sessionId, new Object[] { baseline });
    }

    else {
      // not part of release config, delete the baseline
      versionConfigApi.deleteBaseline(sessionId, baseline);
    }
  }

}
