/*
 * Creates version control objects and picks the handler subclass for each kind. create resets the
 * per-call fields, copies the request's name and description, then calls the subclass hooks in a
 * fixed order: preconditions, building the persistent object, saving it, subordinate objects and
 * the browser result. The static handlerFor methods choose a subclass either from the request type
 * or from the stored object behind an xml id. createBaseElementPO records the new element's id and
 * object in the processed fields so that later steps of the same create call can read them.
 */
package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bcf.modelling.authorization.AuthModel;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.util.IdGeneratorUtil;
import de.vw.exam.server.data.core.idgenerator.RandomIDGenerator;
import de.vw.exam.server.data.design.po.structure.IWithElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.em.IExamEntityManagerProvider;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.NonExistentObjectException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;
import de.vw.exam.shared.ws1.browser.ConfigBrowserTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCBackupBaselineTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCBranchTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCDomainBaselineTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCObjectTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCReleaseConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.VCDetailPropertiesTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base handler for version control objects; specific kinds are handled by subclasses.
 */
public class VersionControlObjectManager
{
	/**
	 * Format text filled with the kind name from objectTypeNameOf when checkDescriptionOf rejects
	 * a request.
	 */
	private static final String E_DESC_MISSING = "Description for %s missing";

	protected final IModelAPI modelApi;
	protected final IVersionConfigAPI versionConfigApi;

	protected final String sessionId;
	/**
	 * Creation time of the session's entity manager, or the wall-clock time when no creation time
	 * is reported, so every object made by this handler shares one timestamp.
	 */
	protected final long transactionDate;

	/**
	 * Request of the create call in progress; clear resets it to null at the start of each call.
	 */
	protected CreateVCObjectTO objectToCreate;

	/**
	 * Set by createBaseElementPO, together with processedObjectId, to the element created most
	 * recently in this call.
	 */
	protected Object processedObjectPO;
	protected Long processedObjectId;
	protected String processedObjectName;
	protected String processedObjectDescription;

	/*************************
	 * CONSTRUCTORS, FACTORY *
	 *************************/

	public VersionControlObjectManager(String sessionId, IModelAPI modelApi, IVersionConfigAPI versionConfigApi) {
		this.sessionId = sessionId;
		this.modelApi = modelApi;
		this.versionConfigApi = versionConfigApi;
		// The provider is looked up by session id, so the timestamp belongs to that session's
		// current entity manager.
		IExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(this.sessionId);
		long time = provider.getCurrentEntityManagerCreationTime();
		// A value of 0 means no creation time is available, so the current time is used instead.
		if(time == 0L) time = System.currentTimeMillis();
		this.transactionDate = time;
	}

	/**********************
	 * PUBLIC API METHODS *
	 **********************/

	public ConfigBrowserTO create(CreateVCObjectTO newVCObject, IJobProgressMonitor monitor)
	{
		// Reset first so that values from an earlier create on the same handler instance cannot
		// reach this request.
		clear();
		// fill common inputs for creation of all kinds of VC objects
		objectToCreate = newVCObject;
		processedObjectName = newVCObject.getName();
		processedObjectDescription = newVCObject.getDescription();

		// Subclasses check the request here, before anything is built or saved, so a rejected
		// request leaves nothing persisted.
		checkPreconditionsForCreate(monitor);

		Object objectPO = createSpecificPO(monitor);

		// An object that wraps an element is saved together with its base element in one call,
		// with the base element placed first in the array.
		if(objectPO instanceof IWithElementPO){
			IWithElementPO specificElement = (IWithElementPO) objectPO;
			XmElementPO baseElement = specificElement.getElement();
			versionConfigApi.saveVersionControlObjects(sessionId, new Object[]{baseElement, specificElement});
		}else{
			versionConfigApi.saveVersionControlObjects(sessionId, new Object[]{objectPO});
		}

		// Runs only after the main object has been saved, so subordinate objects can refer to it.
		createSubordinateObjects(monitor);

		ConfigBrowserTO result = creationResult();
		// Progress advances by the same count objectCreationCount reports, so a branch request
		// adds 3 units and any other request adds 1.
		monitor.worked(objectCreationCount(newVCObject));
		return result;
	}

	public void delete(String xmlId, IJobProgressMonitor monitor)
	{
		// The base handler always throws here; only a subclass that overrides this method allows a
		// delete.
		throw new IllegalParameterException(RejectedOperation.CREATE, "Version control object cannot be deleted", xmlId);
	}

	/**
	 * Always throws unless a subclass supplies detail properties.
	 */
	public VCDetailPropertiesTO loadDetailPropertiesTO(String xmlId){
		throw new IllegalParameterException(RejectedOperation.LOAD, "Details Properties for version control object do not exist", xmlId);
	}
	/****************************************************
	 * FACTORY METHODS FOR CREATING SPECIFIC SUBCLASSES *
	 ****************************************************/

	public static String objectTypeNameOf(CreateVCObjectTO vcObject) {
		// Gives the English display name of the request's kind, used in error messages. Request
		// types not listed here get the generic text "Version Control Object".
		if (vcObject instanceof CreateVCModelConfigurationTO) {
			return EnumPresentationUtil.getEnglishText(ElementKind.MODEL_CONFIGURATION);
		} else if (vcObject instanceof CreateVCReleaseConfigurationTO) {
			return EnumPresentationUtil.getEnglishText(ElementKind.RELEASE_CONFIGURATION);
		} else if (vcObject instanceof CreateVCBranchTO) {
			return EnumPresentationUtil.getEnglishText(ElementKind.BRANCH);
		} else if (vcObject instanceof CreateVCDomainBaselineTO) {
			return EnumPresentationUtil.getEnglishText(ElementKind.DOMAIN_BASELINE);
		} else if (vcObject instanceof CreateVCBackupBaselineTO) {
			return EnumPresentationUtil.getEnglishText(ElementKind.BACKUP_BASELINE);
		}
		return "Version Control Object";
	}

	/**
	 * A branch request counts as three created objects and every other request counts as one.
	 * These counts drive the monitor updates in create.
	 */
	public static int objectCreationCount(CreateVCObjectTO vcObject) {
		if (vcObject instanceof CreateVCBranchTO) {
			return 3;
		}
		else {
			return 1;
		}
	}

	/**
	 * Returns number of VC objects that will be created for given list of VC objects
	 * If new VC object contains some subordinate objects, these are counted
	 * @param vcObjects
	 * @return total number of objects to be created
	 */
	public static int objectCreationCount(List<CreateVCObjectTO> vcObjects) {
		// Sums the per-request counts. For example, a branch and a release configuration give 3 +
		// 1 = 4, and an empty list gives 0.
		int count = 0;
		for (CreateVCObjectTO obj : vcObjects) {
			count+=objectCreationCount(obj);
		}
		return count;
	}

	/**
	 * Returns appropriate handler for given VC object
	 * @param vcObject - one part of version control object that should be created
	 * @return handler
	 */
	public static VersionControlObjectManager handlerFor(CreateVCObjectTO vcObject, String sessionId, IModelAPI modelApi, IVersionConfigAPI versionConfigApi) {
		// Picks the subclass that matches the request's type. A request of any other type throws
		// NonExistentObjectException instead of returning null.
		if (vcObject instanceof CreateVCModelConfigurationTO) {
			return new ModelConfigurationManager(sessionId,modelApi,versionConfigApi);
		} else if (vcObject instanceof CreateVCReleaseConfigurationTO) {
			return new ReleaseConfigurationManager(sessionId,modelApi,versionConfigApi);
		} else if (vcObject instanceof CreateVCBranchTO) {
			return new BranchManager(sessionId,modelApi,versionConfigApi);
		} else if (vcObject instanceof CreateVCDomainBaselineTO) {
			return new DomainBaselineManager(sessionId,modelApi,versionConfigApi);
		} else if (vcObject instanceof CreateVCBackupBaselineTO) {
			return new BackupBaselineManager(sessionId,modelApi,versionConfigApi);
		}

		// unknown new version control object
		throw new NonExistentObjectException("new object", "VersionControl object");
	}

	/**
	 * Returns appropriate handler for given version control object (identified by xmlId)
	 * @param vcObjectXmlId xml id of the object we need handler for
	 * @return handler
	 */
	public static VersionControlObjectManager handlerFor(String vcObjectXmlId,
			String sessionId, IModelAPI modelApi, IVersionConfigAPI versionConfigApi) {
		// The id is first read as an element id. Only when that yields no id is it read as a
		// branch id, and if neither form matches, null is returned.
		Long vcObjectId = IdUtil.asPO(vcObjectXmlId);
		if (IdUtil.isNull(vcObjectId)) {
			// object is not ADT top element
			// => branch?
			Integer branchId = IdUtilBranch.asPO(vcObjectXmlId);
			return IdUtilBranch.isNull(branchId) ? null : new BranchManager(sessionId,modelApi,versionConfigApi);
		}
		// element?
		IElement vcObject = modelApi.getElementById(vcObjectId);
		// A version configuration goes to the release handler when its kind is RELEASE_CONFIG;
		// every other configuration kind goes to the model configuration handler.
		if (ElementKind.VERSION_CONFIG == vcObject.getElementKind()) {
			// version configuration
			XmVersionConfigPO config = versionConfigApi.getVersionConfig(sessionId,vcObjectId);
			return
				VersionConfigKind.RELEASE_CONFIG == config.getConfigKind()
				?
				new ReleaseConfigurationManager(sessionId,modelApi,versionConfigApi)
				:
				new ModelConfigurationManager(sessionId,modelApi,versionConfigApi);
		} else if (ElementKind.VERSION_PICKER != vcObject.getElementKind()) {
			// Elements that are neither configurations nor pickers have no handler, so the result
			// is null.
			return null;
		} else {
			// domain baseline
			XmVersionPickerPO picker =
				(XmVersionPickerPO) versionConfigApi.findVersionPickers(sessionId,Collections.singleton(vcObjectId)).get(vcObjectId);
			// A picker id with no picker stored under it yields null rather than an exception.
			if (picker == null) {
				return null;
			}
			if (VersionPickerKind.BACKUP_BASELINE == picker.getPickerKind()) {
				return new BackupBaselineManager(sessionId,modelApi,versionConfigApi);
			} else if (VersionPickerKind.MODEL_DOMAIN_BASELINE == picker.getPickerKind()) {
				return new DomainBaselineManager(sessionId,modelApi,versionConfigApi);
			} else if (
					VersionPickerKind.LATEST == picker.getPickerKind() ||
					VersionPickerKind.LATEST_PUBLISHED == picker.getPickerKind() ||
					VersionPickerKind.LATEST_READONLY == picker.getPickerKind()) {
				// LATEST, LATEST_PUBLISHED and LATEST_READONLY pickers all share one system
				// baseline handler.
				return new SystemBaselineManager(sessionId,modelApi,versionConfigApi);
			} else {
				// Picker kinds not covered above throw, unlike the null returned for unrelated
				// elements.
				throw new NonExistentObjectException(vcObjectXmlId, "VersionControl object");
			}
		}
	}


	/****************************************************
	 * METHODS TYPICALLY RE-IMPLEMENTED BY SUBCLASSES   *
	 * OVERRIDE METHODS WHICH DO SOMETHING REASONABLE   *
	 ****************************************************/

	protected void checkPreconditionsForCreate(IJobProgressMonitor monitor)
	{
	}

	/**
	 * create needs this hook. The base version always throws, so every subclass that creates
	 * objects must override it.
	 */
	protected Object createSpecificPO(IJobProgressMonitor monitor) {
		throw new ServerInternalErrorException("Handler to create version control object not found",null,null);
	}

	protected void createSubordinateObjects(IJobProgressMonitor monitor)
	{
	}

	/**
	 * Must be overridden as well; create calls it after saving to build the returned browser
	 * entry.
	 */
	protected ConfigBrowserTO creationResult() {
		throw new ServerInternalErrorException("Handler for CreationResult not found",null,null);
	}

	protected void clear() {
		objectToCreate = null;
		processedObjectId = null;
		processedObjectPO = null;
		processedObjectName = null;
		processedObjectDescription = null;
	}

	/**
	 * Rejects requests whose description is empty as judged by StringUtil.isEmpty, naming the
	 * request's kind in the message and passing the request name as the parameter.
	 */
	protected void checkDescriptionOf(CreateVCObjectTO obj) {
		if (StringUtil.isEmpty(obj.getDescription())) {
			String msg = String.format(E_DESC_MISSING,objectTypeNameOf(obj));
			throw new IllegalParameterException(RejectedOperation.CREATE, msg, obj.getName());
		}
	}

	protected String getCurrentUserFullname() {
		return getAuthAccess().getCurrentUserFullName();
	}

	protected int getCurrentUserId() {
		return getAuthAccess().getCurrentUser().getId();
	}

	protected AuthAccess getAuthAccess() {
		return AuthModelHolder.getAuthAccess();
	}

	protected AuthModel getAuthModel() {
		return AuthModelHolder.getAuthModel();
	}

	/**
	 * Builds the element through the single-argument overload, so processedObjectId and
	 * processedObjectPO are set before the domain id is added.
	 */
	protected XmElementPO createBaseElementPO(ElementKind type,Long domainId) {
		XmElementPO elem = createBaseElementPO(type);
		elem.setDomainId(domainId);
		return elem;
	}

	protected XmElementPO createBaseElementPO(ElementKind type) {
		// The id comes from the session's id generator for XmElementPO, and the uuid is random and
		// independent of that id.
		long elementId = IdGeneratorUtil.generateNextId(sessionId, XmElementPO.class);
		String uuid = RandomIDGenerator.get().randomUUID();

		XmElementPO elem = new XmElementPO();
		elem.setId(elementId);
		elem.setUuid(uuid);
		elem.setElementKind(type);
		// Later steps of the same create call read these fields, so a second call to this method
		// replaces the earlier element's id and object.
		processedObjectId = elementId;
		processedObjectPO = elem;
		return elem;
	}

	/**
	 * Returns the first configuration that uses the writable picker and whose id differs from
	 * configId, or null when there is none. configId must not be null, because it is unboxed for
	 * the comparison.
	 */
	protected XmVersionConfigPO findOtherConfigUsingLatest(long pickerId, Long configId)
	{
		List<XmVersionConfigPO> configs = versionConfigApi.getVersionConfigUsingWritablePicker(sessionId, pickerId);
		for (XmVersionConfigPO c : configs) {
			if (configId.longValue() != c.getId())
				return c;
		}
		return null;
	}

	/**
	 * Walks the tree one level at a time, querying the children of the whole previous level in a
	 * single call until a level is empty. For example, parent 1 with children 2 and 3, where 3 has
	 * child 4, gives [2, 3, 4], with 1 added last only when includeParent is true.
	 */
	protected List<Long> findDescendantIdsFor(Long parentId, boolean includeParent) {
		List<Long> siblings = new ArrayList<Long>();
		List<Long> children = modelApi.findElementIdsByParentId(Collections.singleton(parentId));
		while (!children.isEmpty()) {
			siblings.addAll(children);
			children = modelApi.findElementIdsByParentId(children);
		}
		if (includeParent)
			siblings.add(parentId);
		return siblings;
	}
}
