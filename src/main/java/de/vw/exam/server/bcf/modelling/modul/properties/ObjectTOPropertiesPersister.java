/*
 * Saves the one editable general property, the description, of branches, version configurations
 * and baselines, and answers with a transfer object built from the object as reloaded after the
 * save. saveGeneralProperties looks at the incoming id. A branch id goes straight to the branch
 * path. Otherwise the id is read as an element id, the element is loaded, and it is sent on by
 * element kind to the configuration or baseline path. Each path first rejects objects that may not
 * change and checks manage rights. It then rewrites the description inside the object's doc SO,
 * saves through the version-config API and reloads to report the lock version. The session id and
 * transaction date are fixed once in the constructor and shared by every save made through one
 * instance.
 */
package de.vw.exam.server.bcf.modelling.modul.properties;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.ObjectTOPropertiesAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.em.IExamEntityManagerProvider;
import de.vw.exam.server.shared.common.exception.NonExistentObjectException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;
import de.vw.exam.shared.ws1.basetypes.devel.VersionPickerKindUtil;
import de.vw.exam.shared.ws1.properties.OPGeneralTO;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/** Owns saving of the general properties of branches, version configurations and baselines. */
public class ObjectTOPropertiesPersister
    {
    // ==================================================================================================
    // static errors

    private static final String E_USE_MODELER_PERSPECTIVE = "Please use Modeler Perspective to change properties of a model domain.";
    /**
     * These messages go into the OperationNotPossibleException raised when a save targets an
     * object of a protected kind; the domain message tells the caller to use another perspective
     * instead.
     */
    private static final String E_REL_CFG_IS_IMMUTABLE = "Release configuration properties cannot be changed.";
    private static final String E_REL_BASELINE_IS_IMMUTABLE = "Release baseline properties cannot be changed.";
    private static final String E_SYSTEM_BASELINE_IS_IMMUTABLE = "System baseline properties cannot be changed.";
    private static final String E_MAIN_BRANCH_IS_IMMUTABLE = "Main branch properties cannot be changed.";

    // ==================================================================================================
    // dependencies

    private final IModelAPI modelApi;
    /**
     * Does all lookups and saves of branches, configurations and pickers; every call passes the
     * session id below.
     */
    private final IVersionConfigAPI versionConfigApi;
    private final String sessionId;
    /**
     * Used as the last-write date on configurations and baselines, so all saves made through one
     * instance get the same timestamp, not the time each save ran.
     */
    protected final long transactionDate;

    // ==================================================================================================
    // ctor

    public ObjectTOPropertiesPersister(HasChangeModelAPI changeModelApi,
            IVersionConfigAPI vcApi)
        {
        super();

        // Only the model API is kept from the change-model holder; it is needed just for element
        // lookup in saveElementGeneralProperties.
        modelApi = changeModelApi.modelAPI();
        versionConfigApi = vcApi;

        // Read once here and reused for the entity manager provider and for every versionConfigApi
        // call, so an instance belongs to the session active when it was built.
        sessionId = CallerContext.getSessionIdWithModel();

        // transaction date is fixed on creation of the entity manager,
        // falling back to the current time if none is known
        IExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(sessionId);
        long time = provider.getCurrentEntityManagerCreationTime();
        // A creation time of zero counts as unknown.
        if (time == 0) time = System.currentTimeMillis();
        transactionDate = time;
        }

    // ==================================================================================================
    // object properties

    public OPGeneralTO saveGeneralProperties(OPGeneralTO properties)
        {
        String xmlId = properties.getId();
        // The branch form is tried first, so an id that parses as a branch value never reaches the
        // element lookup.
        int branchId = IdUtilBranch.asVAL(xmlId);
        if (!IdUtilBranch.isNull(branchId))
            return saveBranchGeneralProperties(branchId, xmlId, properties);
        
        // Only when the id is not a branch value is it read as the persistent id of a model
        // element.
        Long elementId = IdUtil.asPO(xmlId);
        if (!IdUtil.isNull(elementId))
            return saveElementGeneralProperties(elementId, xmlId, properties);
        
        // Reached when neither form yields a non-null id; no type name is given because the kind
        // of object is unknown.
        throw new NonExistentObjectException(xmlId, null);
        }

    public OPGeneralTO saveElementGeneralProperties(Long elementId, String xmlId, OPGeneralTO properties)
        {
        // The element is needed for its domain id, kind, name and uuid; the uuid is passed on and
        // reused in the reply instead of being reread.
        IElement element = modelApi.getElementById(elementId, (Collection) null, true);
        ElementKind elementKind = element.getElementKind();

        // we can't change properties of domains
        if (element.getPOId().equals(element.getDomainId()))
            throw new OperationNotPossibleException(RejectedOperation.SAVE, element.getName(),
                E_USE_MODELER_PERSPECTIVE);

        // A domain passes this point only if its id differs from its own domain id; that case was
        // rejected just above.
        if (ElementKind.VERSION_CONFIG.equals(elementKind))
            return saveVersionConfigGeneralProperties(elementId, xmlId, element.getUuid(), properties);

        if (ElementKind.VERSION_PICKER.equals(elementKind))
            return saveBaselineGeneralProperties(elementId, xmlId, element.getUuid(), properties);

        // Any other element kind is neither saved nor rejected; the caller gets null back.
        return null;
        }

    public OPGeneralTO saveBranchGeneralProperties(int branchId, String branchXmlId, OPGeneralTO properties)
        {
        // A missing branch surfaces as NonExistentObjectException tagged "Branch", not as a later
        // null dereference.
        XmVersionBranchPO branch = versionConfigApi.findBranch(sessionId, branchId);
        if (branch == null)
            throw new NonExistentObjectException(branchXmlId, "Branch");

        String branchName = branch.getName();
        // The match is exact and case-sensitive and is checked before authorization, so a Main
        // branch is refused even for users who could manage its domain.
        if ("Main".equals(branchName))
            throw new OperationNotPossibleException(RejectedOperation.SAVE, branchName, E_MAIN_BRANCH_IS_IMMUTABLE);
        
        // For branches, manage rights are checked against the owning domain, not the branch id.
        AuthModelHolder.getAuthAccess().checkManagable(branch.getDomainId());
        
        String newDesc = properties.getDescription();
        
        // The doc SO is read, given the new description and set back on the branch, so the object
        // saved below carries the change.
        DocSO docSO = SOGetterSetter.getDocSO(branch);
        DescriptionUtil.setDescription(docSO, newDesc);
        SOGetterSetter.setDocSO(branch, docSO);
        
        versionConfigApi.saveVersionControlObjects(sessionId, new Object[]{branch});
        
        // Reloaded after the save so the returned name, description and lock version come from the
        // stored state.
        branch = versionConfigApi.findBranch(sessionId, branchId);
        
        OPGeneralTO props = ObjectTOPropertiesAssembler.createPropertiesTO(branchXmlId, ElementKind.BRANCH,
            branch.getName(), branch.getUuid(),
            SOGetterSetter.deserializeSingleLangText(branch.getDescriptionSerialized()));
        
        // Unlike the configuration and baseline paths, the branch reply carries no last-write user
        // or date, only the lock version.
        props.setLockVersion(branch.getLockv());
        
        return props;
        }
    private OPGeneralTO saveVersionConfigGeneralProperties(Long elementId, String xmlId, String uuid, OPGeneralTO properties)
        {
        // Rights are checked against the configuration's own element id, and this happens before
        // the configuration is loaded or its kind is inspected.
        AuthModelHolder.getAuthAccess().checkManagable(elementId);

        XmVersionConfigPO modelConfig = versionConfigApi.getVersionConfig(sessionId, elementId);
        VersionConfigKind configKind = modelConfig.getConfigKind();
        // Release configurations are refused after the rights check, so an unauthorized user hits
        // the authorization failure first.
        if (VersionConfigKind.RELEASE_CONFIG.equals(configKind))
            throw new OperationNotPossibleException(RejectedOperation.SAVE, modelConfig.getName(),
                E_REL_CFG_IS_IMMUTABLE);
        
        String newDesc = properties.getDescription();
                
        DocSO docSO = SOGetterSetter.getDocSO(modelConfig);
        DescriptionUtil.setDescription(docSO, newDesc);
        SOGetterSetter.setDocSO(modelConfig, docSO);
        
        // The writer and transactionDate are stamped on the object before saving and are read back
        // from the reloaded copy for the reply.
        modelConfig.setLastWriteBy(AuthModelHolder.getAuthAccess().getCurrentUserFullName());
        modelConfig.setLastWriteDate(transactionDate);
        
        versionConfigApi.saveVersionControlObjects(sessionId, new Object[]{modelConfig});
        
        modelConfig = versionConfigApi.getVersionConfig(sessionId, elementId);
        
        String desc = SOGetterSetter.deserializeSingleLangText(modelConfig.getDescriptionSerialized());

        // The reported kind is always MODEL_CONFIGURATION whatever the configKind; the uuid is the
        // one taken from the element before the save.
        OPGeneralTO props = ObjectTOPropertiesAssembler.createPropertiesTO(xmlId, ElementKind.MODEL_CONFIGURATION,
            modelConfig.getName(), uuid, desc);
        props.setLastWriteBy(modelConfig.getLastWriteBy());
        props.setLastWriteDate(modelConfig.getLastWriteDate());
        props.setLockVersion(modelConfig.getLockv());

        return props;
        }
    private OPGeneralTO saveBaselineGeneralProperties(Long elementId, String xmlId, String uuid, OPGeneralTO properties)
        {
        Set<Long> ids = Collections.singleton(elementId);
        // findVersionPickers answers with a map keyed by id, so the single-id set is looked up
        // again by the same elementId; the cast narrows the map value to the picker type.
        XmVersionPickerPO picker = (XmVersionPickerPO) versionConfigApi.findVersionPickers(sessionId, ids).get(elementId);
        String pickName = picker.getName();
        
        // Release baselines and every kind VersionPickerKindUtil counts as a system baseline are
        // refused before any rights check or change.
        if (VersionPickerKind.RELEASE_BASELINE.equals(picker.getPickerKind()))
            throw new OperationNotPossibleException(RejectedOperation.SAVE, pickName, E_REL_BASELINE_IS_IMMUTABLE);
        
        if (VersionPickerKindUtil.isSystemBaselineKind(picker.getPickerKind()))
            throw new OperationNotPossibleException(RejectedOperation.SAVE, pickName,
                E_SYSTEM_BASELINE_IS_IMMUTABLE);
        
        Long domainId = picker.getDomainId();
        // A picker with no domain skips the rights check and is saved without it.
        if (domainId != null)
            AuthModelHolder.getAuthAccess().checkManagable(domainId);
        
        String newDesc = properties.getDescription();
                
        // As with branches and configurations, the doc SO is updated and set back so the saved
        // picker holds the new description.
        DocSO docSO = SOGetterSetter.getDocSO(picker);
        DescriptionUtil.setDescription(docSO, newDesc);
        SOGetterSetter.setDocSO(picker, docSO);
        
        picker.setLastWriteBy(AuthModelHolder.getAuthAccess().getCurrentUserFullName());
        picker.setLastWriteDate(transactionDate);
        
        versionConfigApi.saveVersionControlObjects(sessionId, new Object[]{picker});
        
        // Reloaded with the same id set so last-write fields and the lock version reflect what was
        // stored.
        picker = (XmVersionPickerPO) versionConfigApi.findVersionPickers(sessionId, ids).get(elementId);
        
        // The reported element kind follows the picker kind instead of a fixed value, so different
        // baseline kinds return different kinds.
        ElementKind elemKind = ElementKindUtil.getFor(picker.getPickerKind());
        String desc = SOGetterSetter.deserializeSingleLangText(picker.getDescriptionSerialized());

        // The name comes from before the save; this path never changes it.
        OPGeneralTO props = ObjectTOPropertiesAssembler.createPropertiesTO(xmlId, elemKind, pickName, uuid, desc);
        props.setLastWriteBy(picker.getLastWriteBy());
        props.setLastWriteDate(picker.getLastWriteDate());
        props.setLockVersion(picker.getLockv());
        
        return props;
        }
    }
