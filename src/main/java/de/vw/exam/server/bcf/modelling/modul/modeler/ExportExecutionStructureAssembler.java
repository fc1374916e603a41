/*
 * Builds an execution-file export for a test suite or test campaign element and returns it as a
 * named XML file. assemble loads the element, getDataType fills the shared ExamExchangeDataType
 * held in the data field, ExecutionFileConverter turns it into XML, and the UTF-8 bytes are
 * wrapped in a DataHandler. For a suite, classification dimensions and values are added first so
 * that test cases can later look them up by XML id. Each suite's initialization, execute,
 * deInitialization and exception groups are then walked recursively into nested group and
 * test-case objects. The fields hold per-configuration accessors, a call stack for cycle
 * detection, preloaded elements and ids queued for authorization checks, and they change during an
 * export, so calls must start from assemble.
 */
package de.vw.exam.server.bcf.modelling.modul.modeler;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bcf.modelling.util.TestCaseAttributeUtil;
import de.vw.exam.server.bo.authorization.impl.AuthVersionConfig;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.fullname.FullNameParentHierarchyFetcher;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.server.data.design.po.testdesign.XmAdminCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmTestCasePO;
import de.vw.exam.server.data.design.po.testexecution.XmTestCampaignPO;
import de.vw.exam.server.data.design.po.testexecution.XmTestGroupPO;
import de.vw.exam.server.data.design.po.testexecution.XmTestSuitePO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.pt.PTParameterTableSO;
import de.vw.exam.server.data.design.so.pt.PTVariantSO;
import de.vw.exam.server.data.design.so.pt.impl.PtFactoryImpl;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tg.TGCalledSO;
import de.vw.exam.server.data.design.so.tg.TGGroupSO;
import de.vw.exam.server.data.design.so.tp.TPSysConfigSO;
import de.vw.exam.server.data.design.so.tp.TPTestCampaignSO;
import de.vw.exam.server.data.design.so.tp.TPTestSuiteSO;
import de.vw.exam.server.data.design.so.tp.TpMeta;
import de.vw.exam.server.data.design.so.tu.TUMetaDataEntrySO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataSO;
import de.vw.exam.server.data.design.testcase.ITestCaseAttributeAccessor;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.NonExistentConfigurationException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.common.executionfile.ExecutionFileConverter;
import de.vw.exam.shared.common.executionfile.model.ChapterType;
import de.vw.exam.shared.common.executionfile.model.ChaptersType;
import de.vw.exam.shared.common.executionfile.model.ClassificationDimensionRef;
import de.vw.exam.shared.common.executionfile.model.ClassificationDimensionType;
import de.vw.exam.shared.common.executionfile.model.ClassificationValueRef;
import de.vw.exam.shared.common.executionfile.model.ClassificationValueType;
import de.vw.exam.shared.common.executionfile.model.ExamExchangeDataType;
import de.vw.exam.shared.common.executionfile.model.FileTypeType;
import de.vw.exam.shared.common.executionfile.model.IHierarchicalExecutionObject;
import de.vw.exam.shared.common.executionfile.model.MetaDataItemType;
import de.vw.exam.shared.common.executionfile.model.MetaDataType;
import de.vw.exam.shared.common.executionfile.model.TestAttributeType;
import de.vw.exam.shared.common.executionfile.model.TestCampaignType;
import de.vw.exam.shared.common.executionfile.model.TestCaseType;
import de.vw.exam.shared.common.executionfile.model.TestGroupType;
import de.vw.exam.shared.common.executionfile.model.TestSuiteType;
import de.vw.exam.shared.common.util.RichTextConverter;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.common.util.datatypes.InputStreamDataSource;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.parameter.devel.ParameterUtil;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.swing.text.BadLocationException;
import javax.xml.bind.JAXBException;

public class ExportExecutionStructureAssembler extends ElementTOAssembler {

    private static final ExamLogger LOG = ExamLogger.getLogger(ExportExecutionStructureAssembler.class);

    /**
     * Format for variant test-case names: the flow name, then the variant name, joined by an
     * underscore. For example, "Login" and "fast" give "Login_fast".
     */
    private static final String NAME_TEMPLATE = "%s_%s";

    /**
     * Serves as the start value when system configurations are joined, and as the variant name
     * that marks a test case exported without variants.
     */
    private static final String EMPTY_STRING = "";

    private final IVersionConfigAPI versionConfigAPI;

    /**
     * Used only by switchConfig to reject configuration ids that are not usable for this session.
     */
    private AuthVersionConfig authVC;

    /**
     * Id of the suite that getChildTestGroupByName skips when it follows suite inheritance. It is
     * loaded for the caller's configuration and reloaded whenever switchConfig changes the
     * configuration.
     */
    private Long basicTestSuiteId;

    /**
     * Attribute accessors for admin cases and test cases, filtered by loadAccessors. Both lists
     * are reloaded together with basicTestSuiteId on every configuration switch, and
     * addTestAttributes picks one of them per flow kind.
     */
    private List<ITestCaseAttributeAccessor> adminCaseAttrAccess;

    private List<ITestCaseAttributeAccessor> testCaseAttrAccess;

    /**
     * Root of the export. getTestCase also reads classification values from it by XML id, so
     * addClassificationData must fill it before any test case is built.
     */
    private ExamExchangeDataType data;

    //This flag is set in getDataType
    private boolean isCampaign = false;

    /**
     * UUIDs of the groups currently being expanded. add returns false when a group is already on
     * the path, which is treated as a cycle and skipped. Each expansion removes its UUID again
     * afterwards, so the same group can still appear in sibling branches.
     */
    private final Set<String> callStack = new LinkedHashSet<>();

    /**
     * Ids gathered while one suite is exported. getTestSuiteType checks the whole set in one batch
     * at its end and then clears it, so a campaign checks each suite separately.
     */
    private final Set<Long> toCheckReadability = new HashSet<>();

    /**
     * Ids gathered per suite for visibility and deletion checks: the suite itself, its system
     * configurations, called flows and their classification values. The set is cleared after the
     * batch check in getTestSuiteType.
     */
    private final Set<Long> toCheckVisibility = new HashSet<>();

    /**
     * Loads the basic suite id and both accessor lists once, for the caller's current model
     * configuration. switchConfig repeats the same loads whenever an export changes the
     * configuration.
     */
    public ExportExecutionStructureAssembler(String sessionId, HasModelAPI hasModelAPI, IVersionConfigAPI vcAPI) {
        super(sessionId, hasModelAPI);
        this.versionConfigAPI = vcAPI;
        this.authVC = new AuthVersionConfig(sessionId, this.modelAPI, vcAPI);

        // fetch once up front
        this.basicTestSuiteId = SpecialElementIdGetter.getBasicTestSuiteId(this.modelAPI);
        this.adminCaseAttrAccess = this.loadAccessors(ElementKind.LEGACY_ADMIN_CASE,
                                                      SpecialElementIdGetter.getAdminCaseStereotypeId(this.modelAPI));
        this.testCaseAttrAccess =
            this.loadAccessors(ElementKind.LEGACY_TEST_CASE, SpecialElementIdGetter.getTestCaseStereotypeId(this.modelAPI));
    }

    /**
     * Attribute names that loadAccessors drops. Descriptions are exported through getDescription
     * instead, and history is not exported.
     */
    private static final Set<String> IGNORED_NAMES =
        new HashSet<>(Arrays.asList("description", "beschreibung", "history"));

    /**
     * Cache of called groups and flows for the group tree being exported.
     * preloadReferencedElements replaces it for each execute or special group, and getCalled reads
     * from it before falling back to a query.
     */
    private Map<Long, IElement> calledElements = new HashMap<>();

    /**
     * Classification value relations of the preloaded flows, keyed by the relation's source flow
     * id. getClassificationRelations reads from this map before querying.
     */
    private Map<Long, List<XmElementRelationPO>> testFlow2ClassificationValueRef = new HashMap<>();

    // stereotype attributes are loaded once, because they are used for each TestFlow
    private List<ITestCaseAttributeAccessor> loadAccessors(ElementKind kind, Long stereotypeId) {
        // The iterator's remove drops ignored names from the returned list in place, and the
        // remaining accessors keep their order. That order later becomes the order of the test
        // attributes.
        List<ITestCaseAttributeAccessor> list =
            TestCaseAttributeUtil.getAttributeAccessors(this.sessionId, this.modelAPI, kind, stereotypeId);
        //description and beschreibung are handled separately, history is not exported
        Iterator<ITestCaseAttributeAccessor> it = list.iterator();
        while (it.hasNext()) {
            ITestCaseAttributeAccessor aa = it.next();
            if (IGNORED_NAMES.contains(aa.getName())) {
                it.remove();
            }
        }
        return list;
    }

    /**
     * Runs the export in phases (build, convert, write), reporting each phase to the monitor and
     * calling checkCancel between them. The full-name fetcher is created before the try block so
     * that the catch block can name the element when JAXB conversion fails; the JAXBException is
     * logged and rethrown as ServerInternalErrorException.
     */
    public FileTO assemble(Long element, IJobProgressMonitor monitor, Long configId) {
        monitor.beginTask("Export ExecutionData");
        final Long id = element;

        // Only a test suite or a test campaign is accepted. getDataType then branches on the kind
        // of its detail PO.
        IElement detail = this.modelAPI.getElementById(id, EnumSet.of(ElementKind.TEST_SUITE, ElementKind.TEST_CAMPAIGN), true);
        IFullNameFetcher fullName = new FullNameModelAPIFetcher(this.modelAPI, id);
        // Invoke conversion
        try {
            this.data = this.getDataType(detail, monitor, configId);
            monitor.checkCancel();

            monitor.beginTask("Converting data");

            String xml = ExecutionFileConverter.convertToXML(this.data);

            monitor.checkCancel();
            monitor.beginTask("Writing data");
            FileTO result = TypesMeta.FACTORY.createFileTO();
            // The file name is the element name plus ".xml", so a suite named "Nightly" gives
            // "Nightly.xml".
            result.setName(detail.getName() + ".xml");
            // The XML string is encoded as UTF-8 and served from memory through an
            // InputStreamDataSource.
            byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
            InputStreamDataSource dataSource = new InputStreamDataSource(new ByteArrayInputStream(bytes));
            DataHandler dh = new DataHandler(dataSource);
            result.setFileContent(dh);
            monitor.checkCancel();

            monitor.beginTask("Sending data");
            return result;
        } catch (JAXBException e) {
            String fn = fullName.fullName();

            LOG.error(LogCode.ERR_MODUL_MODELER, e, "Error exporting %s as ExamExchangeDataType to XML", fn);
            throw new ServerInternalErrorException("Exception while exporting\n" + e.getMessage(), fn, e);
        }
    }

    /**
     * Starts a new data root with file type EXAM 2.0 and sets isCampaign, which later decides
     * whether test cases get classification references. A campaign builds its own suites, each
     * under its own configuration. A suite is exported through a generated TPTestSuiteSO with runs
     * "1", not commented out, pointing at configId. If the detail is neither a campaign nor a
     * suite, only the file type is filled in.
     */
    private ExamExchangeDataType getDataType(IElement element, IJobProgressMonitor monitor, Long configId) {

        this.data = new ExamExchangeDataType();

        FileTypeType ft = new FileTypeType();
        ft.setId("EXAM");
        ft.setVersion("2.0");
        this.data.setFileType(ft);

        // check campaign or testsuite
        // TODO no instanceof!

        XmElementDetailPO detailPO = element.getDetail();

        if (detailPO instanceof XmTestCampaignPO) {
            this.isCampaign = true;
            this.data.setTestCampaign(this.getTestCampaignType(element, this.data, monitor));

        } else if (detailPO instanceof XmTestSuitePO) {
            this.isCampaign = false;
            // Classification data is added only for a suite export and before the suite is built,
            // because getTestCase resolves classification value ids through data.getValue.
            this.addClassificationData(monitor);

            // This SO stands in for a campaign entry, so getTestSuiteType can handle a single
            // suite and a campaign suite the same way. With runs "1", getRuns never falls back to
            // the execute group here.
            TPTestSuiteSO testSuiteSO = TpMeta.FACTORY.createTPTestSuiteSO();
            testSuiteSO.setRuns("1");
            testSuiteSO.setCommentedOut(false);
            testSuiteSO.setSuiteConfigId(IdUtil.asXML(configId));
            // switchConfig returns null when configId is a null id and leaves the context
            // unchanged; otherwise it returns the previous id, which the finally block restores
            // even if the export throws.
            Long currentConfigId = this.switchConfig(configId);
            try {
                this.data.setTestSuite(this.getTestSuiteType(element, this.data, testSuiteSO, monitor));
            } finally {
                if (currentConfigId != null) {
                    // reset to current config
                    CallerContextExtended.setCurrentModelConfigurationByID(currentConfigId, this.versionConfigAPI,
                                                                           this.modelAPI);
                }
            }
        }

        return this.data;
    }

    /**
     * Visibilities of all dimensions are collected in one batch before isVisible is asked for each
     * of them. Only dimensions that have a version and are visible are exported.
     */
    private void addClassificationData(IJobProgressMonitor monitor) {
        monitor.checkCancel();
        monitor.beginTask("Creating Classification information");

        List<IElement> dimensions = this.modelAPI.findElementsByKind(ElementKind.CLASSIFICATION_DIMENSION, false);
        Map<Long, IElement> loadedPoMap = IdUtilElement.asMap0(dimensions);

        AuthModelHolder.getAuthModel().collectVisibilities(loadedPoMap.keySet(), loadedPoMap);

        for (IElement dimension : dimensions) {
            if ((dimension.hasVersion()) && AuthModelHolder.getAuthModel().isVisible(IdUtilElement.asPO(dimension))) {
                this.addDimension(dimension);
            }
        }
    }

    /**
     * Handles one dimension in two passes over its values. The first pass creates every visible
     * value. The second pass links values through inheritance, and it must come second because
     * createReferences finds child values through data.getValue. A child value that belongs to a
     * dimension not yet processed is not found at that point and gets no link.
     */
    private void addDimension(IElement dimension) {

        ClassificationDimensionType cd = new ClassificationDimensionType();
        cd.setId(IdUtilElement.asXML(dimension));
        cd.setName(dimension.getName());

        // The dimension goes both into the exported list and through data.addDimension.
        this.data.getClassificationDimensions().add(cd);
        this.data.addDimension(cd);

        Map<Long, IElement> values =
            this.modelAPI.findElementsRelatedTo(IdUtilElement.asPOSet0(dimension),
                                                RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION.getSingleton(),
                                                ElementKind.CLASSIFICATION_VALUE.getSingleton(), false);

        // Visibility of the values is collected in one batch, so the isVisible calls in both loops
        // work on collected data.
        AuthModelHolder.getAuthModel().collectVisibilities(values.keySet(), values);

        for (IElement value : values.values()) {

            if (value.hasVersion() && AuthModelHolder.getAuthModel().isVisible(IdUtilElement.asPO(value))) {
                this.addValue(value, cd);
            }
        }

        for (IElement value : values.values()) {
            if (value.hasVersion() && AuthModelHolder.getAuthModel().isVisible(IdUtilElement.asPO(value))) {
                this.createReferences(value);
            }
        }
    }

    /**
     * Links a value and its dimension both ways: the value refers to its dimension, and the
     * dimension lists a reference to the value. The value is also registered in data, where
     * createReferences and getTestCase look it up by XML id.
     */
    private void addValue(IElement value, ClassificationDimensionType dimension) {

        ClassificationValueType cv = new ClassificationValueType();
        cv.setId(IdUtilElement.asXML(value));
        cv.setName(value.getName());

        ClassificationDimensionRef dref = new ClassificationDimensionRef();
        dref.setRef(dimension);
        cv.setDimension(dref);

        this.data.getClassificationValues().add(cv);
        this.data.addValue(cv);

        ClassificationValueRef vref = new ClassificationValueRef();
        vref.setRef(cv);
        dimension.getValues().add(vref);
    }

    /**
     * Links a value to the child values it passes its classification to. The parent's
     * specificValues gains the child and the child's genericValues gains the parent. This method
     * runs only for values addValue already registered, so cv is present. Children that are not
     * visible, have no version, or are not yet in data are skipped.
     */
    private void createReferences(IElement value) {

        ClassificationValueType cv = this.data.getValue(IdUtilElement.asXML(value));
        Map<Long, IElement> childValues =
            this.modelAPI.findElementsRelatedTo(IdUtilElement.asPOSet0(value),
                                                RelationKind.CLASSIFICATION_VALUE_INHERITANCE.getSingleton(),
                                                ElementKind.CLASSIFICATION_VALUE.getSingleton(), false);

        AuthModelHolder.getAuthModel().collectVisibilities(childValues.keySet(), childValues);

        for (IElement childValue : childValues.values()) {
            if (childValue.hasVersion() && AuthModelHolder.getAuthModel().isVisible(IdUtilElement.asPO(childValue))) {
                ClassificationValueType specificType = this.data.getValue(IdUtilElement.asXML(childValue));
                if (specificType != null) {
                    ClassificationValueRef vref = new ClassificationValueRef();
                    vref.setRef(cv);

                    ClassificationValueRef sref = new ClassificationValueRef();
                    sref.setRef(specificType);

                    cv.getSpecificValues().add(sref);
                    specificType.getGenericValues().add(vref);
                }
            }
        }
    }

    /**
     * Builds the campaign, then one suite per suite entry of the campaign SO, in the SO's order.
     * Each entry is exported under its own configuration: switchConfig sets it and reloads the
     * per-configuration fields, and the finally block restores the previous context even when
     * building the suite fails.
     */
    private TestCampaignType getTestCampaignType(IElement campaignPO, IHierarchicalExecutionObject parent,
                                                 IJobProgressMonitor monitor) {

        String fullName = getFullNameTO(campaignPO).getDisplayText();
        IFullNameFetcher fullNameFetcher = new FullNameStringFetcher(fullName);

        monitor.beginTask("Export TestCampaign " + fullName);

        TestCampaignType campaign = new TestCampaignType();
        campaign.setDescription(this.getDescription(fullNameFetcher, campaignPO));
        campaign.setFullScopedName(fullName);
        campaign.setName(campaignPO.getName());
        campaign.setParent(parent);

        XmElementDetailPO tcDetail = campaignPO.getDetail();
        TPTestCampaignSO testCampaignSO = SOGetterSetter.getTestCampaignSO(fullNameFetcher, tcDetail);
        for (TPTestSuiteSO testSuiteSO : testCampaignSO.getSuites()) {
            Long configId = IdUtil.asPO(testSuiteSO.getSuiteConfigId());
            Long currentConfigId = this.switchConfig(configId);
            try {
                Long testSuiteId = IdUtil.asPO(testSuiteSO.getSuiteId());
                IElement testSuitePO = this.modelAPI.getElementById(testSuiteId, ElementKind.TEST_SUITE, true);
                TestSuiteType t = this.getTestSuiteType(testSuitePO, campaign, testSuiteSO, monitor);
                List<TPSysConfigSO> sysConfigs = testSuiteSO.getSysConfigs();
                // When the campaign entry lists system configurations, setSystemConfigs replaces
                // the default configurations that getTestSuiteType already set on the suite. An
                // empty list keeps the suite's defaults.
                if (!sysConfigs.isEmpty()) {
                    Set<Long> sysConfigIds = new HashSet<>(sysConfigs.size());
                    for (TPSysConfigSO sysConfig : sysConfigs) {
                        sysConfigIds.add(IdUtil.asPO(sysConfig.getId()));
                    }
                    Map<Long, IElement> sysConfigElements =
                        this.modelAPI.findElementsById(sysConfigIds, ElementKind.SYSTEM_CONFIGURATION.getSingleton(), false);
                    this.setSystemConfigs(t, sysConfigElements);
                }
                campaign.getTestSuite().add(t);
            } finally {
                if (currentConfigId != null) {
                    // reset to current config
                    CallerContextExtended.setCurrentModelConfigurationByID(currentConfigId, this.versionConfigAPI,
                                                                           this.modelAPI);
                }
            }
        }

        return campaign;
    }

    /**
     * Falls back in order: the SO's runs, then the default runs of the suite's execute group
     * (searched along suite inheritance), then "1". For example, blank runs with an execute group
     * default of 3 give "3". Blank with no versioned execute group gives "1".
     */
    private String getRuns(TPTestSuiteSO calledSuiteSO) {
        String runs = calledSuiteSO.getRuns();
        if (runs.trim().isEmpty()) {
            IElement executeGroup = this.getChildTestGroupByName(IdUtil.asPO(calledSuiteSO.getSuiteId()), "execute",
                                                                 true);
            if (executeGroup != null && executeGroup.hasVersion()) {
                XmTestGroupPO tgDetail = (XmTestGroupPO) executeGroup.getDetail();
                runs = String.valueOf(tgDetail.getDefaultRuns());
            }
        }
        if (runs.trim().isEmpty()) {
            runs = "1";
        }

        return runs;
    }

    /**
     * Fills the suite header, the configuration name and UUID of the current caller context, the
     * default system configurations, the chapters and the inherited metadata. It then appends
     * groups in a fixed order: initialization, the groups called by execute, then deInitialization
     * and exception. Groups are looked up along suite inheritance. A commented-out suite entry
     * makes the suite and everything below it inactive.
     */
    private TestSuiteType getTestSuiteType(
        IElement suitePO,
        IHierarchicalExecutionObject parent,
        TPTestSuiteSO testSuiteSO,
        IJobProgressMonitor monitor) {

        String runs = this.getRuns(testSuiteSO);

        boolean isCommentedOut = testSuiteSO.isCommentedOut();

        String fullNameSuite = getFullNameTO(suitePO).getDisplayText();
        IFullNameFetcher fullNameFetcher = new FullNameStringFetcher(fullNameSuite);

        monitor.checkCancel();
        monitor.beginTask("Export TestSuite " + fullNameSuite);

        TestSuiteType suite = new TestSuiteType();
        suite.setDescription(this.getDescription(fullNameFetcher, suitePO));
        suite.setFullScopedName(fullNameSuite);
        suite.setId(suitePO.getUuid());
        suite.setName(suitePO.getName());
        suite.setRuns(runs);
        suite.setParent(parent);

        if (isCommentedOut) {
            suite.setState("inactive");

        } else {
            suite.setState("active");
        }

        //set current model config
        suite.setConfigName(CallerContext.getCurrentModelConfigurationName());
        suite.setConfigUUID(CallerContext.getCurrentModelConfigurationUUID());

        Map<Long, IElement> sysConfigs = this.modelAPI.findElementsRelatedFrom(IdUtilElement.asPOSet0(suitePO),
                                                                               RelationKind.TEST_SUITE_DEFAULT_SYSTEM_CONFIG.getSingleton(),
                                                                               ElementKind.SYSTEM_CONFIGURATION.getSingleton(),
                                                                               false);
        this.setSystemConfigs(suite, sysConfigs);

        ChaptersType chapters = new ChaptersType();
        chapters.setChapter(this.getChapter(suitePO));
        suite.setChapters(chapters);

        MetaDataType metaDataType = new MetaDataType();
        // Metadata includes values inherited from parent suites; see getMetaDatas.
        Map<String, String> metaDatas = this.getMetaDatas(fullNameFetcher, suitePO);
        for (Map.Entry<String, String> metaDataEntry : metaDatas.entrySet()) {
            MetaDataItemType item = new MetaDataItemType();
            item.setLabel(metaDataEntry.getKey());
            item.setValue(metaDataEntry.getValue());
            metaDataType.getMetaDataItem().add(item);
        }
        suite.setMetaData(metaDataType);

        Long testSuiteId = IdUtilElement.asPO(suitePO);

        // INITIALIZATION
        IElement specialGroup = this.getChildTestGroupByName(testSuiteId, "initialization", true);
        if (specialGroup != null && specialGroup.hasVersion()) {
            this.getSpecialGroup(specialGroup, suite, isCommentedOut, monitor, "initialization");
        }

        // EXECUTE
        String executeType = "execute";
        IElement executeGroup = this.getChildTestGroupByName(testSuiteId, executeType, true);
        if (executeGroup != null && executeGroup.hasVersion()) {
            // The execute group itself is not exported. Only the test groups it calls become
            // top-level groups of the suite.
            this.getExecuteGroup(executeGroup, suite, isCommentedOut, monitor);
        }

        // DEINITIALIZATION and/or EXCEPTION
        List<String> specialTypes = Arrays.asList("deInitialization", "exception");
        for (String type : specialTypes) {
            specialGroup = this.getChildTestGroupByName(testSuiteId, type, true);
            if (specialGroup != null) {
                this.getSpecialGroup(specialGroup, suite, isCommentedOut, monitor, type);
            }
        }

        this.toCheckVisibility.add(testSuiteId);
        // Campaign exports clear the auth model caches before each suite's batch check; suite
        // exports keep them.
        if (this.isCampaign) {
            AuthModelHolder.getAuthModel().clearCaches();
        }

        // Visibilities of all queued ids are collected in one call, then the readable, visible and
        // deleted checks run over the queued sets. Clearing the sets afterwards keeps the ids of
        // one suite out of the next suite's check.
        Set<Long> allIds = new HashSet<>();
        allIds.addAll(this.toCheckReadability);
        allIds.addAll(this.toCheckVisibility);
        AuthModelHolder.getAuthModel().collectVisibilities(allIds, null);
        AuthModelHolder.getAuthModel().checkReadable(this.toCheckReadability);
        AuthModelHolder.getAuthModel().checkVisible(this.toCheckVisibility);
        AuthModelHolder.getAuthModel().checkDeleted(this.toCheckVisibility);
        this.toCheckReadability.clear();
        this.toCheckVisibility.clear();

        return suite;
    }

    /**
     * Joins the configurations as "uuid name" pairs separated by ';'. Each pair is prefixed with
     * ';' and the first character is then cut. For example, A(u1) and B(u2) give ";u1 A;u2 B" and
     * then "u1 A;u2 B". An empty map gives "". The order follows the map's iteration. All ids are
     * also queued for the visibility check.
     */
    private void setSystemConfigs(TestSuiteType suite, Map<Long, IElement> sysConfigs) {
        this.toCheckVisibility.addAll(sysConfigs.keySet());
        String systemConfiguration = EMPTY_STRING;
        for (IElement sysConfig : sysConfigs.values()) {
            systemConfiguration = systemConfiguration + ";" + sysConfig.getUuid() + " " + sysConfig.getName();
        }
        if (!systemConfiguration.isEmpty()) {
            systemConfiguration = systemConfiguration.substring(1);
        }

        suite.setSystemConfiguration(systemConfiguration);
    }

    /**
     * Returns null and changes nothing for a null id. An id that the auth check rejects raises
     * NonExistentConfigurationException. Otherwise the method remembers the current configuration,
     * switches the caller context and reloads the basic suite id and both accessor lists for the
     * new configuration. It returns the old id so that the caller can restore the context in a
     * finally block.
     */
    private Long switchConfig(Long configId) {
        if (!IdUtil.isNull(configId)) {
            boolean usable = this.authVC.isUsable(configId);
            if (!usable) {
                throw new NonExistentConfigurationException(Collections.singleton(configId));
            }
            Long currentConfigId = CallerContext.getCurrentModelConfigurationId();
            //set relevant ModelConfig context for testsuitetype
            CallerContextExtended.setCurrentModelConfigurationByID(configId, this.versionConfigAPI, this.modelAPI);
            // reload for the switched config
            this.basicTestSuiteId = SpecialElementIdGetter.getBasicTestSuiteId(this.modelAPI);
            this.adminCaseAttrAccess = this.loadAccessors(ElementKind.LEGACY_ADMIN_CASE,
                                                          SpecialElementIdGetter.getAdminCaseStereotypeId(this.modelAPI));
            this.testCaseAttrAccess =
                this.loadAccessors(ElementKind.LEGACY_TEST_CASE, SpecialElementIdGetter.getTestCaseStereotypeId(this.modelAPI));
            return currentConfigId;
        }
        return null;
    }

    /**
     * Expands the execute group behind a cycle guard. Its reachable tree is preloaded, and the
     * called elements are fetched in one batch. Only entries of kind TEST_GROUP are exported, each
     * as a top-level group of type "execute". A group is inactive if the suite is commented out or
     * its call entry is.
     */
    private void getExecuteGroup(IElement executeGroup, TestSuiteType suite, boolean isCommentedOut,
                                 IJobProgressMonitor monitor) {
        if (this.callStack.add(executeGroup.getUuid())) {
            this.toCheckReadability.add(IdUtilElement.asPO(executeGroup));
            // Preloading replaces calledElements, so the getCalled lookups below and in
            // getTestGroup are mostly served from memory.
            this.preloadReferencedElements(executeGroup);

            IFullNameFetcher fullNameGroup = new FullNameModelAPIFetcher(this.modelAPI, executeGroup);
            TGGroupSO groupSO = SOGetterSetter.getGroupSO(fullNameGroup, executeGroup.getDetail());

            Set<Long> calledIds = new HashSet<>();
            for (TGCalledSO calledSO : groupSO.getCalled()) {
                calledIds.add(IdUtil.asPO(calledSO.getCalledElementId()));
            }
            Map<Long, IElement> map = this.getCalled(calledIds);
            for (TGCalledSO calledSO : groupSO.getCalled()) {
                Long id = IdUtil.asPO(calledSO.getCalledElementId());
                IElement calledElement = map.get(id);
                // Flows called directly by the execute group are skipped here; only groups get
                // exported at this level.
                if (calledElement.getElementKind() != ElementKind.TEST_GROUP) {
                    //not a testgroup
                    continue;
                }
                String calledElemRuns = getRuns(calledSO, calledElement);
                boolean commentedOut = isCommentedOut || calledSO.isCommentedOut();
                TestGroupType calledGroup =
                    this.getTestGroup(calledElement, suite, calledElemRuns, commentedOut, monitor);
                calledGroup.setType("execute");
                suite.getTestGroup().add(calledGroup);
            }
        } else {
            LOG.warn(LogCode.WARN_MODUL_MODELER, "Cycle detected in TestGroup with UUID %s. Skipping",
                     executeGroup.getUuid());
        }
        // Pops this group from the path so that a later sibling may expand it again.
        this.callStack.remove(executeGroup.getUuid());
    }

    /**
     * Exports one of the special groups (initialization, deInitialization, exception) as a whole
     * group with runs "1". The type is set after getTestGroup, which always sets "execute" first.
     */
    private void getSpecialGroup(IElement specialGroup, TestSuiteType suite, boolean isCommentedOut,
                                 IJobProgressMonitor monitor, String type) {
        if (this.callStack.add(specialGroup.getUuid())) {
            this.preloadReferencedElements(specialGroup);
            TestGroupType testGroup = this.getTestGroup(specialGroup, suite, "1", isCommentedOut, monitor);
            testGroup.setType(type);
            suite.getTestGroup().add(testGroup);
        } else {
            LOG.warn(LogCode.WARN_MODUL_MODELER, "Cycle detected in TestGroup with UUID %s. Skipping",
                     specialGroup.getUuid());
        }
        this.callStack.remove(specialGroup.getUuid());
    }

    // for testsuite, on basis of calledSO
    private static String getRuns(TGCalledSO calledSO, IElement element) {
        String runs = calledSO.getRuns();
        if (runs.trim().isEmpty() && element.hasVersion()) {
            XmElementDetailPO calledDetail = element.getDetail();
            if (calledDetail instanceof XmAbstractFlowPO) {
                //nothing
            } else if (calledDetail instanceof XmTestGroupPO) {
                runs = String.valueOf(((XmTestGroupPO) calledDetail).getDefaultRuns());
            }
        }
        if (runs.trim().isEmpty()) {
            runs = "1";
        }

        return runs;
    }

    /**
     * A blank retry value becomes "0"; otherwise the call entry's value is kept as written.
     */
    private static String getRetry(TGCalledSO calledSO) {
        String retry = calledSO.getRetry();
        if (retry.trim().isEmpty()) {
            retry = "0";
        }

        return retry;
    }

    /**
     * Builds a group and, in the group SO's call order, one child per call entry. A test-group
     * detail recurses behind the callStack cycle guard. Admin and test cases become a variants
     * group or, when they have no variants, a single test case. Any other flow becomes one plain
     * test case. A child is inactive if this group or its call entry is commented out, so
     * inactivity passes down the whole subtree.
     */
    private TestGroupType getTestGroup(
        IElement groupPO,
        IHierarchicalExecutionObject parent,
        String runs,
        boolean isCommentedOut,
        IJobProgressMonitor monitor) {

        final IFullNameFetcher fullName = new FullNameModelAPIFetcher(this.modelAPI, groupPO);
        this.toCheckReadability.add(IdUtilElement.asPO(groupPO));

        monitor.checkCancel();
        monitor.beginTask("Export TestGroup " + groupPO.getName());

        TestGroupType group = new TestGroupType();
        group.setDescription(this.getDescription(fullName, groupPO));
        // This is the default type; getExecuteGroup and getSpecialGroup overwrite it afterwards.
        group.setType("execute");
        group.setId(groupPO.getUuid());
        group.setName(groupPO.getName());
        group.setParent(parent);
        group.setRuns(runs);

        if (isCommentedOut) {
            group.setState("inactive");
        } else {
            group.setState("active");
        }

        final TGGroupSO groupSO = SOGetterSetter.getGroupSO(fullName, groupPO.getDetail());

        List<Long> calledIds = new ArrayList<>();
        for (TGCalledSO calledSO : groupSO.getCalled()) {
            Long id = IdUtil.asPO(calledSO.getCalledElementId());
            calledIds.add(id);
        }
        // Called elements are fetched in one batch, from the preloaded cache where possible.
        Map<Long, IElement> pos = this.getCalled(calledIds);
        for (TGCalledSO calledSO : groupSO.getCalled()) {
            IElement calledElement = pos.get(IdUtil.asPO(calledSO.getCalledElementId()));

            if (calledElement.getDetail() instanceof XmTestGroupPO) {
                if (this.callStack.add(calledElement.getUuid())) {
                    TestGroupType calledGroup = this.getTestGroup(calledElement, group, getRuns(calledSO, calledElement),
                                                                  isCommentedOut || calledSO.isCommentedOut(),
                                                                  monitor);
                    group.getTestGroupOrTestCase().add(calledGroup);
                } else {
                    LOG.warn(LogCode.WARN_MODUL_MODELER, "Cycle detected in TestGroup with UUID %s. Skipping",
                             calledElement.getUuid());
                }
                this.callStack.remove(calledElement.getUuid());

            } else if (calledElement.getDetail() instanceof XmAdminCasePO
                || calledElement.getDetail() instanceof XmTestCasePO) {
                // admin and test cases are exported as a group of their variants
                group.getTestGroupOrTestCase()
                    .add(this.getTestVariantsGroup(calledElement, group, calledSO,
                                                   isCommentedOut || calledSO.isCommentedOut(), monitor));

            } else {
                // The state is set after getTestCase, because getTestCase does not set one.
                TestCaseType calledTestCase = this.getTestCase(calledElement, group, calledSO, monitor);
                group.getTestGroupOrTestCase().add(calledTestCase);
                if (isCommentedOut || calledSO.isCommentedOut()) {
                    calledTestCase.setState("inactive");
                } else {
                    calledTestCase.setState("active");
                }
            }
        }
        return group;
    }

    /**
     * Builds one test case from a flow. The full name comes from the auth model's parent
     * hierarchy. The expected time starts as "--:--:--:--" and is replaced by the value of a
     * "duration" attribute if there is one. Runs and retry come from the call entry with their
     * fallbacks. The flow is queued for the visibility check.
     */
    private TestCaseType getTestCase(IElement testFlowPO, IHierarchicalExecutionObject parent, TGCalledSO calledSO,
                                     IJobProgressMonitor monitor) {
        final IFullNameFetcher fullNameFetcher = new FullNameParentHierarchyFetcher(
            AuthModelHolder.getAuthModel().getAuthAccess().getParentHierarchy(), testFlowPO.getVersion());
        String fullName = fullNameFetcher.fullName();
        this.toCheckVisibility.add(IdUtilElement.asPO(testFlowPO));
        monitor.checkCancel();
        monitor.beginTask("Export TestCase " + fullName);

        TestCaseType tc = new TestCaseType();
        tc.setId(testFlowPO.getUuid());
        tc.setName(testFlowPO.getName());
        tc.setDescription(this.getDescription(fullNameFetcher, testFlowPO));
        tc.setParent(parent);
        tc.setFullScopedName(fullName);
        tc.setExpectedTime("--:--:--:--");
        tc.setRuns(getRuns(calledSO, testFlowPO));
        tc.setRetry(getRetry(calledSO));
        tc.setType(convertMainFlowType(testFlowPO.getElementKind()));

        this.addTestAttributes(fullNameFetcher, testFlowPO, tc);

        // Classification references are added only for suite exports, because only then does data
        // hold classification values. Each relation target id is turned into an XML id and looked
        // up in data.
        if (!this.isCampaign) {
            List<XmElementRelationPO> relations = this.getClassificationRelations(IdUtilElement.asPO(testFlowPO));
            Set<Long> classificationIds = IdUtilPO.toAsPOSet1(relations);
            this.toCheckVisibility.addAll(classificationIds);

            for (Long classificationId : classificationIds) {
                ClassificationValueType value = this.data.getValue(IdUtil.asXML(classificationId));

                ClassificationValueRef vref = new ClassificationValueRef();
                vref.setRef(value);
                tc.getClassificationValues().add(vref);
            }
        }
        return tc;
    }

    /**
     * Merges variant definitions from a parameter table and, depth-first, from the tables it
     * inherits from. Parents are handled first, sorted by id so the result does not change between
     * runs, and the element's own variants are merged last. A variant name not seen yet is added.
     * A known name has its order, description and tcId overwritten only by non-empty values. For
     * example, parent "fast"(order 2, "p") with child "fast"(order null, "c") gives order 2 and
     * description "c".
     */
    private void collectVariants(Set<Long> cycleDetection, Set<Long> alreadyProcessed,
                                 Map<String, PTVariantSO> variantsMap, IElement element) {
        if (!element.hasVersion()) {
            throw new ServerInternalErrorException("Element has no version", element.getName(), null);
        }
        Long elementId = element.getId();

        // we want to process an element only once
        if (!alreadyProcessed.add(elementId)) {
            return;
        }

        // initial cycle detection
        if (!cycleDetection.add(elementId)) {
            throw new ServerInternalErrorException("Cycle detected",
                                                   StringUtil.concat(cycleDetection.stream().map(e -> e.toString())
                                                                         .collect(Collectors.toList())),
                                                   null);
        }
        // The last argument of this query differs from the false used by most other relation
        // queries in this class.
        Map<Long, IElement> parentParameterTablesMap =
            this.modelAPI().findElementsRelatedFrom(Arrays.asList(elementId),
                                                    RelationKind.PARAMETER_TABLE_INHERITANCE.getSingleton(),
                                                    ElementKind.PARAMETER_TABLE.getSingleton(), true);

        // sort the parents by id for reproducible results
        // top down approach: parent variants are collected first, child entries overwrite them
        List<IElement> sortedParentParameterTables =
            parentParameterTablesMap.values().stream().sorted(Comparator.comparing(IElement::getId))
                .collect(Collectors.toList());
        for (IElement parameterTable : sortedParentParameterTables) {
            // recursion
            this.collectVariants(cycleDetection, alreadyProcessed, variantsMap, parameterTable);
        }
        IElement parameterTable = element;
        PTParameterTableSO parameterTableSO = SOGetterSetter.getParameterTableSO(null, parameterTable.getDetail());

        // Variants with a null name or the name "<default>" are left out. Collectors.toMap throws
        // IllegalStateException if one table holds two variants with the same name.
        Map<String, PTVariantSO> collect = parameterTableSO.getVariants().stream()
            .filter(pv -> pv.getName() != null && !pv.getName().equals("<default>"))
            .collect(Collectors.toMap(PTVariantSO::getName, pv -> {
                // Each variant is copied, so the merge below changes only the copies in
                // variantsMap and never the table's own SO objects.
                PTVariantSO ptVariantSO = PtFactoryImpl.eINSTANCE.createPTVariantSO();
                ptVariantSO.setName(pv.getName());
                ptVariantSO.setDescription(pv.getDescription());
                ptVariantSO.setExecutionOrder(pv.getExecutionOrder());
                ptVariantSO.setTcId(pv.getTcId());
                return ptVariantSO;
            }));

        for (Map.Entry<String, PTVariantSO> entry : collect.entrySet()) {
            PTVariantSO ptVariantSO = variantsMap.get(entry.getKey());
            if (ptVariantSO != null) {
                PTVariantSO value = entry.getValue();
                // overwrite entries with the one provided by the elements, only if they are non-empty
                if (value.getExecutionOrder() != null) {
                    ptVariantSO.setExecutionOrder(value.getExecutionOrder());
                }
                if (value.getDescription() != null && !value.getDescription().isEmpty()) {
                    ptVariantSO.setDescription(value.getDescription());
                }
                if (value.getTcId() != null && !value.getTcId().isEmpty()) {
                    ptVariantSO.setTcId(value.getTcId());
                }
            } else {
                variantsMap.put(entry.getKey(), entry.getValue());
            }
        }
        cycleDetection.remove(elementId);
    }

    /**
     * Returns either a group of type "variants" holding one test case per merged variant, or a
     * single test case when there are no variants; the return type is Object because of this.
     * Variants are sorted by execution order with nulls first, then by name. For example,
     * (null,"b"), (1,"c") and (1,"a") give b, a, c.
     */
    private Object getTestVariantsGroup(IElement calledElement, TestGroupType group, TGCalledSO calledSO,
                                        boolean isCommentedOut, IJobProgressMonitor monitor) {
        final IFullNameFetcher fullNameFetcher =
            new FullNameParentHierarchyFetcher(AuthModelHolder.getAuthModel().getAuthAccess().getParentHierarchy(),
                                               calledElement.getIElementVersionPO());

        TestGroupType variantsGroup = new TestGroupType();
        variantsGroup.setDescription(this.getDescription(fullNameFetcher, calledElement));
        variantsGroup.setType("variants");
        variantsGroup.setId(calledElement.getUuid());
        variantsGroup.setName(calledElement.getIElementVersionPO().getName());
        variantsGroup.setParent(group);
        variantsGroup.setRuns(getRuns(calledSO, calledElement));

        if (isCommentedOut) {
            variantsGroup.setState("inactive");
        } else {
            variantsGroup.setState("active");
        }

        Map<String, PTVariantSO> variantsMap = new HashMap<>();
        this.collectVariants(new HashSet<>(), new HashSet<>(), variantsMap, calledElement);
        List<PTVariantSO> variantList = variantsMap.values().stream().sorted(Comparator
                .comparing(PTVariantSO::getExecutionOrder, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing((Function<PTVariantSO, String>) PTVariantSO::getName)).collect(Collectors.toList());

        for (PTVariantSO variant : variantList) {
            // Each variant builds a full test case from the same flow, then renames it with
            // NAME_TEMPLATE and replaces its description with the variant's description.
            TestCaseType testCase = this.getTestCase(calledElement, variantsGroup, calledSO, monitor);
            testCase.setVariantName(variant.getName());
            testCase.setName(String.format(ExportExecutionStructureAssembler.NAME_TEMPLATE, testCase.getName(),
                                           variant.getName()));
            if (isCommentedOut) {
                testCase.setState("inactive");
            } else {
                testCase.setState("active");
            }
            // Only the testCaseId attribute is rewritten: ParameterUtil derives it from the flow's
            // value, the variant name and the variant's tcId.
            testCase.getTestAttribute().stream().filter(e -> e.getLabel().equals("testCaseId"))
                .collect(Collectors.toList()).forEach(a -> {
                    String effTestCaseId =
                        ParameterUtil.getEffectiveTestCaseId(a.getValue(), variant.getName(), variant.getTcId());
                    a.setValue(effTestCaseId);
                });
            testCase.setDescription(variant.getDescription()); // overwrite variant description for testcases
            variantsGroup.getTestGroupOrTestCase().add(testCase);
        }

        // in case we have no variants, we add a testcase without a variant (marked via empty string)
        if (variantList.isEmpty()) {
            TestCaseType testCase = this.getTestCase(calledElement, group, calledSO, monitor);
            testCase.setVariantName(EMPTY_STRING);
            if (isCommentedOut) {
                testCase.setState("inactive");
            } else {
                testCase.setState("active");
            }
            return testCase;
        }

        return variantsGroup;
    }

    /**
     * Both LEGACY_TEST_CASE and TEST_CASE map to "testCase". Every other kind, not only
     * LEGACY_ADMIN_CASE, maps to "administrativeCase".
     */
    private static String convertMainFlowType(ElementKind mainFlowType) {
        // TODO Move the conversion to the converter to the shared client project to get rid of magic Strings
        if (mainFlowType == ElementKind.LEGACY_TEST_CASE) {
            return "testCase";
        } else if (mainFlowType == ElementKind.TEST_CASE) {
            return "testCase";
        } else if (mainFlowType == ElementKind.LEGACY_ADMIN_CASE) {
            return "administrativeCase";
        } else {
            return "administrativeCase";
        }

    }

    /**
     * Adds one attribute per accessor of the list that matches the flow kind: test-case accessors
     * for the two test-case kinds, admin-case accessors for anything else. Rich-text values are
     * reduced to plain text. The flow's detail must be an XmAbstractMainFlowPO, because it is cast
     * for every accessor.
     */
    private void addTestAttributes(IFullNameFetcher fullName, IElement testFlowPO, TestCaseType tc) {

        boolean isTestFlow = ElementKind.LEGACY_TEST_CASE.equals(testFlowPO.getElementKind()) || ElementKind.TEST_CASE
            .equals(testFlowPO.getElementKind());

        XmElementDetailPO testFlowDetail = testFlowPO.getDetail();
        TagAssignmentsSO tagAssignmentsSO = SOGetterSetter.getTagAssignmentsSO(fullName, testFlowDetail);

        List<ITestCaseAttributeAccessor> accessors = isTestFlow ? this.testCaseAttrAccess : this.adminCaseAttrAccess;
        for (ITestCaseAttributeAccessor aa : accessors) {

            String value = aa.getValue(fullName, (XmAbstractMainFlowPO) testFlowDetail, tagAssignmentsSO);
            if (TagDefType.RICH_TEXT == aa.getType()) {
                value = getPlainText(value);
            }

            String name = aa.getName();

            // The duration attribute also sets the expected time, and it is still exported as an
            // attribute.
            if (name.equals("duration")) {
                tc.setExpectedTime(value);
            }

            TestAttributeType attribute = new TestAttributeType();
            attribute.setLabel(name);
            attribute.setValue(value);
            tc.getTestAttribute().add(attribute);
        }
    }

    /**
     * On a BadLocationException the warning is logged and the value becomes an empty string.
     */
    private static String getPlainText(String value) {
        try {
            return new RichTextConverter().getPlainText(value);
        } catch (BadLocationException e) {
            LOG.warn(LogCode.ERR_MODUL_MODELER, e, "Exception when reading RichText");
            return "";
        }
    }

    /**
     * Walks up the package parents and stops at the package whose parent id is null, which is not
     * included. Each new chapter wraps the previous one as its child, so the outermost package
     * below the root is returned. For example, root > A > B > suite gives chapter A containing
     * chapter B. A suite placed directly under the root gives null.
     */
    private ChapterType getChapter(IElement po) {

        IElement pkg = this.modelAPI.getElementById(po.getParentId(), ElementKindUtil.PACKAGE_VARIANTS, false);

        ChapterType child = null;
        ChapterType chapter = null;

        while (!IdUtil.isNull(pkg.getParentId())) {
            IFullNameFetcher fullName = new FullNameModelAPIFetcher(this.modelAPI, pkg);
            chapter = new ChapterType();
            chapter.setName(pkg.getName());
            chapter.setDescription(this.getDescription(fullName, pkg));
            chapter.setChapter(child);

            child = chapter;
            pkg = this.modelAPI.getElementById(pkg.getParentId(), ElementKindUtil.PACKAGE_VARIANTS, false);
        }

        return chapter;
    }

    /**
     * Joins the plain text of both description fields with a blank line and trims the result. For
     * example, "Foo" and "" give "Foo\n\n", trimmed to "Foo". If either conversion fails, the
     * assignment never happens and the result is "".
     */
    private String getDescription(IFullNameFetcher fullName, IElement po) {
        RichTextConverter converter = new RichTextConverter();
        DocSO docSO = SOGetterSetter.getDocSO(fullName, po.getVersion());
        String descr = EMPTY_STRING;
        try {
            descr = converter.getPlainText(DescriptionUtil.getDescription(docSO, this)) + "\n\n" + converter
                .getPlainText(DescriptionUtil.getBeschreibung(docSO, this));
        } catch (BadLocationException e) {
            LOG.warn(LogCode.ERR_MODUL_MODELER, e, "Exception when reading RichText");
        }
        return descr.trim();
    }

    /**
     * Starts from the suite's own metadata entries, then recursively merges the metadata of the
     * versioned parent suites. A parent value is used only where the key is missing or its value
     * is empty. For example, own {env:""} and parent {env:"HIL", owner:"x"} give {env:"HIL",
     * owner:"x"}. Nearer suites win over deeper ancestors, because every ancestor's values were
     * already merged into its child.
     */
    private Map<String, String> getMetaDatas(IFullNameFetcher fullName, IElement testSuitePO) {

        Map<String, String> metas = new HashMap<>();
        TUMetaDataSO metaDataSO = SOGetterSetter.getMetaDataSO(fullName, testSuitePO.getDetail());
        for (TUMetaDataEntrySO entrySO : metaDataSO.getMeta()) {
            metas.put(entrySO.getKey(), entrySO.getValue());
        }

        Map<Long, IElement> parents =
            this.modelAPI.findElementsRelatedFrom(IdUtilElement.asPOSet0(testSuitePO),
                                                  RelationKind.TEST_SUITE_INHERITANCE.getSingleton(),
                                                  ElementKind.TEST_SUITE.getSingleton(), true);

        for (IElement parent : parents.values()) {
            if (!parent.hasVersion()) {
                continue;
            }

            IFullNameFetcher parentFullName = new FullNameModelAPIFetcher(this.modelAPI, parent);
            Map<String, String> parentMetas = this.getMetaDatas(parentFullName, parent);
            for (Map.Entry<String, String> entry : parentMetas.entrySet()) {
                String metaValue = metas.get(entry.getKey());
                if (metaValue == null || metaValue.isEmpty()) {
                    metas.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return metas;
    }

    /**
     * Returns a versioned direct child group with the given name. Otherwise, if derived is set, it
     * searches the parent suites depth-first, skipping the basic test suite, and returns the first
     * match. It returns null when nothing is found. The recursion always passes true, so a match
     * can come from any ancestor except through the basic suite.
     */
    private IElement getChildTestGroupByName(Long testSuiteId, String groupName, boolean derived) {
        IElement groupPO = this.modelAPI
            .findElementByParentIdAndName(testSuiteId, groupName, ElementKind.TEST_GROUP.getSingleton(), true);
        if (groupPO != null && groupPO.hasVersion()) {
            return groupPO;
        }
        if (derived) {
            Map<Long, IElement> parentTestSuites =
                this.modelAPI.findElementsRelatedFrom(IdUtil.asPOSet0(testSuiteId),
                                                      RelationKind.TEST_SUITE_INHERITANCE.getSingleton(),
                                                      ElementKind.TEST_SUITE.getSingleton(), false);

            for (IElement parentTestSuite : parentTestSuites.values()) {
                Long parentTestSuiteId = IdUtilElement.asPO(parentTestSuite);
                if (parentTestSuiteId.equals(this.basicTestSuiteId)) {
                    continue;
                }
                IElement groupPOofParent = this.getChildTestGroupByName(parentTestSuiteId, groupName, true);
                if (groupPOofParent != null) {
                    return groupPOofParent;
                }
            }
        }
        return null;
    }

    /**
     * Loads the group's full call tree in batches: every group reachable through
     * group-calls-group, including the start group, then every flow those groups call. It also
     * loads the flows' classification relations, grouped by source flow id, and collects the
     * flows' visibilities. calledElements is replaced rather than extended, so the cache covers
     * only this tree.
     */
    private void preloadReferencedElements(IElement executeGroup) {
        // fetch all TestGroups and TestFlows that we might need during export
        // preloading is required for the cases that the reference tree has
        // redundancy

        // retrieve full tree of TestGroups and TestFlows
        Set<Long> testGroupIds =
            this.getReferencedIds(IdUtilElement.asPOSet0(executeGroup), RelationKind.TEST_GROUP_CALLS_TEST_GROUP, true);
        this.calledElements = this.modelAPI.getElementsById(testGroupIds, ElementKind.TEST_GROUP, true);

        Set<Long> testFlowIds = this.getReferencedIds(testGroupIds, RelationKind.TEST_GROUP_CALLS_FLOW, false);
        // With no flows the method returns before the classification map is rebuilt, so that map
        // keeps its earlier contents.
        if (testFlowIds.isEmpty()) {
            return;
        }

        this.calledElements.putAll(this.modelAPI.getElementsById(testFlowIds, ElementKindUtil.TEST_FLOW_KINDS, true));

        // fetch all classification value references of all TestFlows

        List<XmElementRelationPO> clValueReferences =
            this.modelAPI.findRelation(testFlowIds, IdUtil.NULLID_PO, RelationKind.REFERS_CLASSIFICATION_VALUE);
        this.testFlow2ClassificationValueRef = new HashMap<>();
        for (XmElementRelationPO relation : clValueReferences) {
            Long flowId = IdUtilPO.fromAsPO(relation);
            List<XmElementRelationPO> list = CollectionUtil.getList(this.testFlow2ClassificationValueRef, flowId, 0);
            list.add(relation);
        }
        AuthModelHolder.getAuthModel().collectVisibilities(testFlowIds, null);

    }

    /**
     * Serves ids from the preloaded cache and loads all misses in one query restricted to the
     * callable kinds. An id found by neither is missing from the result, so callers get null for
     * it.
     */
    private Map<Long, IElement> getCalled(Collection<Long> ids) {
        Map<Long, IElement> result = new HashMap<>();
        Set<Long> unknownIds = new HashSet<>();
        for (Long id : ids) {
            IElement elmt = this.calledElements.get(id);
            if (elmt != null) {
                result.put(id, elmt);
            } else {
                unknownIds.add(id);
            }
        }
        if (!unknownIds.isEmpty()) {
            result.putAll(this.modelAPI.getElementsById(unknownIds, ElementKindUtil.TEST_GROUP_CALLED, true));
        }
        return result;
    }

    /**
     * Flows without any classification relation are not keys in the preloaded map, so each such
     * lookup falls back to a query.
     */
    private List<XmElementRelationPO> getClassificationRelations(Long flowId) {
        List<XmElementRelationPO> relations = this.testFlow2ClassificationValueRef.get(flowId);
        if (relations != null) {
            return relations;
        }
        return this.modelAPI.findRelation(flowId, IdUtil.NULLID_PO, RelationKind.REFERS_CLASSIFICATION_VALUE);
    }

    /**
     * Breadth-first closure over one relation kind. Each round queries the relations of the newest
     * ids only and drops ids already visited, which ends cycles. For example, start {G1} with
     * G1->G2, G2->G3, G3->G1 visits {G1}, then {G2}, then {G3}, then finds only G1 and stops,
     * giving {G1,G2,G3}. With addStartElmts false the start ids are removed, giving {G2,G3}.
     */
    private Set<Long> getReferencedIds(Set<Long> startIds, RelationKind relationKind, boolean addStartElmts) {
        Set<Long> visitedIds = new HashSet<>();
        Set<Long> newIds = new HashSet<>();
        newIds.addAll(startIds);

        while (!newIds.isEmpty()) {
            visitedIds.addAll(newIds);
            List<XmElementRelationPO> outRelations = this.modelAPI.findRelation(newIds, IdUtil.NULLID_PO, relationKind);
            newIds = IdUtilPO.toAsPOSet1(outRelations);
            newIds.removeAll(visitedIds);
        }
        if (!addStartElmts) {
            visitedIds.removeAll(startIds);
        }
        return visitedIds;
    }

}
