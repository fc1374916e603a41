/*
 * Manages model configurations, which map model domains to baselines (version pickers) and inherit
 * further mappings from base configurations. Public methods load, save, rename and delete
 * configurations and edit their detail, rights and inheritance properties; each checks the
 * caller's rights through MCUtil or getAuthAccess before writing through versionConfigApi. save
 * loads the stored mappings and diffs them against the client's lines into create, delete and
 * update lists, validates those lists, writes them and returns the new lock version. Creation runs
 * through the inherited hooks: checkPreconditionsForCreate, then createSpecificPO, which stores
 * assignedSubjects, then createSubordinateObjects, which consumes them, with clear resetting the
 * state between runs.
 */
package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bcf.modelling.toassembler.MCObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.VCObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.MCUtil;
import de.vw.exam.server.bo.authorization.api.DataModificationAuthorizationException;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.BasicDomainPickerMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.DomainPickerMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.ManageableDomainPickerMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.VersionConfigData;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigRelationPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdObjRelation;
import de.vw.exam.server.data.design.po.types.IdUserElementRelation;
import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.server.data.design.po.types.XmProcessingState;
import de.vw.exam.server.data.design.so.gen.ChangeLogEntrySO;
import de.vw.exam.server.data.design.so.gen.GenMeta;
import de.vw.exam.server.data.design.so.gen.RelationSO;
import de.vw.exam.server.data.design.so.vc.VersionConfigPropertiesSO;
import de.vw.exam.server.data.design.util.ChangedFeatures;
import de.vw.exam.server.data.design.util.IdGeneratorSharedUtil;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.em.IExamEntityManagerProvider;
import de.vw.exam.server.shared.common.exception.CheckFailedException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.OptimisticLockingException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.server.shared.modelapi.util.VersionConfigUtil;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.base.DomainRefBaselineTO;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.Encoding;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.devel.BooleanConverter;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.browser.ConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelDomainBrowserTO;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.properties.VCAssignedSubjectTO;
import de.vw.exam.shared.ws1.properties.VCConfigInheritancePropertiesTO;
import de.vw.exam.shared.ws1.properties.VCRightsPropertiesTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.MCConfigLineTO;
import de.vw.exam.shared.ws1.vcontrol.MCInheritanceTreeCTO;
import de.vw.exam.shared.ws1.vcontrol.MCInheritanceTreeNodeTO;
import de.vw.exam.shared.ws1.vcontrol.MCModelConfigGroupTO;
import de.vw.exam.shared.ws1.vcontrol.MCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.MCVersionConfigurationCTO;
import de.vw.exam.shared.ws1.vcontrol.MCVersionConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.VCModelConfigDetailPropertiesTO;
import de.vw.exam.shared.ws1.vcontrol.VersionControlMeta;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.jdt.annotation.Checks;

/**
 * Manager for operations on model configurations.
 */
public class ModelConfigurationManager extends ConfigurationManager {

    /**
     * Messages for save-time checks; the templates with %s are filled through String.format with
     * domain, branch or configuration names, the others are passed unchanged to the exception.
     */
    private static final String E_UNMAPPED_DOMAINS = "Please assign baseline to domain(s) %s";
    private static final String E_LATEST_NOT_ALLOWED = "Latest baseline(s) cannot be used, since derived configurations exist.";
    private static final String E_LATEST_USED_BY_OTHER_CONFIG = "Baseline %s->Latest for Model Domain %s is already used by model configuration %s";
    private static final String E_DIRECT_LOCKED_BASELINES_PRESENT = "Configuration contains locked baselines.";
    private static final String E_LATEST_NOT_MANAGEABLE = "Baseline Latest for Model Domain %s cannot be used because you don't have manage rights for that domain.";
    private static final String E_INHERITED_LOCKED_BASELINES_PRESENT = "Base configuration contains locked baselines.";

    /**
     * Subjects of the configuration being created; set in createSpecificPO, required non-null by
     * createSubordinateObjects and reset to null by clear, so it only lives for one creation run.
     */
    private List<VCAssignedSubjectTO> assignedSubjects;

    public ModelConfigurationManager(String sessionId, IModelAPI modelApi,
        IVersionConfigAPI versionConfigApi) {
        super(sessionId, modelApi, versionConfigApi);
    }

    /**
     * Заполняет конфигурацию модели автоматически с учётом модельных областей, на которые ссылается переданная конфигурация.
     *
     * @return автоматически заполненная конфигурация модели
     **/
    public MCVersionConfigurationCTO autoFillModelConfiguration(MCVersionConfigurationTO configTO) {
        Long configId = IdUtil.asPO(configTO.getId());
        XmVersionConfigPO config = versionConfigApi.getVersionConfig(sessionId, configId);
        // Checks with true, the stricter mode than the false (read) check that load uses, before
        // anything is assembled.
        MCUtil.checkRightForConfig(config, true, versionConfigApi);
        // Collects the domain ids named by the client's lines as map keys; the referenced-domain
        // lookup then derives from them the set of domain ids that should appear in the filled
        // configuration.
        Map<Long, Long> mcDomains = MCUtil.extractDomainIdsFrom(configTO);
        Set<Long> domains = this.versionConfigApi.findReferencedModelDomainIds(sessionId, mcDomains);
        // Builds the result from the stored configuration PO plus the computed domain set, so
        // domains the client did not list can appear as new lines.
        MCVersionConfigurationCTO mcCTO = MCObjectTOAssembler.assembleConfigurationCTOFrom(config, domains, modelApi, versionConfigApi, true);
        return mcCTO;
    }

    @Override
    protected void deleteTypeSpecific(XmVersionConfigPO vcPO) {
        VersionConfigKind configKind = vcPO.getConfigKind();
        // Only MODEL_CONFIG entries may be removed here; any other kind is rejected with its kind
        // name in the message.
        if (!VersionConfigKind.MODEL_CONFIG.equals(configKind)) {
            String msg = "Cannot delete model configuration of type";
            throw new IllegalParameterException(RejectedOperation.DELETE, msg, configKind.getName());
        }
        // A configuration that other configurations use as their base cannot be deleted; derived
        // ones must drop it first via saveRelationProperties.
        Collection<Long> ids = versionConfigApi.findDerivedVersionConfigIds(sessionId, IdUtilPO.asPO(vcPO));
        if (!ids.isEmpty()) {
            String msg = "Model configuration is used as parent by other configuration(s)";
            throw new IllegalParameterException(RejectedOperation.DELETE, msg, vcPO.getName());
        }
        // The right check comes after the kind and derived checks, so a caller without rights may
        // still see those two messages first.
        MCUtil.checkRightForConfig(vcPO, true, versionConfigApi);
        versionConfigApi.deleteModelConfiguration(sessionId, vcPO);
    }

    /**
     * Возвращает для переданной конфигурации модели модельные области, которые не перечислены в конфигурации модели для данной конфигурации
     * модели.
     *
     * @param configId XML - идентификатор конфигурации модели
     */
    public List<ModelDomainBrowserTO> getMissingModelDomains(String configId) {
        // load also checks the read right and assembles the full transfer object; only its lines
        // are used here, to learn which domains the configuration already lists.
        MCVersionConfigurationTO config = load(IdUtil.asPO(configId)).getConfig();
        Long configPOId = IdUtil.asPO(configId);
        IVersionConfigAPI vcAPI = versionConfigApi;
        XmVersionConfigPO versionConfig = vcAPI.getVersionConfig(sessionId, configPOId);
        MCUtil.checkRightForConfig(versionConfig, false /* readRight */, vcAPI);

        Map<Long, Long> mcDomains = MCUtil.extractDomainIdsFrom(config);
        // Starts from every model domain in the repository and keeps only those the current user
        // may read.
        List<IdObjBranchVersion> domIds = vcAPI.findAllIdsByKind(sessionId, ElementKindUtil.MODEL_DOMAINS);
        List<Long> ids = CollectionUtil.newList(domIds.size());

        for (IdObjBranchVersion domId : domIds) {
            if (!getAuthAccess().hasReadRight(domId.getElementId())) {
                continue;
            }
            ids.add(domId.getElementId());
        }
        // Removes the domains already present as lines. Example: domains {1, 2, 3}, readable {1,
        // 3}, configuration lists 1, so only 3 remains.
        ids.removeAll(mcDomains.keySet());
        List<ModelDomainBrowserTO> domains = CollectionUtil.newList(0);
        // Returns an empty list without querying element versions when nothing is missing.
        if (ids.size() == 0) {
            return domains;
        }
        // Uses the newest version of each missing domain; the assembler is called with no
        // configuration context and false, and its result is cast to the browser type.
        List<XmElementVersionPO> doms = vcAPI.findNewestElementVersion(sessionId, ids);
        VCObjectTOAssembler assembler = new VCObjectTOAssembler(vcAPI);
        for (XmElementVersionPO dom : doms) {
            domains.add((ModelDomainBrowserTO) assembler.assembleModelDomainTO(dom, null, false));
        }
        return domains;
    }

    @Override
    public MCVersionConfigurationCTO load(Long configId) {
        // Loads the full data, including inherited mappings, unlike save, which uses
        // loadVersionConfiguration.
        VersionConfigData configData = versionConfigApi.loadFullVersionConfiguration(sessionId, configId);
        MCUtil.checkRightForConfig(configData.getConfig(), false /* readRight */, versionConfigApi);
        // canEdit reflects the manage right on the configuration itself and tells the assembler
        // whether the client may edit the lines.
        boolean canEdit = getAuthAccess().hasManageRight(configId);
        MCObjectTOAssembler mcObjectTOAssembler = new MCObjectTOAssembler(versionConfigApi);
        MCVersionConfigurationCTO mcCTO = mcObjectTOAssembler.assembleVersionConfigCTO(configData, canEdit);
        return mcCTO;
    }

    /**
     * Сохраняет в базу данных переданные сведения о привязке модельной области в сохраненной конфигурации модели для данной конфигурации модели
     * с указанием ссылки на определенную версию элемента моделирования.
     *
     * @param modelConfigTO конфигурация модели
     **/
    public int save(MCModelConfigurationTO modelConfigTO) {

        // These inherited fields are shared state for the rest of the save path:
        // determineMappingsToCreate, createCLE and updateModelConfig read processedObjectId, and
        // checkBaselines and check put processedObjectName into their errors.
        processedObjectId = IdUtil.asPO(modelConfigTO.getId());
        processedObjectName = modelConfigTO.getName();

        IVersionConfigAPI vcAPI = versionConfigApi;
        VersionConfigData configData = vcAPI.loadVersionConfiguration(sessionId, processedObjectId);
        XmVersionConfigPO modelConfig = configData.getConfig();

        // Checks the manage right and the optimistic lock version before any mapping is computed
        // or written.
        checkSaveRights(modelConfig, modelConfigTO);

        // Desired mappings keyed by domain id; this throws if a domain has neither a direct nor an
        // inherited baseline, or is listed twice.
        Map<Long, BasicDomainPickerMapping> desiredMappings = getTargetConfigMappings(modelConfigTO);
        // The determine methods below mark entries of this map (markForDelete, markForUpdate), so
        // these objects carry the pending changes into the write steps.
        Map<Long, ManageableDomainPickerMapping> actualMappings = configData.getManageableDirectMappings();
        List<ManageableDomainPickerMapping> toCreate = determineMappingsToCreate(desiredMappings, actualMappings);
        List<ManageableDomainPickerMapping> toDelete = determineMappingsToDelete(desiredMappings, actualMappings);
        List<ManageableDomainPickerMapping> toUpdate = determineMappingsToUpdate(desiredMappings, actualMappings);

        // Validates the resulting direct and inherited baselines before any write, so a locked
        // baseline aborts the save with nothing changed by this method.
        checkBaselines(actualMappings, toCreate, toDelete, toUpdate, configData.getInheritedMappings());

        // Derived configurations forbid Latest baselines; only created and updated mappings are
        // checked, since deletions cannot introduce a Latest picker.
        boolean configHasChildren = MCUtil.derivedConfigurationsExist(processedObjectId, vcAPI);
        checkForLatest(toCreate, configData, configHasChildren);
        checkForLatest(toUpdate, configData, configHasChildren);
        // Writes in the order create, delete, update; each step returns at once for an empty list.
        createMappings(processedObjectId, toCreate);
        deleteMappings(processedObjectId, toDelete);
        updateMappings(processedObjectId, toUpdate);

        // Change log entries and the rebuild are only produced when at least one mapping changed,
        // so an unchanged save triggers neither.
        if (!toCreate.isEmpty() || !toUpdate.isEmpty() || !toDelete.isEmpty()) {
            createChangeLogEntries();
            vcAPI.triggerRebuildAll(sessionId, processedObjectId);
        }
        // Runs on every save, changed or not, stamping the last writer and date and reloading the
        // configuration.
        modelConfig = updateModelConfig(modelConfig);
        ModelConfigInheritanceCheck check = new ModelConfigInheritanceCheck(vcAPI, sessionId);
        // Checks for conflicting baselines across the inheritance tree after the new mappings are
        // stored.
        check.conflictingBaselines(processedObjectId);
        // The client must send this lock version with its next save, or checkSaveRights rejects
        // it.
        return modelConfig.getLockv();
    }

    /**
     * Writes change log entries for every test campaign version that refers to the saved
     * configuration, one entry per version picker of that campaign version. Example: two campaigns
     * with three pickers each give six entries.
     */
    private void createChangeLogEntries() {
        IExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(sessionId);
        EntityManager em = provider.getCurrentEntityManager();
        AuthChange authChange = new AuthChange(sessionId);
        String username = authChange.getCurrentUserFullName();
        // The named query selects element versions related to processedObjectId by the given
        // relation kind, converted to its persisted short value.
        Query query = em.createNamedQuery("XmElementVersionPO.relatedTo");
        query.setParameter("toId", processedObjectId);
        Short relationKind = StructureUtil.toPO(RelationKind.TEST_CAMPAIGN_REFERS_VERSION_CONFIG);
        query.setParameter("relationKind", relationKind);
        List<XmElementVersionPO> relatedCampaigns = query.getResultList();
        IVersionConfigAPI vcAPI = versionConfigApi;
        for (XmElementVersionPO po : relatedCampaigns) {
            List<Long> pickers = vcAPI.getVersionPickersByElementVersionId(sessionId, po.getId());
            for (Long pickerId : pickers) {
                createCLE(em, username, po, pickerId);
            }
        }
    }

    /**
     * Builds and persists one MODIFY change log entry in state NEW for a test campaign version and
     * one of its pickers; all entries of one save share transactionDate as their timestamp.
     */
    private void createCLE(EntityManager em, String username, XmElementVersionPO version, Long pickerId) {
        XmChangeLogEntryPO cle = new XmChangeLogEntryPO();
        // The id comes from the shared id generator within the same entity manager, then is stored
        // in its value form.
        Long changeLogEntryId = IdGeneratorSharedUtil.generateNextId(sessionId, XmChangeLogEntryPO.class, em);
        cle.setId(IdUtil.asVAL(changeLogEntryId));
        cle.setElementId(version.getId().getElementId());
        cle.setBranchId(version.getId().getBranchId());
        cle.setVersionId(version.getId().getVersionId());
        cle.setCausingUser(username);
        cle.setStatus(XmProcessingState.NEW);
        cle.setChangeKind(XmChangeKind.MODIFY);
        cle.setTransactionTimestamp(transactionDate);
        // The properties object is read from the entry, filled with the element data, picker id
        // and parent id, and written back with setChangeLogEntryPropertiesSO before persist.
        ChangeLogEntrySO propSO = SOGetterSetter.getChangeLogEntryPropertiesSO(cle);
        propSO.setElementKind(version.getElementKind());
        propSO.setElementUUID(version.getUuid());
        propSO.setOriginalName(version.getName());
        propSO.setVersionPickerId(IdUtil.asXML(pickerId));
        propSO.setParentElementId(IdUtil.asXML(version.getParentId()));
        // Records a created relation from the campaign to this configuration, the same relation
        // kind the query in createChangeLogEntries matched.
        RelationSO rel = GenMeta.FACTORY.createRelationSO();
        rel.setRelationKind(RelationKind.TEST_CAMPAIGN_REFERS_VERSION_CONFIG);
        rel.setToElementId(IdUtil.asXML(this.processedObjectId));
        propSO.getCreatedRelations().add(rel);
        // One feature index is set and converted into the changed-detail-feature string for the
        // test campaign element kind.
        BitSet featureIdList = new BitSet();
        featureIdList.set(5);
        String detailFeatures = ChangedFeatures.getRelevantDetailFeatures(ElementKind.TEST_CAMPAIGN, featureIdList);
        propSO.setChangedElementDetailFeatures(detailFeatures);
        SOGetterSetter.setChangeLogEntryPropertiesSO(cle, propSO);
        em.persist(cle);
        ExamLogger.syslogDebug(SyslogCode.EDIT_ELEMENT, "%s on %d by %s", cle.getChangeKind().getName(), cle.getElementId(), cle.getCausingUser());
    }

    /**
     * Переименовывает конфигурацию модели с переданным идентификатором в переданное имя.
     *
     * @param modelConfigId идентификатор конфигурации модели
     * @param newName       новое имя конфигурации модели
     **/
    public String rename(Long modelConfigId, String newName) {
        // Needs the same right as editing; the rename only touches the configuration name.
        XmVersionConfigPO configPO = versionConfigApi.getVersionConfig(sessionId, modelConfigId);
        MCUtil.checkRightForConfig(configPO, true, versionConfigApi);
        // Loads every configuration without filters so the chosen name can be checked against all
        // existing names.
        Map<XmVersionConfigPO, Boolean> all = versionConfigApi.findVersionConfigs(sessionId, null, null);
        String targetName = MCUtil.uniqueConfigName(newName, all.keySet());
        configPO.setName(targetName);
        versionConfigApi.saveVersionControlObjects(sessionId, new Object[] {configPO});
        // Returns the stored name, which may differ from newName when uniqueConfigName adjusts it;
        // callers should show this value.
        return targetName;
    }

    /**
     * Загружает детальные сведения о конфигурации модели.
     *
     * @param configXmlId Xml идентификатор конфигурации модели
     * @return детальные сведения о конфигурации модели
     */
    @Override
    public VCModelConfigDetailPropertiesTO loadDetailPropertiesTO(String configXmlId) {
        Long configId = IdUtil.asPO(configXmlId);
        IVersionConfigAPI vcAPI = versionConfigApi;
        XmVersionConfigPO config = vcAPI.getVersionConfig(sessionId, configId);
        // The true check decides whether the properties are assembled as editable for an
        // administrator.
        boolean currentUserIsAdmin = MCUtil.isVisibleConfig(configId, true, vcAPI);
        // Resolves the encoding in effect for this configuration, which may come from a base
        // configuration rather than its own value.
        VersionConfigUtil.EncodingInfo encodingInfo = VersionConfigUtil.getEffectiveDefaultEncoding(vcAPI, IdUtil.asPO(configXmlId));
        VCModelConfigDetailPropertiesTO propsTO = VCObjectTOAssembler.assembleModelConfigDetailPropertiesTO(config, currentUserIsAdmin, encodingInfo);
        // Offers as group choices the groups of all model configurations visible to the user's
        // memberships.
        Set<Integer> member = getAuthAccess().findMembershipOfCurrentUser(true);
        Map<XmVersionConfigPO, Boolean> all = vcAPI.findVersionConfigs(sessionId, null, member);
        Set<String> groupNames = CollectionUtil.newSet(all.size());
        for (XmVersionConfigPO other : all.keySet()) {
            if (other.getConfigKind() == VersionConfigKind.MODEL_CONFIG) {
                groupNames.add(StringUtil.nonNull(other.getGroup()));
            }
        }
        // Null groups became empty strings via nonNull and are dropped here, so 'no group' is
        // never offered as a group name.
        groupNames.remove("");
        propsTO.getAllGroups().addAll(groupNames);
        ECollections.sort(propsTO.getAllGroups());
        return propsTO;
    }

    /**
     * Сохраняет детальне сведения о конфигурации моедли
     *
     * @param properties детальные сведения о конфигурации модели
     * @return детальные сведения о конфигурации модели после сохранения
     */
    public VCModelConfigDetailPropertiesTO saveDetailPropertiesTO(VCModelConfigDetailPropertiesTO properties) {
        // Reads the stored encoding from the configuration's properties object and compares it and
        // the group with the requested values.
        String configXmlId = properties.getId();
        Long configId = IdUtil.asPO(configXmlId);
        XmVersionConfigPO config = versionConfigApi.getVersionConfig(sessionId, configId);
        VersionConfigPropertiesSO so = SOGetterSetter.getVersionConfigPropertiesSO(config);

        Encoding desiredEncoding = properties.getPythonFileEncoding();
        Encoding actualEncoding = so.getPythonFileEncoding();

        String desiredGroup = properties.getGroup();
        String actualGroup = StringUtil.nonNull((config.getGroup()));

        // An inherited encoding leaves the stored value as it is, so switching to inherited never
        // clears it.
        if (properties.isPythonFileEncodingInherited()) {
            // inherited encoding keeps the stored value:
            desiredEncoding = actualEncoding;
        }
        // actualGroup is never null; a null desired group therefore never equals it and counts as
        // a change.
        if (Objects.equals(actualEncoding, desiredEncoding) && actualGroup.equals(desiredGroup)) {
            // Callers must treat null as 'nothing saved'; no right check happens in this case.
            return null; // unchanged
        }
        // check authorization:
        if (!MCUtil.isVisibleConfig(configId, true, versionConfigApi)) {
            throw new DataModificationAuthorizationException(Collections.singleton(config.getName()));
        }
        config.setGroup(desiredGroup);
        so.setPythonFileEncoding(desiredEncoding);
        SOGetterSetter.setVersionConfigPropertiesSO(config, so);
        versionConfigApi.saveVersionControlObjects(sessionId, new Object[] {config});
        // Only an encoding change triggers a rebuild; a group change alone is just saved.
        if (!Objects.equals(actualEncoding, desiredEncoding)) {
            this.versionConfigApi.triggerRebuildAll(sessionId, configId);
        }

        // Reloads so the caller gets the stored state, including the recomputed effective
        // encoding.
        return loadDetailPropertiesTO(configXmlId);
    }

    /**
     * Assembles the rights tab: each subject id maps to its manage flag, and the subjects are
     * resolved through the authorization access for display.
     */
    public VCRightsPropertiesTO loadRightsProperties(String configXmlId) {
        Long configId = IdUtil.asPO(configXmlId);
        IVersionConfigAPI vcAPI = versionConfigApi;
        XmVersionConfigPO config = vcAPI.getVersionConfig(sessionId, configId);
        Map<Integer, Boolean> ids = vcAPI.findVersionConfigSubjectIds(sessionId, configId, null, false);
        Map<Integer, XmAuthUserGroupOrCirclePO> subjects = getAuthAccess().getAuthorized(ids.keySet());
        boolean currentUserIsAdmin = MCUtil.isVisibleConfig(configId, true, vcAPI);
        return VCObjectTOAssembler.assembleRightsPropertiesTO(config, ids, subjects, currentUserIsAdmin);
    }

    /**
     * Replaces the subject rights of a configuration with the requested ones after an admin check,
     * by diffing current and desired rights.
     */
    public VCRightsPropertiesTO saveRightsProperties(VCRightsPropertiesTO properties) {
        String configXmlId = properties.getId();
        long configId = IdUtil.asVAL(configXmlId);
        Long configPOId = IdUtil.asPO(configId);
        IVersionConfigAPI vcAPI = versionConfigApi;
        XmVersionConfigPO config = vcAPI.getVersionConfig(sessionId, configPOId);
        if (!MCUtil.isVisibleConfig(configPOId, true, vcAPI)) {
            throw new DataModificationAuthorizationException(Collections.singleton(config.getName()));
        }
        // Desired rights map subject id to the manage flag; at least one subject must keep manage
        // rights, or the save is rejected.
        Map<Integer, Boolean> desiredRights = MCUtil.extractRightsFrom(properties);
        if (!desiredRights.values().contains(Boolean.TRUE)) {
            String msg = "Model configuration must have at least one user with administrative right";
            throw new IllegalParameterException(RejectedOperation.SAVE, msg);
        }
        Map<Integer, Boolean> rights = vcAPI.findVersionConfigSubjectIds(sessionId, configPOId, null, false);
        // Example: actual {7: false, 8: true}, desired {7: true, 9: false}. 7 gains WRITABLE and
        // ADMIN, 9 gains VISIBLE and READABLE, 8 loses all four rights unless 8 is the current
        // user, which throws.
        List<XmAuthRelUser2ElementPO> toCreate = determineRightsToCreate(configId, rights, desiredRights);
        List<IdUserElementRelation> toRemove = determineRightsToDelete(configId, rights, desiredRights);
        vcAPI.updateModelConfigurationRights(sessionId, toCreate, toRemove);
        return loadRightsProperties(configXmlId);
    }

    /**
     * Sets the group of each given configuration and saves them in one batch.
     */
    public void updateModelConfigGroupNames(List<ModelConfigBrowserTO> configs) {
        List<Object> toSave = CollectionUtil.newList(configs.size());
        for (ModelConfigBrowserTO to : configs) {
            Long confId = IdUtilTO.asPO(to);
            XmVersionConfigPO conf = versionConfigApi.getVersionConfig(sessionId, confId);
            // The loop throws on the first configuration the user may not administer, before the
            // single save below, so no group is changed in that case.
            if (!MCUtil.isVisibleConfig(confId, true, versionConfigApi)) {
                throw new DataModificationAuthorizationException(Collections.singleton(conf.getName()));
            }
            conf.setGroup(to.getGroup());
            toSave.add(conf);
        }
        versionConfigApi.saveVersionControlObjects(sessionId, toSave);
    }

    /**
     * Assembles the inheritance tab; base configurations become one relation entry (flag false)
     * and derived ones another (flag true), and an empty side adds no entry.
     */
    public VCConfigInheritancePropertiesTO loadRelationProperties(String configXmlId) {
        Long configId = IdUtil.asPO(configXmlId);
        IVersionConfigAPI vcAPI = versionConfigApi;
        XmVersionConfigPO config = vcAPI.getVersionConfig(sessionId, configId);
        boolean userIsAdmin = MCUtil.isVisibleConfig(configId, true, vcAPI);
        VCConfigInheritancePropertiesTO propsTO = VCObjectTOAssembler.assembleRelationsPropertiesTO(config, userIsAdmin);
        List<XmVersionConfigPO> baseConfigs = MCUtil.loadBaseConfigurationsOf(config, vcAPI);
        if (!baseConfigs.isEmpty()) {
            propsTO.getRelations().add(MCObjectTOAssembler.assembleInheritanceTO(baseConfigs, false, vcAPI));
        }
        List<XmVersionConfigPO> derived = MCUtil.loadDerivedConfigurationsOf(config, vcAPI);
        if (!derived.isEmpty()) {
            propsTO.getRelations().add(MCObjectTOAssembler.assembleInheritanceTO(derived, true, vcAPI));
        }
        return propsTO;
    }

    /**
     * Replaces the base configurations of a configuration, then checks conflicts and triggers a
     * rebuild.
     */
    public VCConfigInheritancePropertiesTO saveRelationProperties(VCConfigInheritancePropertiesTO properties) {
        Long configId = IdUtilTO.asPO(properties);
        XmVersionConfigPO config = versionConfigApi.getVersionConfig(sessionId, configId);
        List<Long> actualBasesList = versionConfigApi.findBaseVersionConfigIds(sessionId, configId);
        Set<Long> basesToCreate = MCUtil.extractBaseConfigurationIdsFrom(properties);
        // Equal sizes with full containment mean an unchanged set; the input is then returned as
        // it is, without a right check or reload.
        if (actualBasesList.size() == basesToCreate.size() && basesToCreate.containsAll(actualBasesList)) {
            return properties; // nothing changed
        }
        if (!MCUtil.isVisibleConfig(configId, true, this.versionConfigApi)) {
            throw new DataModificationAuthorizationException(config.getName());
        }
        // Both checks see the full desired base set before it is reduced below, including bases
        // that already exist.
        versionConfigApi.checkVersionConfigRelations(sessionId, configId, basesToCreate);
        versionConfigApi.checkBaseConfigForLatestPickers(sessionId, config.getName(), basesToCreate);
        // Example: actual bases {1, 2}, desired {2, 3}: basesToDelete becomes {1}, and after
        // removeAll basesToCreate becomes {3}.
        Set<Long> basesToDelete = CollectionUtil.subtraction(actualBasesList, basesToCreate);
        basesToCreate.removeAll(actualBasesList);
        versionConfigApi.saveVersionControlBases(sessionId, configId, basesToDelete, basesToCreate);
        ModelConfigInheritanceCheck check = new ModelConfigInheritanceCheck(versionConfigApi, sessionId);
        // The conflict check runs after the new bases are stored and before the rebuild.
        check.conflictingBaselines(configId);
        versionConfigApi.triggerRebuildAll(sessionId, configId);
        return loadRelationProperties(properties.getId());
    }

    /**
     * Builds one level of the inheritance tree: the configuration itself as root and its direct
     * neighbours as nodes, with isIncoming selecting which direction is loaded.
     */
    public MCInheritanceTreeCTO loadInheritanceTreeCTO(boolean isIncoming, String configXmlId) {
        Long configId = IdUtil.asPO(configXmlId);
        IVersionConfigAPI vcAPI = versionConfigApi;
        XmVersionConfigPO config = vcAPI.getVersionConfig(sessionId, configId);
        MCInheritanceTreeCTO inheritanceTreeCTO = VersionControlMeta.FACTORY.createMCInheritanceTreeCTO();
        inheritanceTreeCTO.setId(configXmlId);
        inheritanceTreeCTO.setName(config.getName());
        inheritanceTreeCTO.setType(ElementKind.MODEL_CONFIGURATION);
        List<XmVersionConfigPO> next = MCUtil.loadNextLevelConfigs(isIncoming, config, vcAPI);
        for (XmVersionConfigPO child : next) {
            MCInheritanceTreeNodeTO to = MCObjectTOAssembler.assembleInheritanceTreeNodeTO(isIncoming, child, vcAPI);
            inheritanceTreeCTO.getRelations().add(to);
        }
        return inheritanceTreeCTO;
    }

    /**
     * Returns the browser entry of the configuration just created; processedObjectId must have
     * been set by the creation run, otherwise requireNonNull throws.
     */
    @Override
    protected ConfigBrowserTO creationResult() {
        Long objectId = Checks.requireNonNull(processedObjectId);
        XmVersionConfigPO po = versionConfigApi.getVersionConfig(sessionId, objectId);
        return VersionControlTOAssembler.assembleConfigurationTOFrom(po, true, null);
    }

    /** @return все конфигурации модели, сгруппированные по имени группы */
    public List<MCModelConfigGroupTO> loadAllModelConfigs() {
        // Only configurations visible to the current user's memberships are loaded, then one group
        // transfer object is built per group name.
        Set<Integer> member = getAuthAccess().findMembershipOfCurrentUser(true);
        Map<XmVersionConfigPO, Boolean> all = versionConfigApi.findVersionConfigs(sessionId, null, member);
        Map<String, Map<XmVersionConfigPO, Boolean>> groups = sortToGroups(all);
        List<MCModelConfigGroupTO> res = CollectionUtil.newList(groups.size());
        for (Map.Entry<String, Map<XmVersionConfigPO, Boolean>> entry : groups.entrySet()) {
            res.add(MCObjectTOAssembler.assembleModelConfigGroupTO(entry.getValue(), entry.getKey()));
        }
        return res;
    }

    /**
     * Groups configurations by group name, with a null group mapped to the empty string; getMap
     * creates each inner map on first use and the visibility flags are kept as values.
     */
    private static Map<String, Map<XmVersionConfigPO, Boolean>> sortToGroups(Map<XmVersionConfigPO, Boolean> all) {
        Map<String, Map<XmVersionConfigPO, Boolean>> groups = CollectionUtil.newMap(all.size());
        for (Map.Entry<XmVersionConfigPO, Boolean> entry : all.entrySet()) {
            XmVersionConfigPO config = entry.getKey();
            String groupName = StringUtil.nonNull(config.getGroup());
            CollectionUtil.getMap(groups, groupName, 0).put(config, entry.getValue());
        }
        return groups;
    }

    @Override
    protected void checkPreconditionsForCreate(IJobProgressMonitor monitor) {
        // Runs the base checks first, then rejects the creation if the chosen parent
        // configurations contain Latest pickers.
        super.checkPreconditionsForCreate(monitor);
        CreateVCModelConfigurationTO newConfig = (CreateVCModelConfigurationTO) objectToCreate;
        List<Long> parentIds = IdUtil.xmlAsPOList0(newConfig.getParentIds());

        versionConfigApi.checkBaseConfigForLatestPickers(sessionId, newConfig.getName(), parentIds);
    }

    /**
     * Stores the assigned subjects for createSubordinateObjects, then creates the base element of
     * kind VERSION_CONFIG and the MODEL_CONFIG configuration with its group.
     */
    @Override
    protected Object createSpecificPO(IJobProgressMonitor monitor) {
        CreateVCModelConfigurationTO newConfig = (CreateVCModelConfigurationTO) objectToCreate;
        assignedSubjects = newConfig.getSubjects();
        createBaseElementPO(ElementKind.VERSION_CONFIG);
        XmVersionConfigPO vc = createConfiguration(newConfig, VersionConfigKind.MODEL_CONFIG, null);
        vc.setGroup(newConfig.getGroup());
        return vc;
    }

    @Override
    protected void createSubordinateObjects(IJobProgressMonitor monitor) {
        String msg = "call createSpecificPO first!";
        List<VCAssignedSubjectTO> subjects = Checks.requireNonNull(assignedSubjects, msg);
        // Capacity allows up to four rights per subject plus a few extra objects; the list holds
        // parent relations and right relations for one batch save.
        List<Object> newObjects = CollectionUtil.newList(subjects.size() * 4 + 5);
        long configId = processedObjectId;
        CreateVCModelConfigurationTO newConfig = (CreateVCModelConfigurationTO) objectToCreate;
        // Each parent id becomes a relation from the new configuration to that base.
        for (String baseId : newConfig.getParentIds()) {
            XmVersionConfigRelationPO rel = new XmVersionConfigRelationPO();
            rel.setId(new IdObjRelation(configId, IdUtil.asVAL(baseId)));
            newObjects.add(rel);
        }
        int userId = getCurrentUserId();
        boolean currentUserAssigned = false;
        // Each subject gets VISIBLE and READABLE, plus WRITABLE and ADMIN when it may edit. If the
        // creator is listed, they only get what their entry grants.
        for (VCAssignedSubjectTO subject : subjects) {
            int subjectId = IdUtilAuth.asVAL(subject.getSubject().getId());
            if (subjectId == userId) {
                currentUserAssigned = true;
            }
            addConfigRelations(newObjects, configId, subjectId, AuthRight.VISIBLE, AuthRight.READABLE);
            if (subject.isCanEdit()) {
                addConfigRelations(newObjects, configId, subjectId, AuthRight.WRITABLE, AuthRight.ADMIN);
            }
        }
        // A creator not listed gets all four rights, so the new configuration always has someone
        // who can manage it. Example: subjects [A, read only], creator U unlisted, so A gets two
        // rights, U four.
        if (!currentUserAssigned) {
            addConfigRelations(newObjects, configId, userId, AuthRight.VISIBLE, AuthRight.READABLE, AuthRight.WRITABLE,
                AuthRight.ADMIN);
        }
        versionConfigApi.saveVersionControlObjects(sessionId, newObjects);

        ModelConfigInheritanceCheck check = new ModelConfigInheritanceCheck(versionConfigApi, sessionId);
        check.conflictingBaselines(processedObjectId);
    }

    @Override
    protected void clear() {
        // Resets the creation state so subjects from one creation cannot leak into the next run on
        // the same manager.
        super.clear();
        this.assignedSubjects = null;
    }

    /** Определяет желаемые привязки модельных доменов к baseline по строкам переданной конфигурации модели. */
    private static Map<Long, BasicDomainPickerMapping> getTargetConfigMappings(MCVersionConfigurationTO vcTO) {
        // Builds the domain-to-picker map from the client lines. A line without a direct baseline
        // is skipped; if it also lacks an inherited one, its domain name is collected as unmapped.
        List<MCConfigLineTO> domainRefs = vcTO.getLines();
        Long configPOId = IdUtil.asPO(vcTO.getId());
        List<String> unmappedDomainNames = CollectionUtil.newList(0);
        Map<Long, BasicDomainPickerMapping> result = CollectionUtil.newMap(domainRefs.size());
        for (MCConfigLineTO lineTO : domainRefs) {
            DomainRefBaselineTO directAssignedPicker = lineTO.getBaseline();
            if (directAssignedPicker == null) {
                if (lineTO.getInheritedBaseline() == null) {
                    unmappedDomainNames.add(lineTO.getDomain().getNameText());
                }
                continue;
            }
            Long domainId = IdUtil.asPO(lineTO.getDomain().getId());
            long pickerId = IdUtil.asVAL(directAssignedPicker.getId());
            // A line marked Latest read-only gives a non-writable mapping; any other value gives a
            // writable one.
            boolean writable = !BooleanConverter.asBool(lineTO.getLatestReadOnly());
            // put returns the earlier mapping for a repeated domain, which aborts at once with the
            // duplicate message.
            if (result.put(domainId, new BasicDomainPickerMapping(configPOId, domainId, pickerId, writable)) != null) {
                String msg = "Model configuration contains multiple mappings for model domain %s";
                throw new CheckFailedException(vcTO.getName(), String.format(msg, lineTO.getDomain().getNameText()));
            }
        }
        // Thrown after the loop so the message lists every unmapped domain, e.g. 'Please assign
        // baseline to domain(s) A, B'.
        if (!unmappedDomainNames.isEmpty()) {
            String msg = String.format(E_UNMAPPED_DOMAINS, String.join(", ", unmappedDomainNames));
            throw new OperationNotPossibleException(RejectedOperation.SAVE, vcTO.getName(), msg);
        }
        return result;
    }

    /** Определяет привязки, которые нужно создать в конфигурации модели. */
    private List<ManageableDomainPickerMapping> determineMappingsToCreate(Map<Long, BasicDomainPickerMapping>
        targetMappings, Map<Long, ManageableDomainPickerMapping> actualMappings) {

        // Targets whose domain has no stored mapping are keyed by picker id so all their pickers
        // can be fetched in one call; targets sharing a picker id keep only the last one.
        Map<Long, BasicDomainPickerMapping> withoutMapping = CollectionUtil.newMap(0);
        for (BasicDomainPickerMapping targetMapping : targetMappings.values()) {
            Long domainId = targetMapping.getDomainPOId();
            if (!actualMappings.containsKey(domainId)) {
                withoutMapping.put(targetMapping.getPickerPOId(), targetMapping);
            }
        }
        if (withoutMapping.isEmpty()) {
            return Collections.emptyList();
        }
        IVersionConfigAPI vcAPI = versionConfigApi;
        Map<Long, XmVersionPickerPO> toAssign = vcAPI.findVersionPickers(sessionId, withoutMapping.keySet());
        List<ManageableDomainPickerMapping> result = CollectionUtil.newList(withoutMapping.size());
        for (BasicDomainPickerMapping m : withoutMapping.values()) {
            Long pickerId = m.getPickerPOId();
            // The new mapping takes the loaded picker and the target's writable flag and is marked
            // for create.
            ManageableDomainPickerMapping mdpm =
                new ManageableDomainPickerMapping(processedObjectId, toAssign.get(pickerId), m.isPickerWritable());
            mdpm.markForCreate();
            result.add(mdpm);
        }
        return result;
    }

    private static List<ManageableDomainPickerMapping> determineMappingsToDelete(Map<Long, BasicDomainPickerMapping>
        targetMappings, Map<Long, ManageableDomainPickerMapping> actualMappings) {
        // Every stored mapping whose domain is absent from the targets is marked for delete;
        // mappings for still-targeted domains are left alone.
        List<ManageableDomainPickerMapping> result = CollectionUtil.newList(0);
        for (ManageableDomainPickerMapping actualMapping : actualMappings.values()) {
            Long domainId = actualMapping.getDomainPOId();
            if (targetMappings.get(domainId) != null) {
                continue;
            }
            actualMapping.markForDelete();
            result.add(actualMapping);
        }
        return result;
    }

    /** Определяет изменения в привязках моделирования. */
    private List<ManageableDomainPickerMapping> determineMappingsToUpdate(Map<Long, BasicDomainPickerMapping>
        targetMappings, Map<Long, ManageableDomainPickerMapping> actualMappings) {
        // Domains present on both sides whose picker does not match the target are marked with the
        // new picker id and writable flag.
        List<ManageableDomainPickerMapping> result = CollectionUtil.newList(0);
        List<Long> pickerIds = CollectionUtil.newList(0);
        for (ManageableDomainPickerMapping actualMapping : actualMappings.values()) {
            Long domainId = actualMapping.getDomainPOId();
            BasicDomainPickerMapping targetMapping = targetMappings.get(domainId);
            if (targetMapping == null) {
                continue;
            }
            if (actualMapping.pickerMatches(targetMapping)) {
                continue;
            }
            actualMapping.markForUpdate(targetMapping.getPickerPOId(), targetMapping.isPickerWritable());
            result.add(actualMapping);
            pickerIds.add(targetMapping.getPickerPOId());
        }
        // New pickers are fetched in one batch, even when the list is empty, and attached so the
        // later checks and checkBaselines can inspect them.
        Map<Long, XmVersionPickerPO> pickers = versionConfigApi.findVersionPickers(sessionId, pickerIds);
        for (ManageableDomainPickerMapping m : result) {
            m.setNewPicker(pickers.get(m.getNewPickerPOId()));
        }
        return result;
    }

    /**
     * Computes rights to add. An unassigned subject gets VISIBLE and READABLE, plus WRITABLE and
     * ADMIN when desired with manage; an existing subject raised from read to manage gets only
     * WRITABLE and ADMIN.
     */
    private static List<XmAuthRelUser2ElementPO> determineRightsToCreate(long configId, Map<Integer, Boolean> actualRights,
        Map<Integer, Boolean> desiredRights) {
        List<XmAuthRelUser2ElementPO> result = CollectionUtil.newList(desiredRights.size());
        for (Map.Entry<Integer, Boolean> m : desiredRights.entrySet()) {
            Boolean actualRight = actualRights.get(m.getKey());
            int subjId = m.getKey();
            if (actualRight == null) {
                // not yet assigned:
                addConfigRelations(result, configId, subjId, AuthRight.VISIBLE, AuthRight.READABLE);
                if (m.getValue()) {
                    // also admin assigned:
                    addConfigRelations(result, configId, subjId, AuthRight.WRITABLE, AuthRight.ADMIN);
                }
                continue;
            }
            if (!actualRight && m.getValue()) {
                // new admin assigned:
                addConfigRelations(result, configId, subjId, AuthRight.WRITABLE, AuthRight.ADMIN);
            }
        }
        return result;
    }

    /**
     * Mirrors determineRightsToCreate for removals: a subject dropped entirely loses both read
     * rights and, if it had manage, both manage rights; a subject lowered to read loses only the
     * manage rights.
     */
    private List<IdUserElementRelation> determineRightsToDelete(long configId, Map<Integer, Boolean> actualRights,
        Map<Integer, Boolean> desiredRights) {
        List<IdUserElementRelation> result = CollectionUtil.newList(0);
        for (Map.Entry<Integer, Boolean> m : actualRights.entrySet()) {
            Boolean desiredRight = desiredRights.get(m.getKey());
            int subjId = m.getKey();
            if (desiredRight == null) {
                // The current user may neither remove their own access nor their own manage right;
                // both cases throw before anything is saved.
                if (subjId == getCurrentUserId()) {
                    String msg = "You cannot remove your own access right";
                    throw new IllegalParameterException(RejectedOperation.SAVE, msg);
                }
                result.add(new IdUserElementRelation(subjId, AuthRight.VISIBLE, configId));
                result.add(new IdUserElementRelation(subjId, AuthRight.READABLE, configId));
                if (m.getValue()) {
                    result.add(new IdUserElementRelation(subjId, AuthRight.WRITABLE, configId));
                    result.add(new IdUserElementRelation(subjId, AuthRight.ADMIN, configId));
                }
                continue;
            }
            if (!desiredRight && m.getValue()) {
                if (subjId == getCurrentUserId()) {
                    String msg = "You cannot remove your own manage right";
                    throw new IllegalParameterException(RejectedOperation.SAVE, msg);
                }
                result.add(new IdUserElementRelation(subjId, AuthRight.WRITABLE, configId));
                result.add(new IdUserElementRelation(subjId, AuthRight.ADMIN, configId));
            }
        }
        return result;
    }

    /**
     * Creates one config line per new mapping with its picker id and writable flag, stored in one
     * call.
     */
    private void createMappings(Long modelConfigId, List<ManageableDomainPickerMapping> mappings) {
        if (mappings.isEmpty()) {
            return;
        }
        List<XmVersionConfigLinePO> configLines = CollectionUtil.newList(mappings.size());
        for (ManageableDomainPickerMapping mapping : mappings) {
            long pickerId = mapping.getPickerId();
            boolean writableFlag = mapping.isPickerWritable();
            configLines.add(createPOForConfigline(modelConfigId, pickerId, writableFlag));
        }
        versionConfigApi.createConfigLines(sessionId, configLines);
    }

    /**
     * Removes the lines of this configuration identified by the picker ids of the given mappings.
     */
    private void deleteMappings(Long modelConfigId, List<ManageableDomainPickerMapping> mappings) {
        if (mappings.isEmpty()) {
            return;
        }
        versionConfigApi.deleteConfigLines(sessionId, modelConfigId, MCUtil.pickerIdsIn(mappings));
    }

    /**
     * Changes the stored line objects in place to the new picker id and writable flag, then saves
     * them in one batch.
     */
    private void updateMappings(Long modelConfigId, List<ManageableDomainPickerMapping> mappings) {
        if (mappings.isEmpty()) {
            return;
        }
        List<Object> linesToChange = CollectionUtil.newList(mappings.size());
        for (ManageableDomainPickerMapping mdpm : mappings) {
            XmVersionConfigLinePO configLine = mdpm.getMapping();
            configLine.setPickerId(mdpm.getNewPickerId());
            configLine.setWritable(mdpm.getNewWritableFlag());
            linesToChange.add(configLine);
        }
        versionConfigApi.saveVersionControlObjects(sessionId, linesToChange);
    }

    /** Проверяет, можно ли использовать привязки к latest baseline. */
    private void checkForLatest(List<ManageableDomainPickerMapping> mappings, VersionConfigData configData, boolean configHasChildren) {
        if (mappings.isEmpty()) {
            return;
        }
        for (ManageableDomainPickerMapping m : mappings) {
            if (!m.newPickerMapsLatest()) {
                continue;
            }
            if (configHasChildren) {
                throw new CheckFailedException(configData.getConfig().getName(), E_LATEST_NOT_ALLOWED);
            }
            Long domainId = m.getDomainPOId();
            if (!getAuthAccess().isManagable(domainId)) {
                IElementVersionPO domain = versionConfigApi.getNewestElementVersion(sessionId, domainId);
                String msg = String.format(E_LATEST_NOT_MANAGEABLE, domain.getName());
                throw new CheckFailedException(domain.getName(), msg);
            }
            // The other configuration's name appears in the message only if visible to the user;
            // otherwise its XML id is shown.
            XmVersionConfigPO other = findOtherConfigUsingLatest(m.getNewPickerId(), configData.getConfigPOId());
            if (other != null) {
                Long otherId = IdUtilPO.asPO(other);
                String otherName = getAuthAccess().isVisible(otherId) ? other.getName() : IdUtil.asXML(otherId);
                String domainName = modelApi.getElementById(domainId).getName();
                // The branch named in the message is the target branch of the mapping's picker.
                int branchId = m.getPicker().getTargetBranchId();
                XmVersionBranchPO branch = versionConfigApi.findBranch(sessionId, branchId);
                String msg = String.format(E_LATEST_USED_BY_OTHER_CONFIG, branch.getName(), domainName, otherName);
                throw new CheckFailedException(configData.getConfig().getName(), msg);
            }
        }
    }

    /**
     * Stamps the last writer and transactionDate, saves, then reloads so the caller reads lockv
     * from the stored state rather than from the passed instance.
     */
    private XmVersionConfigPO updateModelConfig(XmVersionConfigPO modelConfig) {
        modelConfig.setLastWriteBy(getCurrentUserFullname());
        modelConfig.setLastWriteDate(transactionDate);
        versionConfigApi.saveVersionControlObjects(sessionId, new Object[] {modelConfig});
        return versionConfigApi.getVersionConfig(sessionId, processedObjectId);
    }

    /**
     * Requires the manage right, then compares lock versions: a mismatch means the configuration
     * was saved since the client loaded it, so the save fails.
     */
    private void checkSaveRights(XmVersionConfigPO modelConfig, MCModelConfigurationTO modelConfigTO) {
        MCUtil.checkRightForConfig(modelConfig, true, versionConfigApi);
        if (modelConfig.getLockv() != modelConfigTO.getLockVersion()) {
            throw new OptimisticLockingException(modelConfigTO.getName());
        }
    }

    /** Проверяет действительность использованных direct и inherited baseline. */
    private void checkBaselines(Map<Long, ManageableDomainPickerMapping> actual,
        List<ManageableDomainPickerMapping> toCreate, List<ManageableDomainPickerMapping> toDelete,
        List<ManageableDomainPickerMapping> toUpdate, Map<Long, List<DomainPickerMapping>> inherited) {

        // Builds the domain-to-picker state after the save: start with stored mappings, drop
        // deletions, apply updates, add creations. Example: stored {D1: P1, D2: P2}, delete D2,
        // create D3: P3 gives {D1: P1, D3: P3}.
        Map<Long, XmVersionPickerPO> direct = CollectionUtil.newMap(actual.size() + toCreate.size() - toDelete.size());
        actual.values().forEach(mapping -> direct.put(mapping.getDomainPOId(), mapping.getPicker()));
        toDelete.forEach(mapping -> direct.remove(mapping.getDomainPOId()));
        toUpdate.forEach(mapping -> direct.put(mapping.getDomainPOId(), mapping.getNewPicker()));
        toCreate.forEach(mapping -> direct.put(mapping.getDomainPOId(), mapping.getNewPicker()));

        // Any invisible picker in that resulting direct state rejects the save as containing
        // locked baselines.
        for (XmVersionPickerPO p : direct.values()) {
            if (!p.isVisible()) {
                throw new OperationNotPossibleException(RejectedOperation.SAVE, processedObjectName,
                    E_DIRECT_LOCKED_BASELINES_PRESENT);
            }
        }
        for (Map.Entry<Long, List<DomainPickerMapping>> entry : inherited.entrySet()) {
            List<DomainPickerMapping> list = entry.getValue();
            // Inherited mappings are checked only for domains with no resulting direct mapping; in
            // the example, D2's inherited list is now checked and D1's is ignored.
            if (!list.isEmpty() && !direct.containsKey(entry.getKey())) {
                // this domain is not overridden:
                for (DomainPickerMapping m : list) {
                    check(m);
                }
            }
        }
    }

    /**
     * Rejects the save when an inherited picker is not visible, reporting it as a locked baseline
     * of the base configuration.
     */
    private void check(DomainPickerMapping m) throws OperationNotPossibleException {
        XmVersionPickerPO p = m.getPicker();
        if (!p.isVisible()) {
            throw new OperationNotPossibleException(RejectedOperation.SAVE, processedObjectName,
                E_INHERITED_LOCKED_BASELINES_PRESENT);
        }
    }
}
