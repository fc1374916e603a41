package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.MCObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.VCObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.BasicTOTemplate;
import de.vw.exam.server.bcf.modelling.util.MCUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.HoldModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.PickedElementComparison;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.DomainPickerMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.VersionConfigData;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.cleaner.ReleaseConfigLocker;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.po.types.IdVersionConfigLine;
import de.vw.exam.server.data.design.so.vc.VersionConfigPropertiesSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.em.IExamEntityManagerProvider;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.ModelConfigNotCreatedException;
import de.vw.exam.server.shared.common.exception.NonExistentConfigurationException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.modelapi.util.VersionConfigUtil;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.common.constants.EnquiryIds;
import de.vw.exam.shared.ws1.base.TestCaseSyncInfoTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.BooleanConverter;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;
import de.vw.exam.shared.ws1.basetypes.devel.VersionPickerKindUtil;
import de.vw.exam.shared.ws1.browser.ConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelConfigBrowserTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.vcontrol.CreateVCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCReleaseConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.MCVersionConfigurationCTO;
import de.vw.exam.shared.ws1.vcontrol.VCReleaseConfigDetailPropertiesTO;
import de.vw.exam.shared.ws1.vcontrol.VCTestSuiteTO;
import de.vw.exam.shared.ws1.vcontrol.VersionControlMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.Nullable;

/**
 * Business logic for release configurations.
 * <p>
 * Creating a ReleaseConfiguration includes to:
 * <ul>
 * <li>check, that the TestSuite and the SystemConfigs belong to domains and that all these
 * domains are part of the current ModelConfiguration
 * <li>determine, per domain, the elements used by TestSuite, libraries and SystemConfigs
 * <li>pickers usable for release configurations are referenced directly by the config lines
 * <li>a Latest-Picker is replaced by the matching Latest-Published picker; elements never
 * published are rejected, outdated published versions are reported to the user
 * <li>creation of release baselines (if needed) containing the picked versions of the domain's
 * elements
 * <li>finish creation by copying problems
 * </ul>
 */
@SuppressWarnings("nls")
public class ReleaseConfigurationManager extends ConfigurationManager {

    /** The test suite is located outside of any domain.
     * <p>
     * Parameter: test suite name */
    private static final String E_SUITE_OUTSIDE_DOMAIN = "TestSuite %s is not part of a Model Domain.";

    /** The system config is located outside of any domain.
     * <p>
     * Parameter: sysconfig name */
    private static final String E_SYSCONFIG_OUTSIDE_DOMAIN = "SystemConfiguration %s is not part of a Model Domain.";

    /** The test suite uses an element which does not belong to any domain.
     * <p>
     * Parameter 0: kind of the element<br/>
     * Parameter 1: name of the element */
    private static final String E_RELCFG_REFERS_ELEM_OUTSIDE_DOMAIN = "TestSuite refers %s %s, which is not part of a Model Domain.";

    /** The configuration refers to elements which were never published.
     * <p>
     * Parameter: names of the elements to publish (max 10) */
    private static final String E_NEVER_PUBLISHED_ELEMENTS = "Configuration covers elements, which were never published (%s). Please publish these elements first";

    /** The element's domain is not part of the current model configuration.
     * <p>
     * Parameter 0: domain ID<br/>
     * Parameter 1: latest name of the domain */
    private static final String E_DOM_MISSING = "TestSuite refers element(s) from domain with ID %d (latest name %s), which is not part of your current model configuration.";

    /** The picker kind of a domain cannot be used for release configurations.
     * <p>
     * Parameter: picker kind name */
    private static final String E_INV_BL_TYPE = "Baseline-Type %s is not allowed for release configurations";

    /** Takeover of validated parameter (test suite) from object to create */
    private Long testSuiteId;

    /** Takeover of validated parameter (sys config IDs) from object to create */
    private Collection<Long> sysConfigIds;

    /** Set to name of test suite for {@link #creationResult()}. */
    private String testSuiteName;

    /** Map from model domain ID to release elements contained in this specific domain. */
    private Map<Long, List<Long>> releaseElements;

    /** From latest effective config table taken mapping for domain used by this config. */
    private Map<Long, DomainPickerMapping> configPickerTable;

    /** From latest effective config taken pickers reusable for final config or baselines. */
    private HashMap<Long, XmVersionPickerPO> releasePickerTable;

    /** The model API holder. */
    private HasModelAPI hasModelAPI;

    public ReleaseConfigurationManager(String sessionId, IModelAPI modelApi,
            IVersionConfigAPI versionConfigApi) {
        super(sessionId, modelApi, versionConfigApi);
        // This holder is what the test case sync info assembler receives.
        hasModelAPI = new HoldModelAPI(modelApi);
    }

    @Override
    protected ConfigBrowserTO creationResult() {
        // Relies on testSuiteName and testSuiteId, which checkPreconditionsForCreate sets.
        XmVersionConfigPO po = versionConfigApi.getVersionConfig(sessionId, processedObjectId);
        return VersionControlTOAssembler.assembleReleaseConfigurationTO(po, testSuiteName,
                IdUtil.asXML(testSuiteId));
    }

    @Override
    protected void deleteTypeSpecific(XmVersionConfigPO versionConfigPO) {
        // The right is checked before any state is inspected, so unauthorised callers learn
        // nothing about the configuration.
        FunctionalRightsChecker.checkRights(FunctionalRight.DELETE_RELEASE_CONFIGURATION);
        // Perform the following checks:
        // - make sure we only delete the correct type
        // - make sure the configPO is really deletable
        // and throw an exception in case the check fails
        VersionConfigKind configKind = versionConfigPO.getConfigKind();

        // Only release configurations may be deleted here. Other kinds are rejected with their
        // English name.
        if (!VersionConfigKind.RELEASE_CONFIG.equals(configKind)) {
            throw new IllegalParameterException(RejectedOperation.DELETE,
                    "Cannot delete model configuration of type",
                    EnumPresentationUtil.getEnglishText(configKind));
        }

        // A locked configuration is marked as not deletable and cannot be removed.
        if (!versionConfigPO.isDeletable()) {
            throw new OperationNotPossibleException(RejectedOperation.DELETE,
                    new FullNameStringFetcher(versionConfigPO.getName()),
                    EnumPresentationUtil.getEnglishText(configKind) + " cannot be deleted as it is locked.");
        }

        versionConfigApi.deleteModelConfiguration(sessionId, versionConfigPO);
    }

    @Override
    protected void checkPreconditionsForCreate(IJobProgressMonitor monitor) {
        super.checkPreconditionsForCreate(monitor);

        CreateVCReleaseConfigurationTO newConfig = (CreateVCReleaseConfigurationTO) objectToCreate;
        checkDescriptionOf(newConfig);

        // The test suite must belong to a domain
        String testSuiteXmlId = newConfig.getTestSuiteId();
        // testSuiteId and testSuiteName are kept for determineReleaseElements and creationResult.
        // clear() resets them.
        testSuiteId = IdUtil.asPO(testSuiteXmlId);
        IElement testSuite = modelApi.getElementById(testSuiteId);
        testSuiteName = testSuite.getName();
        // A suite outside any domain cannot be mapped to a picker, so creation is rejected before
        // any elements are collected.
        if (testSuite.getDomainId() == null) {
            String emsg = String.format(E_SUITE_OUTSIDE_DOMAIN, testSuiteName);
            throw new OperationNotPossibleException(RejectedOperation.CREATE, newConfig.getName(), emsg);
        }

        // All system configurations must belong to a domain
        sysConfigIds = IdUtil.xmlAsPOList0(newConfig.getSystemConfigIds());
        Map<Long, IElement> sysConfigs = modelApi.getElementsById(sysConfigIds);
        for (IElement sc : sysConfigs.values()) {
            if (sc.getDomainId() == null) {
                String emsg = String.format(E_SYSCONFIG_OUTSIDE_DOMAIN, sc.getName());
                throw new OperationNotPossibleException(RejectedOperation.CREATE, newConfig.getName(), emsg);
            }
        }

        monitor.beginTask("Determine all elements belonging to test suite");
        // releaseElements must be set before the baseline-id check and checkBaselines, because
        // both read it.
        releaseElements = determineReleaseElements();

        // A Map of Domain-IDs -> Pickers of the current model configuration.
        configPickerTable = versionConfigApi
                .loadVersionConfiguration(sessionId, CallerContext.getCurrentModelConfigurationId())
                .getEffectiveMappings();

        // Ask the user when the check for consistent external baseline ids is requested and fails
        if (newConfig.isCheckTestCasesSameBaselineId() && !areAllBaselineIdsEqual()) {
            monitor.askUser(EnquiryIds.TESTCASES_HAVE_DIFFERENT_EXTERNAL_BASELINE_IDS);
        }

        // Check which pickers can be used for the release config
        checkBaselines(monitor);
    }

    /**
     * Fetches all testcases implied from the defined elements to the test suite and check whether these testcases have the same external baseline id.
     * @return <code>true</code> is returned when all of the gathered testcases have the same external baseline id. <code>false</code> when not all external baseline ids are the same.
     */
    private boolean areAllBaselineIdsEqual() {
        // Searches only among the release elements, so test cases outside the release do not
        // affect the check.
        Map<Long, IElement> testCases = modelApi.findElementsById(releaseElementIds(),
                ElementKindUtil.TEST_CASE_KINDS, true);

        // Keep only elements of test case kinds.
        filterByElementKind(ElementKindUtil.TEST_CASE_KINDS, testCases);

        // With no test cases there is nothing to disagree, so the check passes.
        if (testCases.isEmpty()) {
            return true;
        }

        List<XmAbstractTestCasePO> testCasePOs = new ArrayList<>(testCases.keySet().size());
        for (final IElement testCase : testCases.values()) {
            // The cast assumes the detail of every test-case-kind element is an
            // XmAbstractTestCasePO. The kind filter above makes sure only such elements remain.
            testCasePOs.add((XmAbstractTestCasePO) testCase.getDetail());
        }

        // The isEmpty check above guarantees that index 0 exists. The first test case's ID is the
        // reference value for all others.
        String firstExternalBaselineId = testCasePOs.get(0).getExternalBaselineId();
        // A null reference ID counts as equal only to other null IDs. So all null gives true, and
        // a mix of null and non-null gives false.
        if (firstExternalBaselineId != null) {
            for (XmAbstractTestCasePO testCasePO : testCasePOs) {
                if (!firstExternalBaselineId.equals(testCasePO.getExternalBaselineId())) {
                    return false;
                }
            }
        } else {
            for (XmAbstractTestCasePO testCasePO : testCasePOs) {
                if (testCasePO.getExternalBaselineId() != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * In the given map all elements with an element kind not contained in Filter
     * <code>elementKinds</code> are removed.
     * <p>
     * As a default set {@link ElementKindUtil#ELEMENT_ALL_PERSISTENT} is used.
     * <p>
     * @param elementKinds filter (<code>null</code> means all entities)
     * @param elementsMap Map of IElement from which to extract the element kind
     * @return the modified elementsMap
     */
    private static Map<Long, IElement> filterByElementKind(Collection<ElementKind> elementKinds,
            Map<Long, IElement> elementsMap) {
        // As a default use this set.
        Collection<ElementKind> filter = (elementKinds != null) ? elementKinds
                : ElementKindUtil.ELEMENT_ALL_PERSISTENT;

        // Use the iterator to remove entries safely while iterating.

        Iterator<IElement> it = elementsMap.values().iterator();
        while (it.hasNext()) {
            IElement po = it.next();

            // Removing through the values iterator also removes the map entry. The map passed in
            // is changed in place and returned.
            if (!filter.contains(po.getElementKind())) {
                it.remove();
            }
        }
        return elementsMap;
    }

    @Override
    protected Object createSpecificPO(IJobProgressMonitor monitor) {
        CreateVCReleaseConfigurationTO newConfig = (CreateVCReleaseConfigurationTO) objectToCreate;

        // The base element is created before the configuration PO.
        createBaseElementPO(ElementKind.VERSION_CONFIG);

        // Create the configuration PO.
        XmVersionConfigPO vc = createConfiguration(objectToCreate,
                VersionConfigKind.RELEASE_CONFIG, newConfig.getTestSuiteId());

        // take over the effective default Python file encoding
        VersionConfigUtil.EncodingInfo encoding = VersionConfigUtil
                .getEffectiveDefaultEncoding(versionConfigApi,
                        CallerContext.getCurrentModelConfigurationId());
        VersionConfigPropertiesSO so = SOGetterSetter.getVersionConfigPropertiesSO(vc);
        so.setPythonFileEncoding(encoding.getEncoding());
        SOGetterSetter.setVersionConfigPropertiesSO(vc, so);

        return vc;
    }

    @Override
    protected void createSubordinateObjects(IJobProgressMonitor monitor) {
        monitor.beginTask("Creating baselines");

        long releaseConfigId = processedObjectId;

        // Baselines and config lines come first. Problems are then cloned, restricted to the
        // release elements.
        createBaselines(releaseConfigId);

        monitor.beginTask("Copying problems");

        versionConfigApi.cloneCurrentProblems(sessionId, processedObjectId, releaseElementIds());
    }

    @Override
    protected void clear() {
        super.clear();
        testSuiteId = null;
        testSuiteName = null;
        releaseElements = null;

        // configPickerTable is emptied rather than set to null.
        if (configPickerTable != null) {
            configPickerTable.clear();
        }

        // releasePickerTable is created only here, so clear() must have run before checkBaselines
        // fills it.
        if (releasePickerTable == null) {
            releasePickerTable = new HashMap<>();
        } else {
            releasePickerTable.clear();
        }
    }

    /**
     * Determines the elements to be used by the wanted configuration, but not the description TO
     * (ResultTO).
     * <p>
     * It uses the test suite, all libraries (!) and the select system configurations as roots to
     * calculate the implied elements used by the release config.
     * <p>
     * All elements located in the same domain are assigned to the associated domain-IDs.
     * <p>
     * @return a Map of Domain-IDs -> List of containing elements (Non-<code>null</code>).
     */
    private Map<Long, List<Long>> determineReleaseElements() {

        // Check all children of the Test
        // suite AND top-level elements (system configs and type library).
        List<Long> rootElements = new ArrayList<>();

        // all roots: test suite, all type libraries and all system configs ...
        rootElements.add(testSuiteId);

        // ... are looked up and added to the roots ...
        List<IElement> allLibModules = modelApi.findElementsByKind(
                EnumSet.of(ElementKind.LIB_MODULE), false);
        for (IElement libModule : allLibModules) {
            rootElements.add(libModule.getPOId());
        }

        // ... and all system configurations.
        for (Long scId : sysConfigIds) {
            rootElements.add(scId);
        }

        // Maps each element reachable from the roots to its domain ID. A null domain means the
        // element lies outside every domain.
        Map<Long, Long> tsElements = modelApi.getElementSpan(rootElements);

        // Next step (from determined elements): extract the IDs of their domains
        HashMap<Long, List<Long>> result = new HashMap<>(32);
        for (Map.Entry<Long, Long> e : tsElements.entrySet()) {
            Long elemId = e.getKey();
            Long elemDomainId = e.getValue();

            // A single element outside a domain rejects the whole creation. The element is loaded
            // only to name it in the message.
            if (elemDomainId == null) { // NULL domain was found
                // check, which was wrong ...

                IElement outsiderElem = modelApi.getElementById(elemId);
                String eName = outsiderElem.getName();
                String eKind = outsiderElem.getElementKind().getName();

                String emsg = String.format(E_RELCFG_REFERS_ELEM_OUTSIDE_DOMAIN, eKind, eName);
                throw new OperationNotPossibleException(RejectedOperation.CREATE, testSuiteName,
                        emsg);
            }

            // Groups the elements by domain. Each list holds at least one element, and each
            // element appears once, because the span's keys are unique.
            List<Long> domainElements = result.get(elemDomainId);
            if (domainElements == null) {
                domainElements = new ArrayList<Long>();
                result.put(elemDomainId, domainElements);
            }

            domainElements.add(elemId);
        }

        return result;
    }

    /**
     * Check, what initial configuration our wanted config should be based on.
     * <p>
     * Using any picker usable for release configurations, we will use the given picker, else we
     * require a latest-picker, which is replaced by the latest-published picker of its branch.
     * Any other picker kind is rejected.
     * <p>
     * @param monitor A progress and user interaction monitor which asks the user whether to
     *        continue if the check for a required latest published picker should fail.
     */
    private void checkBaselines(IJobProgressMonitor monitor) {

        for (Map.Entry<Long, List<Long>> domain : releaseElements.entrySet()) {
            Long domainId = domain.getKey();
            List<Long> domainElements = domain.getValue();

            // Every domain used by the release elements must be mapped in the current model
            // configuration. A missing mapping aborts creation and names the domain by its newest
            // version.
            DomainPickerMapping dpMapping = configPickerTable.get(domainId);

            if (dpMapping == null) {
                // The domain does not belong to the current model configuration

                IElementVersionPO dom = versionConfigApi.getNewestElementVersion(sessionId,
                        domainId);
                String emsg = String.format(E_DOM_MISSING, dom.getId().getElementId(),
                        dom.getName());

                throw new OperationNotPossibleException(RejectedOperation.CREATE, processedObjectName,
                        emsg);
            }
            XmVersionPickerPO domainPicker = dpMapping.getPicker();
            // The domain's picker is recorded before its kind is checked. For LATEST it is
            // overwritten below, and for a rejected kind creation aborts anyway, so every domain
            // in releaseElements ends up with an entry.
            releasePickerTable.put(domainId, domainPicker);
            long domainPickerId = domainPicker.getId();
            VersionPickerKind domainPickerKind = domainPicker.getPickerKind();
            int branchId = domainPicker.getTargetBranchId();

            // Usable kinds are taken as they are. Any kind that is not usable, LATEST or
            // LATEST_PUBLISHED is rejected in the final branch.
            if (VersionPickerKindUtil.RELEASE_CONFIG_USABLE_TYPES.contains(domainPickerKind)) {
                continue; // no further action needed.

            } else if (VersionPickerKind.LATEST == domainPickerKind) {
                XmVersionPickerPO lpubPicker = versionConfigApi.getVersionPicker(sessionId,
                        branchId, VersionPickerKind.LATEST_PUBLISHED);
                checkForUnpublishedChanges(monitor, domainPickerId, lpubPicker, domainElements);
                // all fine, stay silent and proceed.

                // next step: replace the Latest-Picker by the latest published picker
                releasePickerTable.put(domainId, lpubPicker);

            } else if (VersionPickerKind.LATEST_PUBLISHED == domainPickerKind) {
                // The picker is exactly what we use for the created release config, and
                // we are good so far.

            } else {
                // The picker is of the wrong type.
                // -> error
                String emsg = String.format(E_INV_BL_TYPE, domainPicker.getPickerKind().getName());
                throw new OperationNotPossibleException(RejectedOperation.CREATE, processedObjectName,
                        emsg);
            }
        }
    }

    private void createBaselines(long releaseConfigId) {
        ReleaseBaselineManager blMgr = new ReleaseBaselineManager(sessionId, modelApi,
                versionConfigApi);

        for (Map.Entry<Long, List<Long>> domain : releaseElements.entrySet()) {
            Long domainId = domain.getKey();
            List<Long> domainElements = domain.getValue();

            // Relies on checkBaselines having put an entry for every domain in releaseElements.
            // Without it domainPicker is null here.
            XmVersionPickerPO domainPicker = releasePickerTable.get(domainId);
            long domainPickerId = domainPicker.getId();
            VersionPickerKind domainPickerKind = domainPicker.getPickerKind();
            int branchId = domainPicker.getTargetBranchId();

            // Usable pickers get a config line that points at them directly. Every other picker,
            // including a latest-published picker that replaced a latest one, gets its own release
            // baseline.
            if (VersionPickerKindUtil.RELEASE_CONFIG_USABLE_TYPES.contains(domainPickerKind)) {
                // Usable pickers are referenced directly by the config line.
                XmVersionConfigLinePO configLine = createPOForConfigline(releaseConfigId,
                        domainPickerId, false);
                // Exactly one config line is created per domain, whether it points at the picker
                // or at a new baseline.
                versionConfigApi.createConfigLines(sessionId, Collections.singletonList(configLine));
                continue;
            }
            // Otherwise a release baseline is created from the picker.

            XmVersionPickerPO releaseBaseline = blMgr.create(domainId, branchId, processedObjectName);

            // Commit the new picker (+ element), as it needs an ID for the next step
            versionConfigApi.saveVersionControlObjects(sessionId, new Object[] {
                    releaseBaseline.getElement(), releaseBaseline });

            // Sets all element versions contained in the release, of course restricted to the
            // elements in current release interest.
            versionConfigApi.copyPickedElementVersions(sessionId, domainPickerId,
                    releaseBaseline.getId(), domainElements);

            XmVersionConfigLinePO configLine = createPOForConfigline(releaseConfigId,
                    releaseBaseline.getId(), false);
            versionConfigApi.createConfigLines(sessionId, Collections.singletonList(configLine));
        }
    }

    /**
     * Compares the element versions picked by the latest picker with those of the latest published
     * picker. Fails if elements in use were never published, and asks the user whether to continue
     * if the published versions are not up to date.
     * <p>
     * @param monitor a progress monitor asking the user whether to continue if the check for unpublished
     *        changes fails
     * @param latestPickerId Picker with the newest model elements' versions we have at the moment.
     * @param lpubPicker the latest published picker to compare with
     * @param domainElements all element IDs the currently edited ReleaseConfiguration is interested
     *        in and so they may affect its consistency or validity.
     */
    private void checkForUnpublishedChanges(IJobProgressMonitor monitor, Long latestPickerId,
            XmVersionPickerPO lpubPicker, List<Long> domainElements) {

        // If any is not the latest version, we have to consider the differences.
        PickedElementComparison compResult = versionConfigApi.comparePickedElementVersions(sessionId,
                latestPickerId, lpubPicker.getId(), domainElements);
        // When all picked versions match, the check passes silently.
        if (!compResult.allElementVersionsMatch()) {

            // Elements which were never published are not allowed.
            Collection<Long> neverPublishedElementIds = compResult.elementsInFirstPickerOnly();
            if (!neverPublishedElementIds.isEmpty()) {
                Map<Long, IElement> neverPublishedElements = modelApi
                        .getElementsById(neverPublishedElementIds);
                String elementNames = MCUtil.limitedNamesOf(neverPublishedElements.values(), 10);
                String emsg = String.format(E_NEVER_PUBLISHED_ELEMENTS, elementNames);
                throw new OperationNotPossibleException(RejectedOperation.CREATE, processedObjectName,
                        emsg);
            }

            // Published versions are outdated: ask, if we want to save anyway.
            IElement dom = modelApi.getElementById(latestPickerId);
            monitor.askUser(EnquiryIds.LATEST_PUBLISHED_NOT_UP_TO_DATE, dom.getName());

        }
    }

    private Set<Long> releaseElementIds() {
        int elemCount = 0;
        for (List<Long> domainElemIds : releaseElements.values()) {
            elemCount += domainElemIds.size();
        }

        // Sized by the total count of all lists. The set merges the per-domain lists into one
        // collection of IDs.
        HashSet<Long> result = new HashSet<>(elemCount);
        for (List<Long> domainElemIds : releaseElements.values()) {
            result.addAll(domainElemIds);
        }
        return result;
    }

    /**
     * Checks and throws a server exception if not all Domains and Branches associated with the
     * pickers in the given config exist.
     * <p>
     * @param releaseConfigPO the config to be checked
     * @throws OperationNotPossibleException if there are <code>Domain -&gt; Branch</code> couples
     *         associated by the pickers in <code>releaseConfig</code>, which do not exist in the db.
     * @return A set with the effective pickers of the given releaseconfig
     */
    private Set<XmVersionPickerPO> checkAllDomainsAndBranchedExist(XmVersionConfigPO releaseConfigPO) {

        Set<XmVersionPickerPO> pickerPOs = versionConfigApi.getEffectiveVersionPickersForConfig(
                sessionId, IdUtilPO.asPO(releaseConfigPO));

        // Next step: Get the List of all associated Domain+Branch-IDs
        // and compare them with the ones actually existing by running queries
        // on the db.

        Collection<Long> domainIds = new ArrayList<>();
        XmVersionPickerPO unversionedPicker = null;

        // Non-versioned pickers belong to no domain. They are kept out of the domain check and out
        // of the returned set.
        for (XmVersionPickerPO pickerPO : pickerPOs) {
            if (!VersionPickerKind.NON_VERSIONED.equals(pickerPO.getPickerKind())) {
                domainIds.add(pickerPO.getDomainId());
            } else {
                unversionedPicker = pickerPO;
            }
        }

        // Remove the unversioned picker if required.
        if (unversionedPicker != null) {
            pickerPOs.remove(unversionedPicker);
        }

        Map<Long, List<Integer>> domainBranchIds = versionConfigApi.getDomainBranchIds(sessionId,
                domainIds);

        Collection<Long> missingDomainIds = new ArrayList<>();
        // A set, so a branch shared by several pickers is reported only once. Domain IDs are
        // collected in a list and may repeat.
        Collection<Integer> missingBranchIds = new HashSet<>();

        for (XmVersionPickerPO pickerPO : pickerPOs) {

            @Nullable
            List<Integer> branchIds = domainBranchIds.get(pickerPO.getDomainId());

            // A domain without a branch list was not found. Its picker's branch is then not
            // checked at all.
            if (branchIds == null) {
                // Domain was not found
                missingDomainIds.add(pickerPO.getDomainId());
            } else {
                // Domain was found => Check if the associated branch also exists ...
                Integer pickerBranchId = IdUtilBranch.asPO(pickerPO.getTargetBranchId());
                if (!branchIds.contains(pickerBranchId)) {
                    missingBranchIds.add(pickerBranchId);
                }
            }
        }

        // Missing domains are reported in preference to missing branches. Only one of the two
        // messages is ever thrown.
        if (!missingDomainIds.isEmpty()) {
            throw new OperationNotPossibleException(
                    RejectedOperation.CONVERT,
                    new FullNameStringFetcher(releaseConfigPO.getName()),
                    "The ModelDomain with the following IDs don't exist or have been deleted: "
                            + missingDomainIds.toString());

        } else if (!missingBranchIds.isEmpty()) {
            throw new OperationNotPossibleException(RejectedOperation.CONVERT,
                    new FullNameStringFetcher(releaseConfigPO.getName()), "The Branches"
                            + " with the following IDs don't exist or have been deleted: "
                            + missingBranchIds.toString());
        }

        // return the (non-unversioned) pickers
        return pickerPOs;
    }

    @SuppressWarnings("unchecked")
    @Override
    public VCReleaseConfigDetailPropertiesTO loadDetailPropertiesTO(String configXmlId) {
        Long configId = IdUtil.asPO(configXmlId);

        // The release configuration is made current before the test suite is resolved through the
        // model API.
        CallerContextExtended.setCurrentModelConfigurationByID(configId, versionConfigApi, modelApi);

        XmVersionConfigPO configPO = versionConfigApi.getVersionConfig(sessionId, configId);
        boolean currentUserIsAdmin = MCUtil.isVisibleConfig(configId, true, versionConfigApi);
        VersionConfigUtil.EncodingInfo encoding = VersionConfigUtil.getEffectiveDefaultEncoding(versionConfigApi,
                IdUtil.asPO(configXmlId));

        VCReleaseConfigDetailPropertiesTO propsTO = VCObjectTOAssembler
                .assembleReleaseConfigDetailPropertiesTO(configPO, currentUserIsAdmin, encoding);

        VCTestSuiteTO testSuiteTO = VersionControlMeta.FACTORY.createVCTestSuiteTO();
        propsTO.setTestSuite(testSuiteTO);

        ElementTOAssembler assembler = new ElementTOAssembler(sessionId, new HoldModelAPI(modelApi));
        BasicTOTemplate testSuiteTOTemplate = new BasicTOTemplate(sessionId, modelApi);
        testSuiteTOTemplate.init(IdUtil.asXML(configPO.getTestSuiteId()));
        assembler.fillElementTO(testSuiteTO, testSuiteTOTemplate);
        testSuiteTO.setFullname(assembler.getFullNameTO(testSuiteTO.getId()));

        return propsTO;
    }

    @Override
    public MCVersionConfigurationCTO load(Long configId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.LOAD_RELEASE_CONFIGURATION);
        VersionConfigData configData;

        try {
            configData = versionConfigApi.loadFullVersionConfiguration(sessionId, configId);
        } catch (ModelConfigNotCreatedException e) {
            throw new OperationNotPossibleException(RejectedOperation.LOAD,
                    new FullNameModelAPIFetcher(modelApi, configId),
                    "Cannot load ReleaseConfiguration with ID " + configId + ".\n" + e.getMessage());
        }
        // Release configurations are always assembled read-only.
        final boolean canEdit = false;
        MCObjectTOAssembler mcObjectTOAssembler = new MCObjectTOAssembler(versionConfigApi);
        MCVersionConfigurationCTO mcCTO = mcObjectTOAssembler.assembleVersionConfigCTO(configData,
                canEdit);
        return mcCTO;
    }

    /**
     * Returns a list of synchronization specific data for all test cases that are part of the
     * specified release configuration.
     * @param releaseConfigId id of an existing release configuration
     * @return A list of synchronization specific data of all test cases that are part of the
     *         specified release configuration.
     * @throws NonExistentConfigurationException if the id does not reference an existing release
     *         configuration with a test suite
     */
    public List<TestCaseSyncInfoTO> getTestCaseSyncInfoForReleaseConfig(Long releaseConfigId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.CB_SYNCHRONIZE);
        XmVersionConfigPO versionConfig = versionConfigApi.findVersionConfig(sessionId, releaseConfigId);
        // A missing configuration, a different kind and a configuration without a test suite are
        // all reported as non-existent.
        if ((versionConfig == null) || !versionConfig.getConfigKind().equals(VersionConfigKind.RELEASE_CONFIG)
                || (versionConfig.getTestSuiteId() == null)) {
            throw new NonExistentConfigurationException(releaseConfigId);
        }

        // group all calls from test suite using only test groups
        List<ElementKind> elKindTg = Arrays.asList(ElementKind.TEST_GROUP);
        List<RelationKind> relKindTgCallsTg = Arrays.asList(RelationKind.TEST_GROUP_CALLS_TEST_GROUP);
        List<RelationKind> relKindTgCallsFlow = Arrays.asList(RelationKind.TEST_GROUP_CALLS_FLOW);
        // The current model configuration is replaced by the release configuration before any
        // element lookup below.
        CallerContext.clearCurrentModelConfigurationAndPickers();
        CallerContextExtended.setCurrentModelConfigurationByID(releaseConfigId, versionConfigApi, modelApi);
        Set<Long> testGroupsProcessed = new HashSet<>();
        List<Long> testGroupsToProcess = new ArrayList<>();
        // The starting set is the test suite's direct child test groups.
        Map<Long, IElement> initialTestGroups = modelApi.findElementsByParentId(
                versionConfig.getTestSuiteId(), elKindTg, false);
        testGroupsToProcess.addAll(initialTestGroups.keySet());
        // Each round looks up the groups called by the previous round's groups. Every visited
        // group is kept for the flow lookup afterwards.
        while (!testGroupsToProcess.isEmpty()) {
            Map<Long, IElement> calledTestGroupsMap = modelApi.findElementsRelatedFrom(testGroupsToProcess,
                    relKindTgCallsTg, elKindTg, false);
            testGroupsProcessed.addAll(testGroupsToProcess);
            testGroupsToProcess = calledTestGroupsMap.values().stream().map(iElement -> iElement.getId())
                    .filter(id -> !testGroupsProcessed.contains(id)).collect(Collectors.toList());
        }

        // Test cases are collected only through flow calls from the visited test groups.
        Map<Long, IElement> calledTestCasesMap = modelApi.findElementsRelatedFrom(testGroupsProcessed,
                relKindTgCallsFlow, ElementKindUtil.TEST_CASE_KINDS, true);

        TestCaseSyncInfoTOAssembler tcsiAssembler = new TestCaseSyncInfoTOAssembler(
                CallerContext.getSessionIdWithModel(), hasModelAPI);
        return calledTestCasesMap.values().stream().map(
                iElement -> tcsiAssembler.assembleConfigurationTOFrom(iElement)).collect(Collectors.toList());
    }

    /**
     * Creates a new model configuration, which is the same as the handed release configuration.
     * @param releaseConfigId id of a release configuration.
     * @param createVCModelConfigurationTO configuration of the new model configuration.
     * @param monitor progress and user interaction monitor.
     * @return result of creating the model configuration.
     */
    public ModelConfigBrowserTO saveAsModelConfiguration(Long releaseConfigId,
            CreateVCModelConfigurationTO createVCModelConfigurationTO, IJobProgressMonitor monitor) {
        XmVersionConfigPO releaseConfigPO = versionConfigApi.getVersionConfig(sessionId, releaseConfigId);
        // Step 1: Get the list of the ModelDomainIds & BranchIds associated with the pickers in
        // the given releaseConfig and check, that a combinations in the db exist
        // this is there to make sure this isn't created without a branch or domain
        Set<XmVersionPickerPO> pickerPOs = checkAllDomainsAndBranchedExist(releaseConfigPO);
        // Step 2: persist the new ModelConfigurationPO
        // get appropriate create handler and create the model configuration
        VersionControlObjectManager createHandler = VersionControlObjectManager.handlerFor(
                createVCModelConfigurationTO, sessionId, modelApi, versionConfigApi);
        ConfigBrowserTO createdModelConfig = createHandler.create(createVCModelConfigurationTO, monitor);
        // Step 3: Create Configlines, which point to pickers used by the given releaseConfig
        List<XmVersionConfigLinePO> versionConfigLinePOs = new ArrayList<XmVersionConfigLinePO>(pickerPOs.size());
        // The local ID of the config lines is set to -1.
        short dummyLocalId = (short) -1;
        for (XmVersionPickerPO pickerPO : pickerPOs) {

            final long pickerId = pickerPO.getId();

            XmVersionConfigLinePO versionConfigLinePO = new XmVersionConfigLinePO();
            versionConfigLinePO.setId(new IdVersionConfigLine(IdUtil.asVAL(createdModelConfig.getId()),
                    dummyLocalId));
            versionConfigLinePO.setLockv((short) 0);
            versionConfigLinePO.setPickerId(pickerId);
            versionConfigLinePO.setWritable(false);
            versionConfigLinePOs.add(versionConfigLinePO);
        }
        versionConfigApi.createConfigLines(sessionId, versionConfigLinePOs);
        // The cast relies on the handler chosen for a CreateVCModelConfigurationTO returning a
        // ModelConfigBrowserTO.
        return (ModelConfigBrowserTO) createdModelConfig;
    }

    /**
     * @param configId ID of configuration
     * @param locked New value to set (<code>null</code> means unlocked)
     * @return former locked status (<code>null</code> means unlocked)
     */
    public BooleanOrNull setReleaseConfigLocked(String configId, @Nullable BooleanOrNull locked) {
        // The functional right that is checked depends on the requested state, so locking and
        // unlocking can be granted to different users.
        boolean newLocked = BooleanConverter.asBool(locked);

        if (newLocked) {
            FunctionalRightsChecker.checkRights(FunctionalRight.SET_RELEASE_CONFIGURATION_LOCKED);
        } else {
            FunctionalRightsChecker.checkRights(FunctionalRight.SET_RELEASE_CONFIGURATION_UNLOCKED);
        }

        XmVersionConfigPO versionConfigPO = versionConfigApi.getVersionConfig(sessionId,
                IdUtil.asPO(configId));

        long ksuAgeReleaseConfig = ReleaseConfigLocker.getPropertyKSUAgeReleaseConfig();

        // Only unlocking is refused for configurations older than the configured age. Locking is
        // always allowed, whatever the age. The age is compared in milliseconds against the
        // creation date.
        if (versionConfigPO.getCreationDate() < (System.currentTimeMillis() - ksuAgeReleaseConfig)
                && !newLocked) {
            // Converts the age from milliseconds to whole days, truncating. For example 7776000000
            // ms gives 90 days, and 7776000001 ms also gives 90, so the message can understate the
            // limit by up to a day.
            long days = ksuAgeReleaseConfig / 24 / 3600 / 1000;

            throw new OperationNotPossibleException(RejectedOperation.UNLOCK,
                    new FullNameStringFetcher(versionConfigPO.getName()),
                    "ReleaseConfiguration must not be unlocked due to KSU restrictions (older than "
                            + days + " days).");
        }

        // Locked is stored as "not deletable", so the old state has to be read before setDeletable
        // overwrites it. deleteTypeSpecific relies on the same flag.
        boolean oldLocked = !versionConfigPO.isDeletable();
        versionConfigPO.setDeletable(!newLocked);

        IExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(sessionId);
        long time = provider.getCurrentEntityManagerCreationTime();
        // A creation time of 0 means no time is available, so the current wall-clock time is used
        // for the lock date instead.
        if (time == 0L) {
            time = System.currentTimeMillis();
        }

        versionConfigPO.setLockedDate(time);
        versionConfigPO.setLockedBy(AuthModelHolder.getAuthAccess().getCurrentUserFullName());
        // An explicit save is issued only when the lock state actually changes. The lock date and
        // user above are set on the PO in every case.
        if (oldLocked != newLocked) {
            versionConfigApi.saveVersionControlObjects(sessionId, new Object[] { versionConfigPO });
        }

        return BooleanConverter.convert(oldLocked);
    }
}
