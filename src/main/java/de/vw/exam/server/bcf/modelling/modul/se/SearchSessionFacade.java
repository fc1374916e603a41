/*
 * Serves search and replace requests on the model: criteria, text and reference searches, usage
 * reports for elements, authorization subjects and branches, and the quick searches of the
 * browser. Each replace entry point checks the admin right, registers a job, and hands off to an
 * asynchronous twin called through the container business object. That twin groups the work per
 * element and calls a third variant running in its own transaction for each element. It reports
 * progress and the collected status objects through the job monitor. Quick searches turn the
 * user's wildcards into an SQL LIKE pattern in prepareQuery, drop invisible ids and fill the limit
 * with non-deprecated hits first.
 */
package de.vw.exam.server.bcf.modelling.modul.se;

import de.vw.exam.server.api.view.SearchLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModel;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bcf.modelling.base.BaseRefactorModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.modul.au.AuthorizationObjectAssembler;
import de.vw.exam.server.bcf.modelling.modul.mc.VersionControlTOAssembler;
import de.vw.exam.server.bcf.modelling.modul.se.replace.NameReplacer;
import de.vw.exam.server.bcf.modelling.modul.se.replace.SequenceDiagramReferenceReplacer;
import de.vw.exam.server.bcf.modelling.modul.se.replace.SequenceDiagramTextReplacer;
import de.vw.exam.server.bcf.modelling.modul.se.replace.TextReplacer;
import de.vw.exam.server.bcf.modelling.modul.se.search.ReferenceLocationFinder;
import de.vw.exam.server.bcf.modelling.modul.se.search.SearchResultFilter;
import de.vw.exam.server.bcf.modelling.modul.se.search.StringLocationFinder;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.BasicTOTemplate;
import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bcf.modelling.util.FullNameVersionConfigFetcher;
import de.vw.exam.server.bcf.modelling.util.FullnameTOBuilder;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bcf.modelling.util.NameAssembler;
import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HoldModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJobHandlerLocal;
import de.vw.exam.server.bo.modelling.modelapi.api.job.JobProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.ElementImpl;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.se.ExamSearchCriteria;
import de.vw.exam.server.bo.modelling.modelapi.api.se.ReferenceSearchCriteria;
import de.vw.exam.server.bo.modelling.modelapi.api.se.SearchResult;
import de.vw.exam.server.bo.modelling.modelapi.api.se.StringSearchCriteria;
import de.vw.exam.server.bo.modelling.modelapi.impl.ModelElement;
import de.vw.exam.server.bo.modelling.modelapi.impl.SpecialModelElements;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelAdmin2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.common.util.QuickSearchUtil;
import de.vw.exam.shared.common.util.WildcardUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.Severity;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.BooleanConverter;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;
import de.vw.exam.shared.ws1.basetypes.devel.VersionPickerKindUtil;
import de.vw.exam.shared.ws1.browser.AdminBrowserTO;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.BrowserObjectTO;
import de.vw.exam.shared.ws1.browser.DomainBaselineBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.ReleaseConfigBrowserTO;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationSdTO;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationTO;
import de.vw.exam.shared.ws1.searchreplace.SRMappedArgumentTO;
import de.vw.exam.shared.ws1.searchreplace.SRReferenceSearchQueryTO;
import de.vw.exam.shared.ws1.searchreplace.SRReferenceSearchResultTO;
import de.vw.exam.shared.ws1.searchreplace.SRReplaceNameTO;
import de.vw.exam.shared.ws1.searchreplace.SRSearchQueryTO;
import de.vw.exam.shared.ws1.searchreplace.SRSearchResultLocationTO;
import de.vw.exam.shared.ws1.searchreplace.SRStatusReplaceImplTO;
import de.vw.exam.shared.ws1.searchreplace.SRStatusReplaceTO;
import de.vw.exam.shared.ws1.searchreplace.SRStringSearchQueryTO;
import de.vw.exam.shared.ws1.searchreplace.SdField;
import de.vw.exam.shared.ws1.searchreplace.SearchReplaceMeta;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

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
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Resource;
import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * Search/Replace API. The quick search queries are delegated to
 * {@link SearchAPI}.
 *
 */
@Stateless
@Local(SearchLocal.class)
@LocalBean
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class,
	SessionInterceptor.class, LogActivityInterceptor.class })
public class SearchSessionFacade extends BaseRefactorModelBCF implements
	SearchLocal {
    // Element kinds that quickSearchConfig accepts; any other requested kind is dropped there
    // before searching.
    private static final EnumSet<ElementKind> CONFIG_ELEMENTKINDS =
	    EnumSet.of(ElementKind.MODEL_CONFIGURATION,
		    ElementKind.RELEASE_CONFIGURATION);

    // Container context used to fetch this bean's own business object, so that calls to the
    // asynchronous and REQUIRES_NEW methods go through the container rather than a plain
    // this-call.
    @Resource
    private SessionContext sessionContext;

    // Registers the replace jobs; the integer id it hands out is what the replace entry points
    // return to the caller.
    @EJB
    private ExamJobHandlerLocal jobHandler;

    // Version control API, looked up by its global JNDI name; most code reaches it through
    // vcAPI(), a few places read the field directly.
    @EJB(lookup = "java:global/exam/VersionConfigAPILocal")
    private VersionConfigAPILocal vcAPI;

    // Accessor for the injected version control API.
    public VersionConfigAPILocal vcAPI() {
	return vcAPI;
    }

    // Relation kinds followed outward from the element in reportElementUsage. Only relations of
    // these kinds make their target show up as a usage.
    private static final EnumSet<RelationKind> USES_KIND = EnumSet.of(
            RelationKind.REFERS_CLASSIFICATION_VALUE,
            RelationKind.VARIABLE_MAPPING_TO_CLASS,
            RelationKind.VARIABLE_MAPPING_TO_VARIABLE,
            RelationKind.VARIABLE_MAPPING_TO_SHORT_NAME,
            RelationKind.EVENT_MAPPING_TO_EVENT,
            RelationKind.EVENT_MAPPING_TO_SHORT_NAME,
            RelationKind.SYS_CONFIG_ASSIGNS_INTERFACE,
            RelationKind.SYS_CONFIG_ASSIGNS_IMPLEMENTATION,
            RelationKind.COMPOSITION_USES_PARAMETER_SET,
            RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET,
            RelationKind.TAG_DEFINITION_OF_STEREOTYPE,
            RelationKind.PARAMETER_SET_INHERITANCE,
            RelationKind.PARAMETER_CLASS_INHERITANCE,
            RelationKind.INTERFACE_INHERITANCE,
            RelationKind.IMPLEMENTATION_INHERITANCE,
            RelationKind.MAPPING_CLASS_INHERITANCE,
            RelationKind.EVENT_INHERITANCE,
            RelationKind.CLASSIFICATION_VALUE_INHERITANCE,
            RelationKind.SYS_CONFIG_INHERITANCE,
            RelationKind.TEST_SUITE_INHERITANCE,
            RelationKind.SYNC_CONFIG_INHERITANCE,
            RelationKind.PARAMETER_TABLE_INHERITANCE,
            RelationKind.INTERFACE_IMPLEMENTATION,
            RelationKind.PKG_SYNCCONTEXT_REFERS,
            RelationKind.RELATION_DIAGRAM_REFERS,
            RelationKind.FLOW_CALLS_FLOW);

    // Runs an extended search: validates the query, maps it onto ExamSearchCriteria, lets the
    // model API find candidates, trims them with SearchResultFilter and turns the remaining ids
    // into browser TOs.
    @Override
    public List<BrowserElementTO> byCriteria(String sessionId,
	    SRSearchQueryTO to) {
	// Throws if the caller lacks the SEARCH_EXAM right, before any query work is done.
	FunctionalRightsChecker.checkRights(FunctionalRight.SEARCH_EXAM);
	ExamSearchCriteria sc = new ExamSearchCriteria();
	// In plain mode the name pattern goes straight into the criteria; in regular-expression mode
	// the criteria get no name pattern at all and the pattern is only compiled here.
	if (!to.isRegularExpr()) {
	    sc.setNamePattern(to.getNamePattern());
	} else {
	    try {
		// Compiling rejects a malformed expression early; the syntax error message is passed on in
		// an IllegalParameterException for the FIND operation.
		Pattern.compile(to.getNamePattern());
	    } catch (PatternSyntaxException e) {
		throw new IllegalParameterException(RejectedOperation.FIND,
			e.getMessage());
	    }
	}
	sc.setCaseSensitive(to.isCaseSensitive());
	sc.setUserPattern(to.getUserPattern());
	sc.setBeschreibungPattern(to.getBeschreibungPattern());
	sc.setDescriptionPattern(to.getDescriptionPattern());
	sc.setHistoryPattern(to.getHistoryPattern());
	// Types are appended to the criteria's own list rather than replacing it.
	sc.getTypes().addAll(to.getTypes());
	sc.setStartDate(to.getStartDate());
	sc.setEndDate(to.getEndDate());
	sc.setStartPackages(to.getScope());

	// A non-positive limit means the default of 1000, and any limit is capped at 5000. For example
	// 0 becomes 1000, 8000 becomes 5000 and 200 stays 200.
	int limit = to.getLimit();
	if (limit <= 0) {
	    limit = 1000;
	}
	limit = Math.min(limit, 5000);

	// The raw hits from the model API are not yet limited; the limit is applied only by the filter
	// below.
	List<SearchResult> searchResults = modelAPI()
		.findElementIdByCriteria(sc);

	// The filter receives the whole query object as well as the limit and returns the kept ids as
	// strings.
	SearchResultFilter resultFilter = new SearchResultFilter(limit, to);
	List<String> filteredResult = resultFilter.fetchResult(searchResults);

	// Stays an empty list when nothing passes the filter, so the assembler is not called with no
	// ids.
	List<BrowserElementTO> result = new ArrayList<>(limit);
	BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(
		CallerContext.getCurrentSessionIdWithModel(),
		new HoldModelAPI(modelAPI()));

	if (!filteredResult.isEmpty()) {
	    result = assembler.assembleFromIds(filteredResult);
	}

	return result;
    }

    @Override
    public List<BrowserObjectTO> reportUsage(String sessionId, String xmlId) {
	// Dispatches on the kind of id: element ids are tried first, then authorization ids, then
	// branch ids. An id that none of the three accepts yields an empty list.
	FunctionalRightsChecker.checkRights(FunctionalRight.REPORT_USAGE);
	if (!IdUtil.isNull(xmlId)) {
	    return reportElementUsage(sessionId, xmlId);
	} else if (!IdUtilAuth.isNull(xmlId)) {
	    return reportAuthUsage(sessionId, xmlId);
	} else if (!IdUtilBranch.isNull(xmlId)) {
	    return reportBranchUsage(sessionId, xmlId);
	}
	return new ArrayList<>(0);
    }

    // Loads the elements for the given ids in one call and builds their browser objects; ids the
    // model API does not return are simply missing from the result.
    private List<BrowserObjectTO> getBrowserElementsById(String sessionId,
	    Collection<Long> elementIds) {
	Map<Long, IElement> pos = modelAPI().getElementsById(elementIds);
	return getBrowserElements(sessionId, pos.values());
    }

    // Builds browser objects for mixed elements in three passes. It first collects version config
    // ids and loads their POs in one call, then gathers the test suite ids of those configs and
    // loads the suites in one call for their names. Only the last pass builds the TOs. Version
    // configs absent from the loaded map are skipped, and elements for which the assembler returns
    // null are skipped too.
    private List<BrowserObjectTO> getBrowserElements(String sessionId,
	    Collection<IElement> elements) {
	Set<Long> configIds = new HashSet<>();
	for (IElement element : elements) {
	    if (element.getElementKind() == ElementKind.VERSION_CONFIG) {
		configIds.add(element.getPOId());
	    }
	}
	// A config id missing from this map is treated below as not visible.
	Map<Long, XmVersionConfigPO> versionConfigs = vcAPI()
		.findVersionConfigs(sessionId, configIds);
	Set<Long> testSuiteIds = new HashSet<>();
	for (IElement element : elements) {
	    if (element.getElementKind() == ElementKind.VERSION_CONFIG) {
		XmVersionConfigPO versionConfig = versionConfigs.get(element
			.getPOId());
		if (versionConfig != null) {
		    testSuiteIds.add(versionConfig.getTestSuiteId());
		}
	    }
	}
	// The suite names are looked up once here so the release-config branch below needs no
	// per-element query.
	Map<Long, IElement> testSuites = modelAPI().findElementsById(
		testSuiteIds, ElementKind.TEST_SUITE.getSingleton(), false);
	Map<Long, String> testSuiteNameMap = new HashMap<>();
	for (IElement testSuite : testSuites.values()) {
	    testSuiteNameMap.put(testSuite.getPOId(), testSuite.getName());
	}

	BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(
		sessionId, getHasModelAPI());
	List<BrowserObjectTO> result = new ArrayList<>(elements.size());
	for (IElement element : elements) {
	    if (element.getElementKind() == ElementKind.VERSION_CONFIG) {
		XmVersionConfigPO versionConfig = versionConfigs.get(element
			.getPOId());
		if (versionConfig == null) {
		    // only visible items
		    continue;
		}
		// Release configurations get a TO carrying their test suite name, suite id and the suite's
		// domain id; every other config kind becomes a model configuration TO.
		if (VersionConfigKind.RELEASE_CONFIG == versionConfig
			.getConfigKind()) {

		    String testSuiteName = testSuiteNameMap.get(versionConfig
			    .getTestSuiteId());
		    ReleaseConfigBrowserTO rcTO = VersionControlTOAssembler
			    .assembleReleaseConfigurationTO(versionConfig,
				    testSuiteName,
				    IdUtil.asXML(versionConfig.getTestSuiteId()));
		    rcTO.setDomainId(IdUtil.asXML(testSuites.get(
			    versionConfig.getTestSuiteId()).getDomainId()));
		    result.add(rcTO);
		} else {
		    ModelConfigBrowserTO mcTO = VersionControlTOAssembler
			    .assembleConfigurationTOFrom(versionConfig, false,
				    null); // no free versionpickers are returned.
		    result.add(mcTO);
		}
	    } else {
		// Null is returned for elements the assembler does not produce a TO for, and those are
		// left out.
		BrowserElementTO browserTO = assembler.assembleBrowserElementTO(
			null, element, null);
		if (browserTO == null) {
		    continue;
		}
		// Model domains get a full name built from their parent's full name with the domain's own
		// name appended as the last part.
		if (ElementKindUtil.MODEL_DOMAINS
			.contains(element.getElementKind())) {
		    NameAssembler nameAssembler = new NameAssembler(sessionId,
			    modelAPI());
		    FullnameTO fullNameTO = nameAssembler
			    .getFullNameTO(element.getParentId());
		    fullNameTO.getParts()
			    .add(nameAssembler.createNameTO(element.getName(),
				    element.getName()));
		    browserTO.setFullname(fullNameTO);
		}
		result.add(browserTO);
	    }
	}
	return result;
    }

    /**
     * This method doesn't check authorization on element level, since it is
     * only called internally with filtered contents.
     */
    private static List<BrowserObjectTO> getAuthElements(
	    AuthAccess authAccess, Collection<Integer> authIds, int limit) {
	// Only subjects returned by getAuthorized end up in the result, so ids not found there are
	// dropped.
	Map<Integer, XmAuthUserGroupOrCirclePO> authorized = authAccess
		.getAuthorized(authIds);
	List<BrowserObjectTO> result = new ArrayList<>(authorized.size());
	for (XmAuthUserGroupOrCirclePO po : authorized.values()) {
	    // A limit of zero or less means no cap; otherwise the check before adding stops at exactly
	    // limit entries. reportAuthUsage passes -1 to get every subject.
	    if (limit > 0 && result.size() >= limit) {
		break;
	    }
	    AdminBrowserTO assembleAUSubjectTO = AuthorizationObjectAssembler
		    .assembleAUSubjectTO(po);
	    result.add(assembleAUSubjectTO);
	}
	return result;
    }

    // Reports where an element is used. Inbound relations of any kind and outbound relations of
    // the USES_KIND kinds are collected. Model domains add the version configs of their pickers,
    // and version pickers add the configs that contain them. The collected ids are then turned
    // into browser objects.
    private List<BrowserObjectTO> reportElementUsage(String sessionId,
	    String xmlId) {
	// Only PO ids or ids ending in "_RO" are handled; anything else returns an empty list.
	if (!IdUtil.isPOId(xmlId) && !isLatestReadOnlyId(xmlId)) {
	    return new ArrayList<>(0);
	}
	Long elementId = IdUtil.asPO(xmlId);
	IElement element = modelAPI().getElementById(elementId);
	Collection<Long> elementIds = Collections.singleton(elementId);
	// The visibility and deleted checks apply only to versioned elements that are not model
	// domains; those checks throw rather than filter.
	boolean isModelDomain = ElementKindUtil.MODEL_DOMAINS.contains(element
		.getElementKind());
	if (!ElementKindUtil.ELEMENT_UNVERSIONED.contains(element
		.getElementKind()) && !isModelDomain) {
	    AuthModelHolder.getAuthModel().checkVisible(elementIds);
	    AuthModelHolder.getAuthModel().checkDeleted(elementIds);
	}
	Collection<RelationKind> allRelationKinds = null;

	// from
	List<XmElementRelationPO> fromRelations = modelAPI().findRelation(
		null, elementIds, allRelationKinds);
	// The first query puts the element in the second position with a null kind collection and
	// keeps the from-side ids of the relations it returns.
	Set<Long> relatedElements = IdUtilPO.fromIdAsPOSet1(fromRelations);

	// to
	List<XmElementRelationPO> toRelations = modelAPI().findRelation(
		elementIds, null, USES_KIND);
	// The second query puts the element in the first position, is restricted to USES_KIND and adds
	// the to-side ids to the same set, so duplicates collapse.
	relatedElements.addAll(IdUtilPO.toAsPOSet1(toRelations));

	// configurations
	if (isModelDomain) {
	    // get configurations of all version pickers
	    List<XmVersionPickerPO> domainPickers = vcAPI().getVersionPickers(
		    sessionId, elementId,
		    VersionPickerKindUtil.MODEL_CONFIG_USABLE_TYPES, true);
	    // Each picker of the domain usable in model configs adds the visible configs that contain
	    // it.
	    for (XmVersionPickerPO domainPicker : domainPickers) {
		relatedElements.addAll(getVisibleVersionConfigContainingPickerId(
			sessionId, domainPicker.getId(), null));
	    }
	} else if (ElementKind.VERSION_PICKER.equals(element.getElementKind())) {
	    // The writable flag is false for "_RO" ids and true for LATEST pickers. For every other
	    // picker kind it stays null, and null is passed on unchanged.
	    Boolean writable = null;
	    XmVersionPickerPO versionPickerPO = vcAPI().getVersionPicker(
		    sessionId, elementId);
	    if (isLatestReadOnlyId(xmlId)) {
		writable = false; // only check for non-writables, check the
				  // latest_readonly picker.
	    } else if (versionPickerPO.getPickerKind() == VersionPickerKind.LATEST) {
		writable = true; // only check for writables
	    }
	    relatedElements.addAll(getVisibleVersionConfigContainingPickerId(
		    sessionId, elementId, writable));
	}
	return getBrowserElementsById(sessionId, relatedElements);
    }

    private static boolean isLatestReadOnlyId(String xmlId) {
	// True only when the id ends with "_RO"; for example "123_RO" gives true and "123" gives
	// false.
	if (xmlId.endsWith("_RO")) {
	    return true;
	}
	return false;
    }

    // Returns the ids of configs containing the picker after removing the invisible ones in place,
    // so the set from the API must be mutable.
    private Set<Long> getVisibleVersionConfigContainingPickerId(
	    String sessionId, long pickerId, Boolean writable) {
	Set<Long> configIds = vcAPI().getVersionConfigsContainingPickerIds(
		sessionId, IdUtil.asPOList0(pickerId), writable, false);
	filterVisibleElements(configIds);
	return configIds;

    }

    private List<BrowserObjectTO> reportAuthUsage(String sessionId, String xmlId) {
	// Reports the usages of an authorization subject. The result holds the subjects related to it,
	// the elements and version configs it has rights on, and the model domains referring to it.
	Integer id = IdUtilAuth.asPO(xmlId);
	Set<Integer> ids = Collections.singleton(id);
	AuthAccess authAccess = AuthModelHolder.getAuthAccess();

	// relations
	Set<XmAuthRelUser2GroupPO> authorizedRelationsTo = authAccess
		.findAuthorizedRelationsTo(id);
	// Ids come from the user-to-group relations and the admin-to-group relations pointing at this
	// subject, merged into one set.
	Set<Integer> authIds = IdUtilAuthPO
		.toIdAsPOSet1(authorizedRelationsTo);
	Set<XmAuthRelAdmin2GroupPO> administrationRelationsTo = authAccess
		.findAdministrationRelationsTo(id);
	authIds.addAll(IdUtilAuthPO.adminRelToIdAsPOSet1(administrationRelationsTo));
	// The -1 limit returns every related subject without a cap.
	List<BrowserObjectTO> result = getAuthElements(authAccess, authIds, -1);

	// authorized rights
	List<XmAuthRelUser2ElementPO> assignedRightsOfUser = authAccess
		.findAssignedRightsOfUser(id);
	// These are the elements on which rights are assigned to the subject.
	Set<Long> elementIds = IdUtilAuthPO
		.rightToIdAsPOSet1(assignedRightsOfUser);
	ModelElement modelElement = new ModelElement();
	// The root package is resolved through a fresh ModelElement and removed so it is not listed as
	// a usage here.
	Long rootPackageId = SpecialModelElements.getRootPackageId(modelElement);
	elementIds.remove(rootPackageId); // report the top level package based
					  // on the relations only
	Set<Long> visibleIds = IdUtilPO
		.versionAsPOSet0(modelElement.translateIds(elementIds, false));

	// version configs
	Set<Integer> currSubjectIds = authAccess.findMembershipOfCurrentUser(true);
	Map<XmVersionConfigPO, Boolean> configs = vcAPI()
		.findVersionConfigs(sessionId, ids, currSubjectIds);
	// The config POs found for the subject, given the current user's memberships, add their ids to
	// the element ids before conversion to browser objects.
	visibleIds.addAll(IdUtilPO.idAsPOSet0(configs.keySet()));
	result.addAll(getBrowserElementsById(sessionId, visibleIds));

	// domain relations
	List<XmAuthRelDomain2CirclePO> referencingDomains = authAccess
		.findModelDomainsOfCircle(id);
	// Domains referring to the subject as a circle and as a user or group are combined before
	// being reduced to domain ids.
	referencingDomains.addAll(authAccess.findModelDomainsOfUserOrGroup(id));
	Set<Long> domainIds = IdUtilAuthPO.domRelFromIdAsPOSet1(referencingDomains);
	// Removing the ids already reported keeps a domain from appearing twice in the result.
	domainIds.removeAll(visibleIds);
	// don't add unversioned domains twice.
	List<XmElementVersionPO> domainPOs = vcAPI.findNewestElementVersion(
		sessionId, domainIds);
	// Each remaining domain is shown from its newest element version.
	for (XmElementVersionPO domainPO : domainPOs) {
	    result.add(VersionControlTOAssembler.assembleDomainTOFrom(
		    new ElementImpl(domainPO), null, vcAPI));
	}
	return result;
    }

    private List<BrowserObjectTO> reportBranchUsage(String sessionId,
	    String xmlId) {
	// Lists the version configs that use the branch, keeping only visible ones.
	Integer id = IdUtilBranch.asPO(xmlId);
	List<Long> versionConfigIds = vcAPI()
		.findVersionConfigIdsUsingBranch(sessionId, id, false);

	// Removes the invisible ids from the list in place before the browser objects are built.
	filterVisibleElements(versionConfigIds);

	return getBrowserElementsById(sessionId, versionConfigIds);
    }

    private static void filterVisibleElements(
	    Collection<Long> ids) {
	// isVisible is used here as returning the invisible subset, which is then subtracted from the
	// given collection; the caller's collection is changed.
	AuthAccess authAccess = AuthModelHolder.getAuthAccess();
	Set<Long> invisibleIds = authAccess.isVisible(ids);
	// remove the invisible element IDs
	ids.removeAll(invisibleIds);
    }

    // Finds text hits: the model API picks candidate elements, StringLocationFinder locates the
    // matches inside them, and each element TO is paired with its locations.
    @Override
    public List<SRSearchResultLocationTO> text(String sessionId,
	    SRStringSearchQueryTO query) {
	FunctionalRightsChecker.checkRights(FunctionalRight.SEARCH_EXAM);
	StringSearchCriteria sc = new StringSearchCriteria();
	sc.setSearchPattern(query.getStringPattern());
	sc.setCaseSensitive(query.isCaseSensitive());
	sc.getTypes().addAll(query.getTypes());
	sc.addImplementedAsKinds(query.getImplTypes());
	sc.setStartPackages(query.getScope());
	List<SearchResult> searchResults = modelAPI()
		.findElementIdByCriteria(sc);

	// Only the ids of the search results are passed on to the finder.
	List<String> elementIds = new ArrayList<>(searchResults.size());
	for (SearchResult searchResult : searchResults) {
	    elementIds.add(searchResult.getId());
	}

	StringLocationFinder stringLocationFinder = new StringLocationFinder(
		sessionId, modelAPI(), query);
	HashMap<String, List<SRImplLocationTO>> resultMap = stringLocationFinder
		.find(elementIds);

	// Only elements the finder reported at least one location for are assembled.
	String[] ids = new String[resultMap.size()];
	ids = resultMap.keySet().toArray(ids);

	BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(
		sessionId, getHasModelAPI());
	List<BrowserElementTO> foundTOs = assembler.assembleFromIds(Arrays
		.asList(ids));

	List<SRSearchResultLocationTO> stringSearchResult = new ArrayList<>(
		foundTOs.size());
	for (BrowserElementTO foundTO : foundTOs) {
	    SRSearchResultLocationTO stringResult = SearchReplaceMeta.FACTORY
		    .createSRSearchResultLocationTO();
	    stringResult.setElement(foundTO);
	    // Each TO's id is used as the key into the finder's map, so it has to match the id string
	    // the finder used.
	    stringResult.getLocation().addAll(
		    resultMap.get(foundTO.getId()));
	    stringSearchResult.add(stringResult);
	}
	return stringSearchResult;
    }

    @Override
    public SRReferenceSearchResultTO reference(String sessionId,
	    SRReferenceSearchQueryTO query) {
	FunctionalRightsChecker.checkRights(FunctionalRight.SEARCH_EXAM);
	// The referred element is loaded first so that unsupported kinds are rejected before any
	// search runs.
	IElement referredElement = modelAPI().getElementById(IdUtil.asPO(query.getElementId()));
	// Kinds outside ELEMENT_ALL_REFERENCE_SEARCHABLE cause an IllegalParameterException naming the
	// kind.
	if(!ElementKindUtil.ELEMENT_ALL_REFERENCE_SEARCHABLE.contains(referredElement.getElementKind())) {
		throw new IllegalParameterException(RejectedOperation.FIND, "It is not supported to search for element of type " + referredElement.getElementKind().getName());
	}
	
	// The criteria hold the referred element's id string together with the type,
	// implementation-kind and scope restrictions of the query.
	ReferenceSearchCriteria sc = new ReferenceSearchCriteria();
	sc.setElementId(query.getElementId());
	sc.getTypes().addAll(query.getTypes());
	sc.addImplementedAsKinds(query.getImplTypes());
	sc.setStartPackages(query.getScope());

	List<SearchResult> searchResults = modelAPI()
		.findElementIdByCriteria(sc);

	List<String> elementIds = new ArrayList<>(searchResults.size());
	for (SearchResult searchResult : searchResults) {
	    elementIds.add(searchResult.getId());
	}
	
	// The finder gets the whole query and maps each candidate element id to the locations where
	// the reference occurs.
	ReferenceLocationFinder refLocationFinder = new ReferenceLocationFinder(
		sessionId, modelAPI(), query);
	HashMap<String, List<SRImplLocationTO>> resultMap = refLocationFinder
		.find(elementIds);
	
	// Elements without any location are not in the map and so are not assembled.
	String[] ids = new String[resultMap.size()];
	ids = resultMap.keySet().toArray(ids);

	BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(
		sessionId, getHasModelAPI());
	List<BrowserElementTO> foundTOs = assembler.assembleFromIds(Arrays.asList(ids));
	
	SRReferenceSearchResultTO referenceSearchResult = SearchReplaceMeta.FACTORY
		.createSRReferenceSearchResultTO();
	for (BrowserElementTO foundTO : foundTOs) {
	    SRSearchResultLocationTO hit = SearchReplaceMeta.FACTORY
		    .createSRSearchResultLocationTO();
	    hit.setElement(foundTO);
	    // Locations are copied one by one into the hit for the element whose id matches the map
	    // key.
	    for (SRImplLocationTO loc : resultMap.get(foundTO.getId())) {
		hit.getLocation().add(loc);
	    }
	    referenceSearchResult.getSearchResults().add(hit);
	}
	return referenceSearchResult;
    }

    // Starts a name replacement job and returns its id at once; the work runs asynchronously and
    // reports through the job monitor.
    @Override
    public int replaceName(String sessionId, SRReplaceNameTO replaceNameTO) {
	final String operationName = "Replace Names";
	// Without the admin perspective right this throws OperationNotPossibleException, and no job is
	// created.
	checkModelAdmin(operationName);
	ExamJob job = new ExamJob(operationName);
	int jobId = jobHandler.addJob(job);
	IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);
	// A plain, non-regex pattern with a wildcard in between is refused. The job is registered but
	// closed with an error right away, so the caller still gets a job id and sees the failure
	// through the job.
	if (!replaceNameTO.isRegularExpr()
	    && WildcardUtil.isExamWildcardInBetween(replaceNameTO.getNamePattern())){
	    mon.close(new ServerInternalErrorException("Replace not allowed with wildcards in searchpattern!", null,null));
	} else { 
	    // call through the business object so the asynchronous method is
	    // invoked via the container
	    ((SearchSessionFacade) sessionContext
	    .getBusinessObject(SearchSessionFacade.class)).replaceName(
				sessionId, replaceNameTO, mon);
	}
	return jobId;
    }

    // Runs the name replacement job. It assembles the element TOs, builds one NameReplacer, and
    // renames each element in its own transaction, collecting one status per element.
    @Asynchronous
    public void replaceName(String sessionId, SRReplaceNameTO to,
	    IJobProgressMonitor monitor) {
	// try-with-resources closes the monitor on every exit path, including cancellation, where no
	// result is handed to it.
	try (IJobProgressMonitor m = monitor) {
	    monitor.beginTask("Replacing names");
	    // One work unit for assembling the TOs plus one per element; with three ids the monitor
	    // starts with 4 units.
	    monitor.start(to.getElementId().size() + 1);
	    BrowserElementTOAssembler assembler = new BrowserElementTOAssembler(
		    sessionId, getHasModelAPI());
	    List<BrowserElementTO> elementTOs = assembler.assembleFromIds(to
		    .getElementId());
	    monitor.worked(1);

	    NameReplacer nameReplacer = new NameReplacer(to.getNamePattern(),
		    to.getReplacePattern(), to.isRegularExpr(),
		    to.isCaseSensitive());
	    List<SRStatusReplaceTO> statusTOs = new ArrayList<>(
		    elementTOs.size());
	    for (ModelElementTO elementTO : elementTOs) {
		// Cancellation is checked between elements, so elements already processed keep their
		// changes.
		monitor.checkCancel();
		// The call goes through the business object so that the REQUIRES_NEW attribute of the
		// per-element method takes effect.
		SRStatusReplaceTO statusTO = ((SearchSessionFacade) sessionContext
			.getBusinessObject(SearchSessionFacade.class))
			.replaceName(sessionId, nameReplacer, elementTO,
				new BasicTOTemplate(sessionId, modelAPI));
		statusTOs.add(statusTO);
		monitor.worked(1);
	    }
	    monitor.close(statusTOs);
	} catch (ServerFaultException e) {
	    // Server faults are handed to the monitor unchanged, a cancellation is only logged, and
	    // any other runtime exception is wrapped into a ServerInternalErrorException.
	    monitor.close(e);
	} catch (JobCanceledException e) {
	    ExamLogger
		    .getLogger(getClass())
		    .info(LogCode.JOB_CANCELED, e.getMessage(), e);
	} catch (RuntimeException e) {
	    monitor.close(new ServerInternalErrorException(e.getMessage(), null,
		    e));
	}
    }

    // own transaction for each single changed element
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public SRStatusReplaceTO replaceName(String sessionId,
	    NameReplacer nameReplacer, ModelElementTO elementTO,
	    BasicTOTemplate basicTOTemplate) {
	// The old name is taken from the TO through ExpandedReferencingStringConverter, and the
	// replacer derives the new one from it.
	String oldName = ExpandedReferencingStringConverter.getString(elementTO
		.getName());
	String newName = nameReplacer.replaceName(oldName);
	SRStatusReplaceTO statusTO = SearchReplaceMeta.FACTORY
		.createSRStatusReplaceTO();
	// The status is keyed by the element id and is returned in every case; exceptions are not
	// rethrown.
	statusTO.setComponent(elementTO.getId());
	try {
	    // Rename and save happen only when the name actually changes; an unchanged name still
	    // yields an INFO status.
	    if (!oldName.equals(newName)) {
		Map<String, String> id2Name = Collections.singletonMap(
			elementTO.getId(), newName);

		SaveContext saveContext = refactorModelAPI().rename(sessionId,
			id2Name);
		changeModelAPI().saveOnImport(sessionId, saveContext);
	    }
	    // The template is initialised from the element after the save, so the new value reflects
	    // the name as stored, not just the computed string.
	    basicTOTemplate.init(elementTO.getId());
	    statusTO.setSeverity(Severity.INFO);
	    statusTO.setOldValue(elementTO.getName().getDisplayText());
	    statusTO.setNewValue(basicTOTemplate.getNameTO().getDisplayText());
	} catch (Exception e) {
	    // Any exception marks this element's status as ERROR with the exception message, and the
	    // loop in the caller continues with the next element.
	    statusTO.setSeverity(Severity.ERROR);
	    statusTO.setMessage(e.getMessage());
	}
	return statusTO;
    }

    @Override
    public int replaceString(String sessionId, String stringPattern,
	    String newValue, BooleanOrNull isCaseSensitive,
	    List<SRImplLocationTO> location) {
	final String operationName = "Replace Strings";
	checkModelAdmin(operationName);
	// A null or missing case-sensitivity flag is converted to a plain boolean before the job
	// starts.
	boolean isCS = BooleanConverter.asBool(isCaseSensitive);
	ExamJob job = new ExamJob(operationName);
	int jobId = jobHandler.addJob(job);
	IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);
	// Unlike replaceName there is no regex mode here, so a wildcard in between always leads to an
	// error job.
	if (WildcardUtil.isExamWildcardInBetween(stringPattern)) {
	    mon.close(new ServerInternalErrorException("Replace not allowed with wildcards in searchpattern!", null,null));
	} else { 

	    // call through the business object so the asynchronous method is
	    // invoked via the container
	    ((SearchSessionFacade) sessionContext
	    	    .getBusinessObject(SearchSessionFacade.class))
		    .replaceString(sessionId, stringPattern, newValue, isCS, location,
			    mon);
	}

	return jobId;
    }

    // Runs the string replacement job, grouping the locations per element and replacing in each
    // element in its own transaction.
    @Asynchronous
    public void replaceString(String sessionId, String stringPattern,
	    String newValue, boolean isCaseSensitive,
	    List<SRImplLocationTO> locations, IJobProgressMonitor mon) {
	try (IJobProgressMonitor m = mon) {
	    mon.beginTask("Replacing strings");
	    // The monitor is started with one unit per location plus one, while work is reported once
	    // per element group.
	    mon.start(locations.size() + 1);

	    // Exam wildcards are stripped from the pattern, so the literal remaining text is what gets
	    // replaced.
	    String oldValue = WildcardUtil.removeExamWildcards(stringPattern);
	    // Grouping lets all locations of one element be changed and saved together.
	    Map<Long, List<SRImplLocationTO>> sortedLocations = sortImplLocationTOs(locations);
	    List<SRStatusReplaceTO> resultTOs = new ArrayList<>(locations.size());
	    for (Map.Entry<Long, List<SRImplLocationTO>> entry : sortedLocations
		    .entrySet()) {
		mon.checkCancel();

		// Called through the business object so each element gets its own REQUIRES_NEW
		// transaction.
		List<SRStatusReplaceImplTO> statusTOs = ((SearchSessionFacade) sessionContext
			.getBusinessObject(SearchSessionFacade.class))
			.replaceString(sessionId, oldValue, newValue,
				isCaseSensitive, entry);

		resultTOs.addAll(statusTOs);
		mon.worked(1);
	    }
	    mon.close(resultTOs);
	} catch (ServerFaultException e) {
	    mon.close(e);
	} catch (JobCanceledException e) {
	    ExamLogger
		    .getLogger(getClass())
		    .info(LogCode.JOB_CANCELED, e.getMessage(), e);
	} catch (RuntimeException e) {
	    mon.close(new ServerInternalErrorException(e.getMessage(), null,
		    e));
	}
    }

    // Groups locations by the PO id of their element, keeping their input order within each group.
    // The outer map is a HashMap, so the order of the elements is not defined.
    private static Map<Long, List<SRImplLocationTO>> sortImplLocationTOs(
	    List<SRImplLocationTO> locations) {
	Map<Long, List<SRImplLocationTO>> sortedLocations = new HashMap<>(
		locations.size());
	for (SRImplLocationTO implLocTO : locations) {
	    // The location is appended to the list obtained for its element id.
	    CollectionUtil.getList(sortedLocations,
		    IdUtil.asPO(implLocTO.getElementId()), -1).add(implLocTO);
	}
	return sortedLocations;
    }

    // own transaction for each single element
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<SRStatusReplaceImplTO> replaceString(String sessionId,
	    String oldValue, String newValue, boolean isCaseSensitive,
	    Map.Entry<Long, List<SRImplLocationTO>> implLocTOEntry) {
	// Replaces text in one element. The type of the first location decides whether the sequence
	// diagram or the Python body is edited, and the modified detail PO is saved in one
	// SaveContext.
	List<SRImplLocationTO> implLocTOs = implLocTOEntry.getValue();
	// Stays null until a replacer produces statuses, which tells updateStatusTOs whether to
	// synthesize error entries.
	List<SRStatusReplaceImplTO> statusTOs = null;
	try {
	    // A write check on the element is done first; its failure ends in the catch below.
	    AuthModelHolder.getAuthAccess().checkWritable(
		    Collections.singleton(implLocTOEntry.getKey()));
	    // The element is loaded only among kinds that contain a serialized sequence diagram, and
	    // only its detail PO is used.
	    XmElementDetailPO detailPO = modelAPI()
		    .getElementById(
			    implLocTOEntry.getKey(),
			    ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_SEQUENCEDIAGRAM,
			    true).getDetail();
	    // The detail PO is prepared for modification before any of its serialized content is read
	    // and rewritten.
	    PreparePOModification.prepare(sessionId, detailPO);
	    FullNameModelAPIFetcher fnFetcher = new FullNameModelAPIFetcher(
		    modelAPI(), detailPO);

	    // All locations of an element are assumed to be of the same type, so only the first one is
	    // inspected.
	    if (implLocTOs.get(0) instanceof SRImplLocationSdTO) {
		SequenceDiagramTextReplacer replacer = new SequenceDiagramTextReplacer(
			oldValue, newValue, isCaseSensitive);
		SDSequenceDiagramSO sequenceDiagramSO = SOGetterSetter
			.getSequenceDiagramSO(fnFetcher, detailPO);

		statusTOs = replacer.replace(sequenceDiagramSO, implLocTOs);

		SOGetterSetter.setSequenceDiagramSO(fnFetcher, detailPO,
			sequenceDiagramSO);
	    } else {
		// we must be in a python operation

		statusTOs = new ArrayList<>();
		// The Python branch casts the detail to XmOperationPO; the replacer fills statusTOs while
		// producing the new body.
		TextReplacer replacer = new TextReplacer(oldValue, newValue,
			isCaseSensitive);
		String body = SOGetterSetter.getPythonBody(fnFetcher,
			(XmOperationPO) detailPO);
		String newBody = replacer.replaceExamExpression(body,
			implLocTOs, statusTOs);

		SOGetterSetter.setPythonBody(fnFetcher,
			(XmOperationPO) detailPO, newBody);

	    }
	    // The detail PO is saved once after all locations of this element are processed.
	    SaveContext sc = new SaveContext();
	    sc.addModifyElement(detailPO);
	    changeModelAPI().saveOnImport(sessionId, sc);
	} catch (Exception e) {
	    // Any exception, including from the save, turns this element's statuses into errors
	    // instead of propagating.
	    statusTOs = updateStatusTOs(oldValue, newValue, implLocTOs,
		    statusTOs, e);
	}
	return statusTOs;
    }

    @Override
    public int replaceReference(String sessionId, String oldElementId,
	    String newElementId, List<SRMappedArgumentTO> args,
	    List<SRImplLocationTO> location) {
	// Starts a reference replacement job; unlike the other entry points there is no wildcard
	// check, because the old and new values are element ids.
	final String operationName = "Replace References";
	checkModelAdmin(operationName);
	ExamJob job = new ExamJob(operationName);
	int jobId = jobHandler.addJob(job);
	IJobProgressMonitor mon = new JobProgressMonitor(jobId, jobHandler);

	// call through the business object so the asynchronous method is
	// invoked via the container
	((SearchSessionFacade) sessionContext
		.getBusinessObject(SearchSessionFacade.class)).replaceReference(
		sessionId, oldElementId, newElementId, args, location, mon);

	return jobId;
    }

    @Asynchronous
    public void replaceReference(String sessionId, String oldElementId,
	    String newElementId, List<SRMappedArgumentTO> args,
	    List<SRImplLocationTO> locations, IJobProgressMonitor mon) {
	try (IJobProgressMonitor m = mon) {
	    mon.beginTask("Replacing strings");
	    mon.start(locations.size() + 1);
	    // When the new referent is a persistent operation, only the call steps of sequence
	    // diagrams are replaced.
	    boolean onlyReplaceCallSteps = false;
	    IElement referredElement = modelAPI().getElementById(
		    IdUtil.asPO(newElementId));
	    // The new element's kind decides the filter, independently of the old element.
	    if (ElementKindUtil.ELEMENT_OPERATION_PERSISTENT
		    .contains(referredElement.getElementKind())) {
		onlyReplaceCallSteps = true;
	    }
	    Map<Long, List<SRImplLocationTO>> sortedImplLocsPerElmtId = sortImplLocationTOs(locations);
	    List<SRStatusReplaceTO> resultTOs = new ArrayList<>(
		    locations.size());
	    for (Map.Entry<Long, List<SRImplLocationTO>> entry : sortedImplLocsPerElmtId
		    .entrySet()) {
		mon.checkCancel();
		// The filter edits the location list inside the map entry in place before it is passed on.
		filterImplLocationTOs(entry.getValue(), onlyReplaceCallSteps);
		List<SRStatusReplaceImplTO> statusTOs = ((SearchSessionFacade) sessionContext
			.getBusinessObject(SearchSessionFacade.class))
			.replaceReference(sessionId, oldElementId,
				newElementId, args, entry);

		resultTOs.addAll(statusTOs);
		mon.worked(1);
	    }
	    mon.close(resultTOs);

	} catch (ServerFaultException e) {
	    mon.close(e);
	} catch (JobCanceledException e) {
	    ExamLogger
		    .getLogger(getClass())
		    .info(LogCode.JOB_CANCELED, e.getMessage(), e);
	} catch (RuntimeException e) {
	    mon.close(new ServerInternalErrorException(e.getMessage(), null,
		    e));
	}
    }

    // Removes, in place, sequence-diagram locations whose field is not CALL, and only when
    // onlyReplaceCallSteps is set. Other location types always stay. For example a list with a
    // CALL location, a non-CALL SD location and a plain text location keeps the first and the
    // third.
    private static void filterImplLocationTOs(List<SRImplLocationTO> tos,
	    boolean onlyReplaceCallSteps) {
	if (!onlyReplaceCallSteps) {
	    return;
	}
	Iterator<SRImplLocationTO> it = tos.iterator();
	while (it.hasNext()) {
	    SRImplLocationTO implLocationTO = it.next();
	    if (implLocationTO instanceof SRImplLocationSdTO
		    && (SdField.CALL != ((SRImplLocationSdTO) implLocationTO)
			    .getFieldType())) {
		it.remove();
	    }
	}

    }

    // own transaction for each single element
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<SRStatusReplaceImplTO> replaceReference(String sessionId,
	    String oldElementId, String newElementId,
	    List<SRMappedArgumentTO> args,
	    Map.Entry<Long, List<SRImplLocationTO>> implLocTOEntry) {
	// Replaces references inside one element and saves it; errors are reported per location rather
	// than thrown.
	List<SRImplLocationTO> implLocTOs = implLocTOEntry.getValue();
	List<SRStatusReplaceImplTO> statusTOs = null;
	try {
	    AuthModelHolder.getAuthAccess().checkWritable(
		    Collections.singleton(implLocTOEntry.getKey()));
	    XmElementDetailPO elementDetailPO = modelAPI()
		    .getElementById(
			    implLocTOEntry.getKey(),
			    ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_SEQUENCEDIAGRAM,
			    true).getDetail();
	    PreparePOModification.prepare(sessionId, elementDetailPO);
	    FullNameModelAPIFetcher fnFetcher = new FullNameModelAPIFetcher(
		    modelAPI(), elementDetailPO);
	    // Operations implemented as a Python body get a text replacement of the id strings; every
	    // other element is treated as a sequence diagram.
	    if (elementDetailPO instanceof XmOperationPO
		    && XmImplementedAsKind.PYTHON_BODY
			    .equals(((XmOperationPO) elementDetailPO)
				    .getImplementedAs())) {
		// we must be in a python operation

		statusTOs = new ArrayList<>();
		// The old and new element ids serve as the search and replacement text, with case
		// sensitivity set to false.
		TextReplacer textReplacer = new TextReplacer(oldElementId,
			newElementId, false, true);
		String body = SOGetterSetter.getPythonBody(fnFetcher,
			(XmOperationPO) elementDetailPO);
		String newBody = textReplacer.replaceExamExpression(body,
			implLocTOs, statusTOs);

		SOGetterSetter.setPythonBody(fnFetcher,
			(XmOperationPO) elementDetailPO, newBody);

	    } else {
		SDSequenceDiagramSO sequenceDiagramSO = SOGetterSetter
			.getSequenceDiagramSO(fnFetcher, elementDetailPO);
		// The diagram replacer also receives the argument mapping and the model API for rewriting
		// references.
		SequenceDiagramReferenceReplacer replacer = new SequenceDiagramReferenceReplacer(
			oldElementId, newElementId, args, modelAPI);

		statusTOs = replacer.replace(sequenceDiagramSO, implLocTOs);

		SOGetterSetter.setSequenceDiagramSO(fnFetcher, elementDetailPO,
			sequenceDiagramSO);
	    }
	    // One save per element after the replacement, as in replaceString.
	    SaveContext sc = new SaveContext();
	    sc.addModifyElement(elementDetailPO);
	    changeModelAPI.saveOnImport(sessionId, sc);
	} catch (Exception e) {
	    statusTOs = updateStatusTOs(oldElementId, newElementId, implLocTOs,
		    statusTOs, e);
	}
	return statusTOs;
    }

    @Override
    protected boolean isModelElementSessionFacade() {
	return false;
    }

    // Turns a failure into error statuses. Without statuses yet, one ERROR status is built per
    // location from its ids, old and new values and the exception message. Otherwise every
    // existing status is switched to ERROR with that message.
    private static List<SRStatusReplaceImplTO> updateStatusTOs(
	    String oldOperationId, String newOperationId,
	    List<SRImplLocationTO> implLocTOs,
	    List<SRStatusReplaceImplTO> statusTOs, Exception e) {
	List<SRStatusReplaceImplTO> newStatusTOs = statusTOs;
	// A null list means the exception came before a replacer produced any status.
	if (newStatusTOs == null) {
	    newStatusTOs = new ArrayList<>();
	    for (SRImplLocationTO implLocTO : implLocTOs) {
		SRStatusReplaceImplTO statusTO = SearchReplaceMeta.FACTORY
			.createSRStatusReplaceImplTO();
		statusTO.setImplLocId(implLocTO.getImplLocId());
		statusTO.setComponent(implLocTO.getElementId());
		statusTO.setOldValue(oldOperationId);
		statusTO.setNewValue(newOperationId);
		statusTO.setMessage(e.getMessage());
		statusTO.setSeverity(Severity.ERROR);
		newStatusTOs.add(statusTO);
	    }
	} else {
	    // Entries that had been marked INFO are overwritten too.
	    for (SRStatusReplaceTO statusTO : statusTOs) {
		statusTO.setSeverity(Severity.ERROR);
		statusTO.setMessage(e.getMessage());
	    }
	}
	return newStatusTOs;
    }

    private static void checkModelAdmin(String operation) {
	// Converts a missing admin perspective right into OperationNotPossibleException for the SAVE
	// operation, naming the attempted operation.
	try {
	    FunctionalRightsChecker
		    .checkRights(FunctionalRight.ADMIN_PERSPECTIVE
			    .getSingleton());
	} catch (OperationAuthorizationException e) {
	    throw new OperationNotPossibleException(RejectedOperation.SAVE,
		    operation, "The required User Role is missing");
	}
    }

    @Override
    public List<BrowserObjectTO> quickSearchModel(String sessionId,
	    String query, int lim, List<ElementKind> types) {
	// DO NOT BREAK IT! Also, don't forget to adapt the other methods:
	// quickSearchConfig() and quickSearchAdmin()!!!
	if (types.isEmpty() || lim <= 0) {
	    // An empty kind list or a non-positive limit returns an immutable empty list without
	    // querying.
	    return Collections.emptyList();
	}

	// Queries that QuickSearchUtil does not consider eligible also return no hits.
	if (!QuickSearchUtil.isExpressionEligibleForSearch(query)) {
	    return Collections.emptyList();
	}
	// Only requested kinds that the browser can show are searched; if none remain the result is
	// empty.
	EnumSet<ElementKind> included = EnumSet.copyOf(types);
	included.retainAll(ElementKindUtil.ELEMENT_ALL_FOR_BROWSER);
	if (included.isEmpty()) {
	    return Collections.emptyList();
	}
	// The user's query is turned into an escaped SQL LIKE pattern.
	String sqlExpression = prepareQuery(query);

	SearchAPI searchAPI = new SearchAPI(sessionId);
	// The search is restricted to the version pickers of the current caller context.
	Collection<Long> currentPickerIDs = CallerContext
		.getCurrentPickerIDs();
	List<Long> ids = searchAPI.findElementByKindAndSearchExpression(
		included, sqlExpression, currentPickerIDs);
	// Visibility, limit and the preference for non-deprecated elements are applied to the found
	// ids.
	return getLimitedBrowserElementsById(sessionId, ids, lim, included);
    }

    @Override
    public List<BrowserObjectTO> quickSearchConfig(String sessionId,
	    String query, int lim, List<ElementKind> types) {
	// DO NOT BREAK IT! Also, don't forget to adapt the other methods:
	// quickSearchModel() and quickSearchAdmin()!!!
	if (types.isEmpty() || lim <= 0) {
	    return Collections.emptyList();
	}

	if (!QuickSearchUtil.isExpressionEligibleForSearch(query)) {
	    return Collections.emptyList();
	}
	EnumSet<ElementKind> included = EnumSet.copyOf(types);
	// Only model and release configuration kinds remain after this intersection.
	included.retainAll(CONFIG_ELEMENTKINDS);
	if (included.isEmpty()) {
	    return Collections.emptyList();
	}
	String sqlExpression = prepareQuery(query);

	// Config search does not take picker ids, unlike quickSearchModel.
	SearchAPI searchAPI = new SearchAPI(sessionId);
	List<Long> configIds = searchAPI.findConfigByKindAndSearchExpression(
		included, sqlExpression);
	return getLimitedBrowserElementsById(sessionId, configIds, lim,
		included);
    }

    @Override
    public List<BrowserObjectTO> quickSearchAdmin(String sessionId,
	    String query, int lim, List<ElementKind> types) {
	// DO NOT BREAK IT! Also, don't forget to adapt the other methods:
	// quickSearchModel() and quickSearchConfig()!!!
	if (types.isEmpty() || lim <= 0) {
	    return Collections.emptyList();
	}

	if (!QuickSearchUtil.isExpressionEligibleForSearch(query)) {
	    return Collections.emptyList();
	}
	EnumSet<ElementKind> included = EnumSet.copyOf(types);
	included.retainAll(ElementKindUtil.ELEMENT_ALL_ADMIN);
	if (included.isEmpty()) {
	    return Collections.emptyList();
	}
	String sqlExpression = prepareQuery(query);

	SearchAPI searchAPI = new SearchAPI(sessionId);
	// Admin kinds yield integer authorization ids, not element ids.
	List<Integer> authIds = searchAPI.findAuthBySearchExpression(included,
		sqlExpression);
	AuthAccess authAccess = AuthModelHolder.getAuthAccess();
	// getAuthElements applies the limit itself; no visibility check is done here on the returned
	// subjects.
	return getAuthElements(authAccess, authIds, lim);
    }

    @Override
    public List<BrowserObjectTO> quickSearchUnversioned(String sessionId,
	    String query, int lim, List<ElementKind> types) {
	// Quick search outside of versioned domains. Unversioned elements, baselines and branches
	// share one limit, filled in that order.
	if (types.isEmpty() || lim <= 0) {
	    return Collections.emptyList();
	}

	if (!QuickSearchUtil.isExpressionEligibleForSearch(query)) {
	    return Collections.emptyList();
	}
	String sqlExpression = prepareQuery(query);

	List<BrowserObjectTO> results = new ArrayList<>();
	// The remaining budget shrinks after each group. With lim 10 and 4 elements found, baselines
	// may add 6; if they do, branches are skipped.
	int curLimit = lim;
	// Requested kinds are split into baseline kinds, the branch kind and browser element kinds.
	Set<ElementKind> included = EnumSet.copyOf(types);
	Set<ElementKind> inclBLTypes = CollectionUtil.intersect(included,
		ElementKindUtil.ELEMENT_BASELINES);
	Set<ElementKind> inclBranchTypes = CollectionUtil.intersect(included,
		ElementKind.BRANCH.getSingleton());
	Set<ElementKind> inclElemTypes = CollectionUtil.intersect(included,
		ElementKindUtil.ELEMENT_ALL_FOR_BROWSER);

	// The element group receives the full limit because it is searched first.
	if (!inclElemTypes.isEmpty()) {
	    addElementsUnversioned(sessionId, lim, sqlExpression, results,
		    inclElemTypes);
	    curLimit = lim - results.size();
	}

	SearchAPI searchAPI = new SearchAPI(sessionId);
	// Each later group runs only while slots are left.
	if (!inclBLTypes.isEmpty() && curLimit > 0) {
	    List<Long> allBaselineIds = searchAPI
		    .findBaselineByKindAndSearchExpression(inclBLTypes,
			    sqlExpression);
	    results.addAll(getBaselineElements(sessionId, allBaselineIds,
		    curLimit));
	    curLimit = lim - results.size();
	}

	if (!inclBranchTypes.isEmpty() && curLimit > 0) {
	    List<Integer> allBranchIds = searchAPI
		    .findBranchBySearchExpression(sqlExpression);
	    results.addAll(getBranchElements(sessionId, allBranchIds, curLimit));
	}

	// At most lim entries are returned, elements first, then baselines, then branches.
	return results;
    }

    // Appends the elements found outside domains to results. Model domains are shown in their
    // highest version, all other ids with fixed version values.
    private void addElementsUnversioned(String sessionId, int limit,
	    String sqlExpression, List<BrowserObjectTO> results,
	    Set<ElementKind> inclElemTypes) {
	SearchAPI searchAPI = new SearchAPI(sessionId);
	// append the unversioned elements
	List<Long> allElementIds = searchAPI
		.findElementOutsideDomainsByKindAndSearchExpression(
			inclElemTypes, sqlExpression);
	// Only requested domain kinds are resolved to version ids.
	Set<ElementKind> includedDomainTypes = CollectionUtil.intersect(
		inclElemTypes, ElementKindUtil.MODEL_DOMAINS);
	List<IdObjBranchVersion> allDomainVersions = vcAPI().findAllIdsByKind(
		sessionId, includedDomainTypes);
	HashMap<Long, IdObjBranchVersion> toBeFetchedDomainVersions = new HashMap<>();
	// Among the versions of one domain, the one with the higher version id wins.
	for (IdObjBranchVersion domainVersionId : allDomainVersions) {
	    Long domainId = IdUtilPO.asPO(domainVersionId);
	    // Domains not among the search hits are ignored.
	    if (!allElementIds.contains(domainId)) {
		continue;
	    }
	    IdObjBranchVersion domainVersion = toBeFetchedDomainVersions
		    .get(domainId);
	    if (domainVersion != null
		    && domainVersion.getVersionId() > domainVersionId
			    .getVersionId()) {
		// keep the mapping with the higher version
		continue;
	    }
	    toBeFetchedDomainVersions.put(domainId, domainVersionId);
	}
	List<IdObjBranchVersion> elementIds = new ArrayList<>();
	// The output keeps the order of the search hits.
	for (Long elementId : allElementIds) {
	    IdObjBranchVersion domainVersion = toBeFetchedDomainVersions
		    .get(elementId);
	    if (domainVersion != null) {
		elementIds.add(domainVersion);
	    } else {
		// Ids without a domain version are built with the constructor values 1 and 1.
		elementIds.add(new IdObjBranchVersion(elementId.longValue(), 1,
			1));
	    }
	}
	// Visibility, deprecation and the limit are applied by the shared helper.
	results.addAll(getLimitedBrowserElementsByIdOBV(sessionId, elementIds,
		limit, inclElemTypes));
    }

    private List<BrowserObjectTO> getBranchElements(String sessionId,
	    List<Integer> branchIds, int limit) {
	// Builds branch TOs in search order, stopping once limit is reached.
	List<BrowserObjectTO> results = new ArrayList<>(limit);

	for (Integer branchId : branchIds) {
	    if (results.size() >= limit) {
		break;
	    }
	    // Each branch costs two lookups: the branch itself and its domain's newest version for the
	    // domain name.
	    XmVersionBranchPO branch = vcAPI().getBranch(sessionId, branchId);
	    XmElementVersionPO newestElementVersion = vcAPI()
		    .getNewestElementVersion(sessionId, branch.getDomainId());
	    results.add(VersionControlTOAssembler.assembleBranchTOFrom(branch,
		    newestElementVersion.getName()));
	}
	return results;
    }

    // Builds baseline TOs for picker ids in search order until limit is reached. Pickers that are
    // missing, have no domain or whose domain version is not found are skipped.
    private List<BrowserObjectTO> getBaselineElements(String sessionId,
	    List<Long> pickerIds, int limit) {
	List<BrowserObjectTO> results = new ArrayList<>(limit);
	// All pickers are loaded in one call; ids missing from this map are skipped below.
	Map<Long, XmVersionPickerPO> versionPickers = vcAPI()
		.findVersionPickers(sessionId, pickerIds);
	// The domain ids of all pickers are gathered for the one visibility call below.
	Set<Long> domainIds = new HashSet<>();
	for (XmVersionPickerPO pick : versionPickers.values()) {
	    domainIds.add(pick.getDomainId());
	}
	AuthModel authModel = AuthModelHolder.getAuthModel();
	// query the visibility of all domains at once
	authModel.isVisible(domainIds);
	for (Long pickerId : pickerIds) {
	    if (results.size() >= limit) {
		break;
	    }
	    XmVersionPickerPO picker = versionPickers.get(pickerId);
	    if (picker == null) {
		continue;
	    }
	    XmVersionBranchPO branch = vcAPI().getBranch(sessionId,
		    picker.getTargetBranchId());
	    Long domId = picker.getDomainId();
	    // Pickers without a domain cannot be shown and are skipped.
	    if (domId == null) {
		continue;
	    }
	    XmElementVersionPO domainPO = vcAPI()
		    .findElementVersionPOByVersionPicker(sessionId, domId,
			    pickerId, ElementKindUtil.MODEL_DOMAINS, false);
	    if (domainPO == null) {
		continue;
	    }
	    // The full name starts from the domain's version-config full name, and the branch name is
	    // appended as the last part.
	    FullnameTO domainFN = new FullNameVersionConfigFetcher(vcAPI(),
		    authModel).getFullname(domId, picker.getId(),
		    new FullnameTOBuilder());
	    NameAssembler nameAssembler = new NameAssembler(sessionId,
		    modelAPI());
	    domainFN.getParts()
		    .add(nameAssembler.createNameTO(branch.getName(),
			    branch.getName()));
	    // The read-only flag is set only for LATEST_READONLY pickers.
	    boolean latestROFlag = picker.getPickerKind() == VersionPickerKind.LATEST_READONLY;
	    DomainBaselineBrowserTO baselineTO = VersionControlTOAssembler
		    .assembleBaselineTO(picker, branch.getName(), domainPO,
			    domainFN, latestROFlag);
	    results.add(baselineTO);
	}
	return results;
    }

    // Returns up to limit visible elements of the included kinds in search order. It works in
    // partitions so that large hit lists stop early once enough non-deprecated elements are found.
    private List<BrowserObjectTO> getLimitedBrowserElementsById(
	    String sessionId, List<Long> ids, int limit,
	    EnumSet<ElementKind> includedTypes) {
	// The partition size is ten times the limit but at most 1000; a limit of 20 gives 200 and a
	// limit of 500 gives 1000.
	int partitionSize = Math.min(limit * 10, 1000);
	List<List<Long>> partitions = QueryUtil.partition(ids, partitionSize);
	List<IElement> found = new ArrayList<>(limit);
	List<IElement> deprecated = new ArrayList<>(limit);

	// release configurations ignore the authorization model, so we must
	// remember them, too
	List<Long> rcIds = Collections.emptyList();
	// Release configuration ids are fetched only when that kind was requested; otherwise the empty
	// list leaves the filtering unchanged.
	if (includedTypes.contains(ElementKind.RELEASE_CONFIGURATION)) {
	    rcIds = vcAPI.getVersionConfigIDs(sessionId,
		    VersionConfigKind.RELEASE_CONFIG.getSingleton());
	}
	for (List<Long> partition : partitions) {
	    Set<Long> invisible = AuthModelHolder.getAuthModel().isVisible(
		    partition);
	    // Release configurations are put back among the visible ids regardless of the
	    // authorization model.
	    invisible.removeAll(rcIds);
	    // Subtracting while keeping order preserves the search ranking for the limit.
	    List<Long> remaining = CollectionUtil.subtractionOrdered(partition,
		    invisible);
	    Map<Long, IElement> elements = modelAPI.findElementsById(remaining,
		    includedTypes, false);
	    // Stops reading further partitions once the limit of non-deprecated elements is reached.
	    if (addLimitedElements(limit, found, deprecated, remaining, elements)) {
		break;
	    }
	}
	return getLimitedBrowserElements(sessionId, limit, found, deprecated);
    }

    // Same as getLimitedBrowserElementsById for versioned ids. Visibility is checked on the PO
    // part of each id, and elements are loaded by id and version.
    private List<BrowserObjectTO> getLimitedBrowserElementsByIdOBV(
	    String sessionId, List<IdObjBranchVersion> ids, int limit,
	    Set<ElementKind> includedTypes) {
	int partitionSize = Math.min(limit * 10, 1000);
	List<List<IdObjBranchVersion>> partitions = QueryUtil.partition(ids,
		partitionSize);
	List<IElement> found = new ArrayList<>(limit);
	List<IElement> deprecated = new ArrayList<>(limit);

	for (List<IdObjBranchVersion> partition : partitions) {
	    // The invisible ids come back as PO ids, so each versioned id is compared through its PO
	    // id.
	    Set<Long> invisibleObjs = AuthModelHolder.getAuthModel().isVisible(
		    IdUtilPO.versionAsPOList0(partition));
	    List<IdObjBranchVersion> visible = new ArrayList<>(
		    partition.size());
	    for (IdObjBranchVersion obj : partition) {
		if (!invisibleObjs.contains(IdUtilPO.asPO(obj))) {
		    visible.add(obj);
		}
	    }
	    Map<IdObjBranchVersion, IElement> elements = vcAPI()
		    .findElementsByIdVersions(sessionId, visible, includedTypes,
			    false);
	    // The whole partition is passed, but invisible ids were not looked up and are therefore
	    // skipped as missing.
	    if (addLimitedElements(limit, found, deprecated, partition, elements)) {
		break;
	    }
	}
	return getLimitedBrowserElements(sessionId, limit, found, deprecated);
    }

    // Walks a partition in order and sorts its found elements into non-deprecated and deprecated
    // lists, skipping ids with no element. It returns true as soon as the non-deprecated count
    // reaches limit; the deprecated list is not capped here.
    private static <T> boolean addLimitedElements(int limit,
	    List<IElement> found, List<IElement> deprecated,
	    List<T> partition, Map<T, IElement> elements) {
	for (T id : partition) {
	    IElement element = elements.get(id);
	    if (element == null) {
		continue;
	    }
	    if (element.isDeprecated()) {
		deprecated.add(element);
	    } else {
		found.add(element);
	    }
	    if (found.size() >= limit) {
		return true;
	    }
	}
	return false;
    }

    private List<BrowserObjectTO> getLimitedBrowserElements(String sessionId,
	    int limit, List<IElement> found, List<IElement> deprecated) {
	// Deprecated elements only fill the slots left after the non-deprecated ones. With limit 10, 7
	// found and 5 deprecated, 3 deprecated are appended; with 10 found none are.
	int numOpenSlots = limit - found.size();
	if (numOpenSlots > 0) {
	    int toIndex = Math.min(deprecated.size(), numOpenSlots);
	    found.addAll(deprecated.subList(0, toIndex));
	}
	// The found list itself is extended and then turned into browser objects.
	return getBrowserElements(sessionId, found);
    }

    // Turns a quick search query into a LIKE pattern. Literal underscore, percent and backslash
    // are escaped, '*' becomes '%' and '?' becomes '_'. A '%' is appended unless the expression
    // ends with '*'. For example "a_b" becomes "a\_b%", while "ab*" becomes "ab%" with nothing
    // appended.
    private static String prepareQuery(String query) {
	// The buffer starts with twice the query length to leave room for inserted escape characters.
	StringBuilder sb = new StringBuilder(query.length() * 2);
	sb.append(QuickSearchUtil.getValidExpression(query));
	int len = sb.length();
	// Checked before the loop, because the loop replaces the trailing '*' by '%'.
	boolean endsWithPercent = len > 0 && sb.charAt(len - 1) == '*';
	// Walking backwards means an inserted backslash only shifts characters already processed, so
	// no index is skipped or visited twice.
	for (int i = len - 1; i >= 0; i--) {
	    char c = sb.charAt(i);
	    // An escape character is inserted before the special character, and the character itself
	    // is kept.
	    if (c == '_' || c == '%' || c == '\\') {
		sb.insert(i, '\\');
	    } else if (c == '*') {
		sb.setCharAt(i, '%');
	    } else if (c == '?') {
		sb.setCharAt(i, '_');
	    }
	}
	// The appended '%' makes the pattern a prefix match.
	if (!endsWithPercent) {
	    sb.append('%');
	}
	return sb.toString();
    }
}
