/*
 * Creates a domain baseline by converting an existing release baseline, reusing the creation flow
 * of DomainBaselineManager. The release picker id given at construction becomes the root baseline
 * whenever state is cleared. checkPreconditionsForCreate fills the inherited domain and branch ids
 * from the request before checking the picker. The picker check is narrowed to a single test that
 * the source is a release baseline.
 */
package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;
import de.vw.exam.shared.ws1.vcontrol.CreateVCDomainBaselineTO;

import java.util.List;

/**
 * Manages the creation of new domain baselines by converting release baselines. 
 * 
 */
public class DomainBaselineByConversionMgr extends DomainBaselineManager {
  
  /** @see #DomainBaselineByConversionMgr(String, IModelAPI, IVersionConfigAPI, Long) */
  private Long releasePickerId;
  
  
  /**
   * Constructs the object with the provided parameters.
   *
   * @param sessionId the session ID
   * @param modelApi the Model API for 'white-box'-access to model elements
   * @param versionConfigApi the Version Configuration API for 'white-box'-access to model elements
   * @param releasePickerId the ID of the release baseline to be converted
   */
  public DomainBaselineByConversionMgr(String sessionId, IModelAPI modelApi, IVersionConfigAPI versionConfigApi,
      Long releasePickerId) {
    super(sessionId, modelApi, versionConfigApi);
    this.releasePickerId = releasePickerId;
  }

  @Override
  protected void clear() {
    super.clear();
    // super.clear resets the inherited state, so the root baseline is set again afterwards to the
    // release picker being converted.
    this.rootBaselineId = releasePickerId;
  }


  @Override
  protected void checkPreconditionsForCreate(IJobProgressMonitor monitor) {
    final CreateVCDomainBaselineTO newBaseline = (CreateVCDomainBaselineTO) this.objectToCreate;
    // The domain id is set first because the manage check below and the error text in
    // checkPickerForBaselineCreation both read it.
    this.domainId = IdUtil.asPO(newBaseline.getDomainId());
    getAuthAccess().checkManagable(this.domainId);
    checkDescriptionOf (objectToCreate);
    
    final String newName = newBaseline.getName();
    // A branch id is required here; without it the request is rejected before the picker is read.
    if (IdUtilBranch.isNull (newBaseline.getBranchId())) {
      final String msg = "BranchId of release baseline not provided";
      throw new IllegalParameterException(RejectedOperation.CREATE, msg, newName);
    } 
    this.branchId = IdUtilBranch.asVAL (newBaseline.getBranchId());

    final XmVersionPickerPO picker = versionConfigApi.getVersionPicker(sessionId, releasePickerId);
    // The stored picker is wrapped as a caller-context picker so the check hook can inspect its
    // kind.
    final VersionPicker domainPicker = CallerContextExtended.makeVersionPicker(picker, false);
    
    // No element list is passed, since the overriding check looks only at the picker kind.
    checkPickerForBaselineCreation(domainPicker,  null, monitor);
    
    // Lists all pickers of the target branch, with no kind or name filter. An exact name match
    // then rejects the new baseline.
    final List<XmVersionPickerPO> pickers = versionConfigApi.getVersionPickers(sessionId, branchId, /*pickerKind*/ null, /* name*/ null);
    for (final XmVersionPickerPO p : pickers) {
      if (p.getName().equals (newName)) {
        final String emsg = String.format("A baseline with name %s already exists", newName);
        throw new IllegalParameterException(RejectedOperation.CREATE, emsg, newName);
      }
    }
  }

  @Override
  protected void checkPickerForBaselineCreation(VersionPicker picker, List<Long> elements, IJobProgressMonitor monitor) {
    // Any kind other than a release baseline fails, with the domain's name in the message. The
    // elements list and the monitor are not used.
    if (VersionPickerKind.RELEASE_BASELINE != picker.getPickerKind()) {
      final IElement domain = modelApi.getElementById(domainId);
      String msg = "In domain %s, cannot convert baseline as it is not a release baseline";
      msg = String.format(msg, domain.getName());
      throw new OperationNotPossibleException(RejectedOperation.CREATE, processedObjectName, msg);
    }
    
  }
}
