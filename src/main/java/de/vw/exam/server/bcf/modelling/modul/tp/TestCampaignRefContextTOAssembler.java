package de.vw.exam.server.bcf.modelling.modul.tp;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bo.authorization.IAuthVersionConfig;
import de.vw.exam.server.bo.authorization.impl.AuthVersionConfig;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.testexecution.XmTestGroupPO;
import de.vw.exam.server.data.design.so.tp.TPSysConfigSO;
import de.vw.exam.server.data.design.so.tp.TPTestCampaignSO;
import de.vw.exam.server.data.design.so.tp.TPTestSuiteSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.ConfigurationTO;
import de.vw.exam.shared.ws1.base.SystemConfigurationTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.testcampaign.TPCalledSuiteTO;
import de.vw.exam.shared.ws1.testcampaign.TPContextTO;
import de.vw.exam.shared.ws1.testcampaign.TPTestCampaignCTO;
import de.vw.exam.shared.ws1.testcampaign.TPTestSuiteTO;
import de.vw.exam.shared.ws1.testcampaign.TestCampaignMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestCampaignRefContextTOAssembler extends LockedObjectTOAssembler {

    private final IVersionConfigAPI versionConfigAPI;
    private final Map<Long, ConfigurationTO> configMap = new HashMap<>();
    private final Map<String, SystemConfigurationTO> sysConfigMap = new HashMap<>();

    public TestCampaignRefContextTOAssembler(String sessionId, HasModelAPI aHasAPI, IVersionConfigAPI vcAPI) {
        super(sessionId, aHasAPI);
        versionConfigAPI = vcAPI;
    }

    /**
     * Assembles a context DTO for a list of test campaign references.
     * @return the corresponding context DTO.
     */
    public List<TPContextTO> assemble(final List<Long> elementIds) {
        // The readability check comes first, so nothing is loaded for an id that fails it.
        AuthModelHolder.getAuthModel().checkReadable(elementIds);
        final int size = elementIds.size();
        final List<IElement> elements = new ArrayList<>(size);
        final List<TPTestCampaignSO> sos = new ArrayList<>(size);
        final Map<Long, IElement> testCampaigns = this.modelAPI.getElementsById(elementIds,
                ElementKind.TEST_CAMPAIGN, true);
        final Set<Long> testSuitePOIds = new HashSet<>();
        for (final Long id : elementIds) {
            final IElement testCampaign = testCampaigns.get(id);
            // Every id must be in the lookup result; a missing campaign fails here with a
            // NullPointerException.
            final XmElementDetailPO testCampaignPO = testCampaign.getDetail();
            elements.add(testCampaign);
            IFullNameFetcher fullName = new FullNameModelAPIFetcher (modelAPI, testCampaignPO);
            final TPTestCampaignSO testCampaignSO = SOGetterSetter.getTestCampaignSO(fullName, testCampaignPO);
            sos.add(testCampaignSO);
            final List<TPTestSuiteSO> calledSOs = testCampaignSO.getSuites();
            for (final TPTestSuiteSO calledSO : calledSOs) {
                testSuitePOIds.add(IdUtil.asPO(calledSO.getSuiteId()));
            }
        }
        // Execute groups for the suites of all campaigns are loaded in a single pass.
        final Map<Long, XmTestGroupPO> executeGroups = this.loadTestSuitesAndTheirEffectiveExecute(testSuitePOIds);
        final List<TPContextTO> ctx = new ArrayList<>(size);
        // elements and sos were filled in elementIds order, so index i pairs each proxy with its
        // own deserialized campaign.
        for (int i = 0; i < size; i++) {
            final IElement element = elements.get(i);
            final TPTestCampaignSO testCampaignDeserialized = sos.get(i);
            assembleSysConfigs(testCampaignDeserialized);
            final TPContextTO refContextTO = assemble(testCampaignDeserialized, element, executeGroups);
            ctx.add(refContextTO);
        }
        return ctx;
    }

    private void assembleSysConfigs(TPTestCampaignSO campaignSO) {
        final Map<String, Set<Long>> sysConfigIdMap = getSystemConfigsSorted(campaignSO);
        Long initialConfigId = CallerContext.getCurrentModelConfigurationId();
        try {
            for (Map.Entry<String, Set<Long>> mapEntry : sysConfigIdMap.entrySet()) {
                Long configId = IdUtil.asPO(mapEntry.getKey());
                XmVersionConfigPO configPO = versionConfigAPI.findVersionConfig(sessionId, configId);
                // change model configuration used for reading sytem configs only if such configuration exists
                if (configPO != null) {
                    CallerContextExtended.setCurrentModelConfigurationByID(configId, versionConfigAPI, modelAPI);
                } else if (IdUtil.isNull(configId)) {
                    CallerContextExtended.setCurrentModelConfigurationByID(initialConfigId, versionConfigAPI, modelAPI);
                } else {
                    // show only visible system configurations (visibility is calculated based on current model configuration id)
                    CallerContext.clearCurrentModelConfigurationAndPickers();
                }
                Map<Long, IElement> elements = modelAPI.findElementsById(mapEntry.getValue(),
                        ElementKind.SYSTEM_CONFIGURATION.getSingleton(), false);
                BrowserElementTOAssembler ass = new BrowserElementTOAssembler(sessionId, hasModelAPI);
                List<BrowserElementTO> elementTOs = ass.assembleFromElements(elements.values());
                for (final BrowserElementTO elementTO : elementTOs) {
                    // sysConfigMap is an instance field keyed by XML id. It accumulates across
                    // every campaign this instance assembles, and the lookup at 391 relies on the
                    // same key form.
                    sysConfigMap.put(elementTO.getId(), (SystemConfigurationTO) elementTO);
                }
            }
        } finally {
            // The finally block restores the caller's model configuration even if a lookup throws,
            // because each loop pass switches it.
            CallerContextExtended.setCurrentModelConfigurationByID(initialConfigId, versionConfigAPI, modelAPI);
        }
    }

    /**
     * Calls are grouped by suite configuration id, so each configuration is switched to once. A
     * null id is a key like any other.
     */
    private static Map<String, Set<Long>> getSystemConfigsSorted(final TPTestCampaignSO campaignSO) {
        final Map<String, Set<Long>> sysConfigIdMap = new HashMap<>();
        for (final TPTestSuiteSO call : campaignSO.getSuites()) {
            final String versionCfgId = call.getSuiteConfigId();
            final Set<Long> sysCfgIds = CollectionUtil.getSet(sysConfigIdMap, versionCfgId, 0);
            for (final TPSysConfigSO sysConfig : call.getSysConfigs()) {
                sysCfgIds.add(IdUtil.asPO(sysConfig.getId()));
            }
        }
        return sysConfigIdMap;
    }

    protected Map<Long, XmTestGroupPO> loadTestSuitesAndTheirEffectiveExecute(final Set<Long> tsIds) {
        // Both loaders remove ids from the set they get, which is why a copy is passed.
        final Set<Long> forRecursive = new HashSet<>(tsIds); // we don't want to change the parameter value
        final Map<Long, XmTestGroupPO> executeGroups = new HashMap<>(forRecursive.size());
        final Map<Long, Long> currentSuite2OrgSuite = new HashMap<>(forRecursive.size()); // the given test suites
        // are mapped to themselves, all inherited levels are mapped to the given ones
        for (final Long tsId : forRecursive) {
            currentSuite2OrgSuite.put(tsId, tsId);
        }
        // we use this map to store the inverted links to elements, they are needed for fillHierarchy()
        final Map<Long, Set<Long>> child2Parents = new HashMap<>();

        loadExecuteGroup(forRecursive, executeGroups, currentSuite2OrgSuite);
        loadExecuteGroupsFromParents(forRecursive, executeGroups, currentSuite2OrgSuite, new HashSet<Long>(), child2Parents);
        for (final Long tsId : tsIds) {
            // Each requested suite walks its own hierarchy, so suites sharing a parent all reach it.
            fillHierarchy(tsId, tsId, executeGroups, child2Parents, new HashSet<Long>());
        }

        final Set<Long> allIds = new HashSet<>(tsIds.size() * 2);
        allIds.addAll(tsIds);
        allIds.addAll(IdUtilPO.idAsPOList0(executeGroups.values()));
        // Visibilities for the requested suites and their execute groups are collected in one
        // batch before any TO is built.
        AuthModelHolder.getAuthModel().collectVisibilities(allIds, null);

        return executeGroups;
    }

    protected void loadExecuteGroup(final Set<Long> testSuitePOIds, final Map<Long, XmTestGroupPO> executeGroups,
        final Map<Long, Long> current2Org) {
        final Map<Long, IElement> children =
            modelAPI.findElementsByParentId(testSuitePOIds, ElementKind.TEST_GROUP.getSingleton(), true);
        for (final IElement element : children.values()) {
            if ("execute".equals(element.getName())) {
                final Long tsId = element.getParentId();
                // The key is the originally requested suite, taken from current2Org. Example:
                // suite 7 inherits from 3, so 3 maps to 7, and an execute group under 3 is stored
                // under 7. It is stored under 3 as well, where fillHierarchy finds it for other
                // suites inheriting from 3.
                executeGroups.put(current2Org.get(tsId), (XmTestGroupPO) element.getDetail());
                executeGroups.put(tsId, (XmTestGroupPO) element.getDetail());
                // Once a suite has an execute group, it is dropped from the set, so its parents
                // are not searched.
                testSuitePOIds.remove(tsId);
            }
        }
    }

    protected void loadExecuteGroupsFromParents(final Set<Long> testSuitePOIds, final Map<Long, XmTestGroupPO> executeGroups,
        final Map<Long, Long> current2Org, final Set<Long> parentsLoaded, final Map<Long, Set<Long>> child2Parents) {
        // parentsLoaded stops the recursion from revisiting suites, so it ends even when
        // inheritance loops. It also ends when no ids remain or no inheritance relation is found.
        testSuitePOIds.removeAll(parentsLoaded);
        if (testSuitePOIds.isEmpty()) {
            return;
        }
        final List<XmElementRelationPO> parents =
            modelAPI.findRelation(testSuitePOIds, null, RelationKind.TEST_SUITE_INHERITANCE);
        if (parents.isEmpty()) {
            return;
        }
        parentsLoaded.addAll(testSuitePOIds);

        // Each relation links an inheriting child to its parent suite. child2Parents keeps the
        // parents of every child for fillHierarchy; nextCurrent2Org maps a parent to the original
        // suite of one of its children.
        final Map<Long, Long> nextCurrent2Org = new HashMap<>(testSuitePOIds.size());
        for (final XmElementRelationPO relation : parents) {
            final Long current = IdUtilPO.toAsPO(relation);
            final Long value = IdUtilPO.fromAsPO(relation);
            Set<Long> parentIds = child2Parents.get(value);
            if (parentIds == null) {
                parentIds = new HashSet<>();
                child2Parents.put(value, parentIds);
            }
            parentIds.add(current);
            nextCurrent2Org.put(current, current2Org.get(value));
        }
        // This is a key set view of nextCurrent2Org. Removals made by loadExecuteGroup and
        // removeAll also delete the mappings, so only parents still lacking an execute group are
        // searched further.
        final Set<Long> nextTestSuitePOIds = nextCurrent2Org.keySet();
        loadExecuteGroup(nextTestSuitePOIds, executeGroups, nextCurrent2Org);

        loadExecuteGroupsFromParents(nextTestSuitePOIds, executeGroups, nextCurrent2Org, parentsLoaded, child2Parents);
    }

    /**
     * @return true if the corresponding execute group was found
     */
    protected boolean fillHierarchy(final Long tsId, final Long currentTSId, final Map<Long, XmTestGroupPO> executeGroups,
        final Map<Long, Set<Long>> child2Parents, final Set<Long> hierarchyChecked) {
        // a test suite can appear twice as child, so we stop here if it was already checked
        if (hierarchyChecked.contains(currentTSId)) {
            return false;
        }
        hierarchyChecked.add(currentTSId);
        //we stop if we've already found the execute group
        if (executeGroups.get(tsId) != null) {
            return true;
        }
        final XmTestGroupPO tg = executeGroups.get(currentTSId);
        // if a test group was found for currentTSId, we set the same for tsId and stop here
        if (tg != null) {
            executeGroups.put(tsId, tg);
            return true;
        }
        // if no linked parents are found for currentTSId, we finish this branch
        final Set<Long> parents = child2Parents.get(currentTSId);
        if (parents == null) {
            return false;
        }
        //  we continue recursively with all parents of currentTSId until we find the execute group
        for (final Long nextTsId : parents) {
            if (fillHierarchy(tsId, nextTsId, executeGroups, child2Parents, hierarchyChecked)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assembles a context DTO for a loaded test campaign.
     * 
     * @param testCampaignSO the deserialized test campaign
     * @param testCampaign the test campaign proxy
     * @param executeGroups the effective execute groups of the test suites
     * @return the corresponding context DTO
     */
    protected TPContextTO assemble(TPTestCampaignSO testCampaignSO, final IElement testCampaign,
        final Map<Long, XmTestGroupPO> executeGroups) {
        
        final TPTestCampaignCTO cto = TestCampaignMeta.FACTORY.createTPTestCampaignCTO();
        cto.setInsideModelDomain(testCampaign.getDomainId() != null);
        fillEditableElementTOOnLoad(cto, ElementKind.TEST_CAMPAIGN, testCampaign, true);
        cto.setNextLocalId(testCampaignSO.getNextLocalId());
        TPContextTO ctx = TestCampaignMeta.FACTORY.createTPContextTO();
        ctx.setContextResident(cto);

        Map<Long, TPTestSuiteTO> id2TS = new HashMap<>();

        // collect all references to visible test suites
        final Set<Long> ids = new HashSet<>(testCampaignSO.getSuites().size());
        for (final TPTestSuiteSO testSuiteSO : testCampaignSO.getSuites()) {
            Long id = IdUtil.asPO(testSuiteSO.getSuiteId());
            ids.add(id);
        }
        // Visibilities for this campaign's suites are collected before the called TOs are built.
        AuthModelHolder.getAuthModel().collectVisibilities(ids, null);

        for (final TPTestSuiteSO testSuiteSO : testCampaignSO.getSuites()) {
            final TPCalledSuiteTO calledTO = assembleCalledTO(id2TS, testSuiteSO, executeGroups);
            calledTO.setCaller(cto);
        }
        ctx.getContainedElementsPool().addAll(id2TS.values());
        // Because both maps are shared fields, each context receives every configuration collected
        // so far by this instance, not only those of this campaign.
        ctx.getContainedElementsPool().addAll(sysConfigMap.values());
        ctx.getContainedObjectsPool().addAll(configMap.values());
        return ctx;
    }

    /**
     * Assembles a called suite DTO from the corresponding serializable object. Collects also the referenced test
     * suite and configuration.
     * 
     * @param id2TS will be filled with the referenced test suites
     * @param calledSO the called suite
     * @param executeGroups the effective execute groups of the test suites
     * @return the called TO
     */
    private TPCalledSuiteTO assembleCalledTO(Map<Long, TPTestSuiteTO> id2TS, final TPTestSuiteSO calledSO,
        final Map<Long, XmTestGroupPO> executeGroups) {
        
        final TPCalledSuiteTO calledTO = TestCampaignMeta.FACTORY.createTPCalledSuiteTO();
        calledTO.setCommentedOut(calledSO.isCommentedOut());
        calledTO.setLocalId(calledSO.getLocalId());
        calledTO.setRuns(createExamExpressionTO(calledSO.getRuns()));
        // fill suite reference and the corresponding objects to the pool
        final TPTestSuiteTO testSuiteTO = assembleCallableTestSuiteTO(id2TS, IdUtil.asPO(calledSO.getSuiteId()), executeGroups);
        calledTO.setRef(testSuiteTO);

        Long configId = IdUtil.asPO(calledSO.getSuiteConfigId());
        // configMap caches by PO id. A null result is not cached, so it is looked up again, but
        // that returns at the null check.
        ConfigurationTO configTO = configMap.get(configId);
        if (configTO == null) {
            configTO = assembleConfiguration(configId);
            if (configTO != null) {
                configMap.put(configId, configTO);
            }
        }
        calledTO.setConfig(configTO);

        for (final TPSysConfigSO sysConfig : calledSO.getSysConfigs()) {
            // Only system configurations resolved in assembleSysConfigs appear; others are left
            // out of the call.
            final SystemConfigurationTO sysConfigTO = sysConfigMap.get(sysConfig.getId());
            if (sysConfigTO != null) {
                calledTO.getSysConfigs().add(sysConfigTO);
            }
        }

        return calledTO;
    }

    /**
     * Returns the test suite TO for the given id, creating it with its default runs if not yet contained.
     * 
     * @return the test suite TO
     */
    protected TPTestSuiteTO assembleCallableTestSuiteTO(Map<Long, TPTestSuiteTO> id2TS, final Long testSuiteId,
        final Map<Long, XmTestGroupPO> executeGroups) {
        
        final IElement testSuite = modelAPI.getElementById(testSuiteId, ElementKind.TEST_SUITE, false);
        TPTestSuiteTO testSuiteTO = id2TS.get(testSuiteId);

        if (testSuiteTO == null) {
            testSuiteTO = TestCampaignMeta.FACTORY.createTPTestSuiteTO();
            fillElementTO(testSuiteTO, testSuite.getElementKind(), testSuite);

            final XmTestGroupPO tg = executeGroups.get(testSuiteId);
            if (tg != null) {
                // The integer becomes an expression string, e.g. default runs 3 becomes "3".
                // Without an execute group, default runs stay unset.
                testSuiteTO.setDefaultRuns(createExamExpressionTO(Integer.toString(tg.getDefaultRuns())));
            }
            id2TS.put(testSuiteId, testSuiteTO);
        }
        return testSuiteTO;
    }

    /**
     * Retrieve the version configuration associated to a test suite
     * 
     * @return version configuration or null if no configuration
     */
    protected ConfigurationTO assembleConfiguration(Long configId) {
        if (IdUtil.isNull(configId)) {
            return null;
        }
        IElement configElmt = modelAPI.getElementById(configId);
        ConfigurationTO configTO = BaseMeta.FACTORY.createConfigurationTO();
        configTO.setId(IdUtil.asXML(configId));
        configTO.setName(configElmt.getName());
        configTO.setUuid(configElmt.getUuid());
        XmVersionConfigPO config = versionConfigAPI.findVersionConfig(sessionId, configId);
        boolean usable = false;
        if (config != null) {
            IAuthVersionConfig authVC = new AuthVersionConfig(sessionId, modelAPI, versionConfigAPI);
            usable = authVC.isUsable(config);
            configTO.setType(ElementKindUtil.getFor(config.getConfigKind()));
            if (usable) {
                // The version configuration's name replaces the element name only when it is
                // usable. If no version configuration exists, the type stays unset and the TO is
                // not visible.
                configTO.setName(config.getName());
            }
        }
        configTO.setVisible(usable);
        return configTO;
    }

    /**
     * Assembles a context DTO containing the given test suites together with their default runs.
     * 
     * @return the corresponding context TO.
     */
    public RefContextTO assembleForGetTestSuite(final Set<Long> testSuiteIds) {
        // Visibility and deletion are checked before anything is loaded.
        AuthModelHolder.getAuthModel().checkVisible(testSuiteIds);
        AuthModelHolder.getAuthModel().checkDeleted(testSuiteIds);
        final RefContextTO ctx = AnyEditorMeta.FACTORY.createRefContextTO();
        final Map<Long, TPTestSuiteTO> id2TS = new HashMap<>();
        final Map<Long, XmTestGroupPO> executeGroups = this.loadTestSuitesAndTheirEffectiveExecute(testSuiteIds);
        for (Long id : testSuiteIds) {
            assembleCallableTestSuiteTO(id2TS, id, executeGroups);
        }
        ctx.getContainedElementsPool().addAll(id2TS.values());
        return ctx;
    }

}
