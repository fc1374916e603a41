/*
 * Creates and deletes backup baselines, filling the hooks of BaselineManager.
 * checkPreconditionsForCreate resolves the root package, its domain, the caller's version picker
 * for that domain and all descendant ids. It stores these in fields that the later hooks read, so
 * it must run before them. createSpecificPO makes the baseline at the root package, and
 * createSubordinateObjects copies the picked element versions from the current picker into it.
 * creationResult loads and assembles the new baseline, and clear resets the per-creation state.
 */
package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.toassembler.VCObjectTOAssembler;
import de.vw.exam.server.bo.authorization.api.DataAccessAuthorizationException;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.ConfigBrowserTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.vcontrol.CreateVCBackupBaselineTO;

import java.util.Collections;
import java.util.List;

public class BackupBaselineManager extends BaselineManager {
	
	/**
	 * Format string; %s receives the root package name.
	 */
	private static final String E_PKG_OUTSIDE_DOMAIN = "Root package %s is not part of a model domain.";
	
	/**
	 * Descendant ids of the root package, collected during the precondition check and copied into
	 * the new baseline.
	 */
	private List<Long> elements;
	private Long rootElementId;
	
	public BackupBaselineManager(String sessionId, IModelAPI modelApi, IVersionConfigAPI versionConfigApi) {
		super(sessionId, modelApi, versionConfigApi);
		// Marks baselines made by this manager as BACKUP_BASELINE.
		this.baselineKind = VersionPickerKind.BACKUP_BASELINE;
	}


	@Override
	protected void checkPreconditionsForCreate(IJobProgressMonitor monitor) {
		// Assumes objectToCreate has already been set to a CreateVCBackupBaselineTO; the cast
		// below fails otherwise.
		checkDescriptionOf(objectToCreate);
		CreateVCBackupBaselineTO newBaseline = (CreateVCBackupBaselineTO) objectToCreate;
		rootElementId = IdUtil.asPO(newBaseline.getPackageId());
		IElement rootElement = modelApi.getElementById(rootElementId, ElementKindUtil.PACKAGE_VARIANTS, false);
		domainId = rootElement.getDomainId();
		// A package outside any domain has no version picker to copy from, so creation is rejected
		// with the package name in the message.
		if (domainId == null) {
			String emsg = String.format(E_PKG_OUTSIDE_DOMAIN, rootElement.getName());
			throw new OperationNotPossibleException(RejectedOperation.CREATE, newBaseline.getName(), emsg);
		}
	    
	    // The caller's current picker for the domain is the copy source, and its target branch
	    // becomes the branch of the new baseline.
	    VersionPicker actualPicker = CallerContext.getVersionPickerForDomain(domainId);
	    rootBaselineId = actualPicker.getId();
	    branchId = actualPicker.getTargetBranchId();
	    
	    elements = findDescendantIdsFor(rootElementId, true);
	   
	    checkPickerForBaselineCreation(actualPicker, elements, monitor);
	}
	

	@Override
	public void delete(String xmlId, IJobProgressMonitor monitor) {
		// Right check comes before the lookup, so a caller lacking DELETE_BACKUP_BASELINE learns
		// nothing about the baseline.
		FunctionalRightsChecker.checkRights(FunctionalRight.DELETE_BACKUP_BASELINE);
		XmVersionPickerPO baseline = getPickerForBaseline(xmlId);
		monitor.beginTask("Deleting BackupBaseline "+baseline.getName());
		Long rootPackageId = baseline.getRootPackageId();
		// The caller also needs write access to the baseline's root package; the error names that
		// package.
		if (! getAuthModel().isWritable(rootPackageId)) {
			IElement rootPackage = modelApi.getElementById(rootPackageId);
			throw new DataAccessAuthorizationException(AuthRight.WRITABLE, rootPackage.getName());
		}
		versionConfigApi.deleteBaseline(sessionId, baseline);
	}


	@Override
	protected Object createSpecificPO(IJobProgressMonitor monitor) {
		return createBaseline(rootElementId);
	}

	
	@Override
	protected void createSubordinateObjects(IJobProgressMonitor monitor) {
		// Copies the versions picked in the source baseline for the collected elements into the
		// baseline just created, whose id is processedObjectId.
		versionConfigApi.copyPickedElementVersions(sessionId, rootBaselineId, processedObjectId, elements);
	}
	
	
	@Override
	protected ConfigBrowserTO creationResult() {
        // Loads only the new baseline by its id and takes it from the returned map.
        XmVersionPickerPO po = (XmVersionPickerPO)
			versionConfigApi.findVersionPickers(sessionId, Collections.singleton(processedObjectId)).get(processedObjectId);
		return VCObjectTOAssembler.assembleBackupBaselineTO(po);
	}


	@Override
	protected void clear() {
		super.clear();
		// Released after each creation so a reused manager cannot copy stale element ids.
		elements = null;
		rootBaselineId = null;
	}

}
