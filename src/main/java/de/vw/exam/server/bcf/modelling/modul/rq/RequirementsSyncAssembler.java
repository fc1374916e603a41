/*
 * Synchronizes test cases from an external requirements source into the EXAM model below one sync
 * package, creating, recycling or updating test case elements and the package chain that holds
 * them. provideTestCase is the main entry point: it resolves the container package through the
 * recursive providePackage and then either finds or creates a test case or updates an existing
 * one. After that it writes the synced attributes through setSyncAttribute. Changes are collected
 * in the caller's SaveContext, except new packages and copy/delete moves, which are saved at once.
 * One instance keeps package, tag definition and processed-package state across calls, so it
 * should serve one synchronization run.
 */
package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.bcf.modelling.authorization.InvisibleRefChecker;
import de.vw.exam.server.bcf.modelling.create.LegacyTCPOCreator;
import de.vw.exam.server.bcf.modelling.create.PackagePOCreator;
import de.vw.exam.server.bcf.modelling.create.TestCasePOCreator;
import de.vw.exam.server.bcf.modelling.create.factories.CreateElementManager;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.devel.SyncIdUtil;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.common.constants.DisplayTextConstants;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationPriority;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.RiskEvaluation;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.TagDefUtil;
import de.vw.exam.shared.ws1.create.CreateLegacyTestCaseTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreatePackageTO;
import de.vw.exam.shared.ws1.create.CreateTestCaseBaseTO;
import de.vw.exam.shared.ws1.create.CreateTestCaseTO;
import de.vw.exam.shared.ws1.requirements.RQBooleanAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQEnumAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseBiSyncAttributesTO;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseTO;
import de.vw.exam.shared.ws1.requirements.RQRichtextAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQStringAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQStringValueAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQSyncAttributeTO;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Assembler holding per-run caches; the set of packages already modified stops a second,
 * conflicting move or rename of the same package within one run.
 */
public class RequirementsSyncAssembler extends LockedObjectTOAssembler {

	/**
	 * Rich-text attributes with this name or the next two, compared case-insensitively, go into
	 * the test case documentation instead of a tag value.
	 */
	public static final String DESCRIPTION = "description";
	public static final String BESCHREIBUNG = "beschreibung";
	public static final String HISTORY = "history";
	/**
	 * String attributes named by this constant and the three below are written to fixed test case
	 * fields instead of tag values; names match case-insensitively.
	 */
	public static final String DURATION = "duration";

	public static final String VERSION = "version";

	public static final String IMPLEMENTATION_PRIORITY = "implementation_priority";
	public static final String RISK_EVALUATION = "risk_evaluation";

	/**
	 * Separator used both to join sync ids in buildSyncPackageIdPath and to split incoming name
	 * and id paths in splitPath.
	 */
	private static final String PATH_SEPARATOR = DisplayTextConstants.DOORS_PATH_SEPARATOR_STRING;

	private final ExamLogger logger;

	/**
	 * XML form of the test case stereotype id, used to find the stereotype's tag assignment on
	 * each test case.
	 */
	private final String testCaseStereotypeXmlId;
	private final Long testCaseStereotypeId;

	private final Long rootPackageId;
	/**
	 * PO id of the package under which all synced packages and test cases are placed; converted
	 * from the XML id passed to the constructor.
	 */
	private Long syncPackageId = null;

	/**
	 * Maps a package sync id to the package resolved for it, so each path segment is looked up,
	 * moved or created once per instance.
	 */
	private Map<String, XmPackagePO> packageCache = new HashMap<String, XmPackagePO>();
	/**
	 * PO ids of packages whose sync id, parent or name was already changed by this instance; a
	 * second differing change raises a sync exception.
	 */
	private Set<Long> processedPackagePOs = new HashSet<Long>();

	/**
	 * Tag definitions of the test case stereotype, keyed by their stored name.
	 */
	private Map<String, XmTagDefinitionPO> tagDefinitionCache = new HashMap<String, XmTagDefinitionPO>();

	protected final PackagePOCreator pckPOCreator;
	protected final LegacyTCPOCreator legacyTCPOCreator;
	protected final TestCasePOCreator tcPOCreator;

	private final IRefactorModelAPI refactorModelAPI;
	private final IChangeModelAPI changeModelAPI;

	/**
	 * Resolves the test case stereotype and root package ids from the model and builds the
	 * package, legacy and test case creators from one CreateElementManager.
	 */
	public RequirementsSyncAssembler(String sessionId, HasRefactorModelAPI hasRefactorModelAPI,
			String syncPackageId) {
		super(sessionId, hasRefactorModelAPI);

		refactorModelAPI = hasRefactorModelAPI.refactorModelAPI();
		changeModelAPI = hasRefactorModelAPI.changeModelAPI();

		logger = ExamLogger.getLogger(RequirementsSyncAssembler.class);

		testCaseStereotypeId = SpecialElementIdGetter.getTestCaseStereotypeId(modelAPI);
		testCaseStereotypeXmlId = IdUtil.asXML(testCaseStereotypeId);
		rootPackageId = SpecialElementIdGetter.getRootPackageId(modelAPI);

		this.syncPackageId = IdUtil.asPO(syncPackageId);

		CreateElementManager createManager = new CreateElementManager(sessionId, modelAPI);
		pckPOCreator = (PackagePOCreator) createManager.createPOCreator(ElementKind.PACKAGE);
		legacyTCPOCreator = (LegacyTCPOCreator) createManager.createPOCreator(ElementKind.LEGACY_TEST_CASE);
		tcPOCreator = (TestCasePOCreator) createManager.createPOCreator(ElementKind.TEST_CASE);

		// package and test case creators share one element-to-domain cache
		Map<Long, Long> element2DomainId = new HashMap<Long, Long>();
		pckPOCreator.setDomainIdCache(element2DomainId);
		tcPOCreator.setDomainIdCache(element2DomainId);
	}

	/**
	 * Loads the stored test cases matching the sync ids of the given transfer objects and keys
	 * them by sync id, or by UUID when a test case has no sync id. Null or empty input returns an
	 * empty map without a model query. Loaded elements whose detail is not a test case are
	 * dropped, so the map can have fewer entries than the input; if two test cases share a key,
	 * the later one overwrites the earlier one.
	 */
	public Map<String, XmAbstractTestCasePO> assembleAllExistingTestCases(List<RQExamTestCaseTO> testCases) {
		Map<String, XmAbstractTestCasePO> result = new HashMap<String, XmAbstractTestCasePO>(100);
		if (testCases == null || testCases.isEmpty()) {
			return result;
		}

		List<String> syncIds = new ArrayList<String>(testCases.size());
		for (RQExamTestCaseTO tcTO : testCases) {
			syncIds.add(tcTO.getSyncId());
		}

		DoorsRequirementsTOAssembler ass = new DoorsRequirementsTOAssembler(sessionId,
				null, hasModelAPI);

		Map<Long, IElement> details = ass.loadBySyncIds(syncIds, null, new NullProgressMonitor());

		for (IElement detail : details.values()) {
			if (detail.getDetail() instanceof XmAbstractTestCasePO) {
				XmAbstractTestCasePO tc = (XmAbstractTestCasePO) detail.getDetail();
				result.put(SyncIdUtil.getSyncIdOrUuid(tc), tc);
			}
		}

		return result;
	}

	/**
	 * Loads the test cases named by the transfer objects' EXAM test case ids and maps each PO id
	 * to its test case PO.
	 */
	public Map<Long, XmAbstractTestCasePO> assembleTestCasesById(
			List<RQExamTestCaseBiSyncAttributesTO> testCases) {

		List<Long> ids = new ArrayList<Long>();

		for (RQExamTestCaseBiSyncAttributesTO tcTO : testCases) {
			ids.add(IdUtil.asPO(tcTO.getExamTestCase()));
		}

		Map<Long, IElement> elementDetailMap;
		try {
			// If any requested id no longer exists, the model throws NonExistentElementException;
			// it is logged and turned into an OperationNotPossibleException for the load.
			elementDetailMap = modelAPI.getElementsById(ids,
					ElementKindUtil.TEST_CASE_KINDS, true);

			Map<Long, XmAbstractTestCasePO> result = new HashMap<Long, XmAbstractTestCasePO>(
					elementDetailMap.size());

			for (Map.Entry<Long, IElement> entry : elementDetailMap.entrySet()) {
				result.put(entry.getKey(), (XmAbstractTestCasePO) entry.getValue().getDetail());
			}

			return result;

		} catch (NonExistentElementException e) {
			ExamLogger.getLogger(getClass()).error(LogCode.ERR_MODUL_RQ, e,
					"Exception when loading TestCases");
			throw new OperationNotPossibleException(RejectedOperation.LOAD,
					EnumPresentationUtil.getEnglishText(ElementKind.TEST_CASE) + " or "
							+ EnumPresentationUtil.getEnglishText(ElementKind.LEGACY_TEST_CASE),
					"Some TestCases have been removed after comparison.");
		}
	}

	/**
	 * Builds the sync-id path from the root package down to the sync package, by walking parent
	 * ids upward and then emitting the segments in reverse. For example, with root, then P, then S
	 * as the sync package, the walk collects S, then P, and the result is P's sync id, the
	 * separator and S's sync id. The root itself is not included, and when the sync package is the
	 * root the result is empty.
	 */
	public String buildSyncPackageIdPath() {
		Long curPackageId = syncPackageId;
		IElement curPackage;
		// build path to sync package and load packages
		List<XmElementDetailPO> reversePath = new ArrayList<XmElementDetailPO>();
		// Each step loads the current package and moves to its parent, so the loop ends only when
		// the root package id is reached.
		while (!Objects.equals(curPackageId, rootPackageId)) {
			curPackage = modelAPI.getElementById(curPackageId,
					ElementKindUtil.PACKAGE_VARIANTS, true);

			reversePath.add(curPackage.getDetail());

			curPackageId = curPackage.getParentId();
		}

		// reverse Path
		StringBuilder resultBuilder = new StringBuilder();
		for (int i = reversePath.size() - 1; i >= 0; i--) {
			XmElementDetailPO pathElement = reversePath.get(i);
			String syncId = SyncIdUtil.getSyncIdOrUuid(pathElement);
			resultBuilder.append(syncId);

			if (resultBuilder.length() > 0) {
				resultBuilder.append(PATH_SEPARATOR);
			}
		}

		// drop the trailing separator
		if (resultBuilder.length() > 0) {
			resultBuilder.setLength(resultBuilder.length() - 1);
		}

		return resultBuilder.toString();
	}

	/**
	 * Creates or updates the test case for one transfer object and returns the PO that was
	 * registered in ctx. A null currentTestCasePO selects creation; here an existing test case of
	 * the same name in the target package is reused, unless its sync id is listed as deleted.
	 * Otherwise the existing test case is updated and, when correctPackageHierarchie is set, moved
	 * into the package given by the transfer object's paths. In both cases the synced attributes
	 * are written last.
	 */
	public XmAbstractTestCasePO provideTestCase(RQExamTestCaseTO newOrChangedTestCaseTO,
			XmAbstractTestCasePO currentTestCasePO, boolean correctPackageHierarchie,
			Set<String> deletedTestCaseSyncIds, SaveContext ctx) {

		logger.debug(LogCode.DBG, "Performing sync-Operation on EXAM TestCase %1$s with ID %2$s",
				newOrChangedTestCaseTO.getPackagePath(), newOrChangedTestCaseTO.getExamTestCase());

		// determine parent-package
		IElement elem = modelAPI.getElementById(syncPackageId,
				ElementKindUtil.PACKAGE_VARIANTS, true);

		XmPackagePO syncPackagePO = (XmPackagePO) elem.getDetail();

		// determine test case with package

		XmAbstractTestCasePO existingTestCasePO = currentTestCasePO;
		// Full name used for error messages and for reading and writing the test case's SO data;
		// it is built from transfer object strings for new elements and from the model for
		// existing ones.
		IFullNameFetcher fullName;
		XmAbstractTestCasePO result;

		if (existingTestCasePO == null) {
			// CREATION/REACTIVATION BRANCH

			// create the needed package, if necessary
			RQExamTestCaseTO newTestCaseTO = newOrChangedTestCaseTO;

			// The id path and name path must have the same segments in the same order, because
			// providePackage reads both with one index. An empty id path yields index -1, which
			// places the test case directly in the sync package.
			String[] idPath = splitPath(newTestCaseTO.getPackageIdPath());

			XmPackagePO containerPackage = providePackage(idPath.length - 1,
					splitPath(newTestCaseTO.getPackagePath()), idPath, syncPackagePO,
					correctPackageHierarchie, ctx);

			fullName = new FullNameStringFetcher(newTestCaseTO.getPackagePath(),
					newTestCaseTO.getName());

			XmAbstractTestCasePO testCasePO = null;
			// Scans the container package's children for an element with the test case's name, so
			// a same-named element is reused rather than duplicated.
			Map<Long, IElement> containedElements = modelAPI.findElementsByParentId(
					IdUtilPO.asPO(containerPackage), null, false);

			for (IElement element : containedElements.values()) {
				XmElementVersionPO containedElement = element.getVersion();
				if (containedElement.getName().equals(newTestCaseTO.getName())) {
					if (!ElementKindUtil.TEST_CASE_KINDS
							.contains(containedElement.getElementKind())) {
						// A non-test-case element with the same name blocks creation entirely,
						// because the name is already taken in that package.
						throw new RequirementsSynchronizationException(
								"Cannot create (Legacy-)TestCase \"" + newTestCaseTO.getName()
										+ "\" as there is already a "
										+ EnumPresentationUtil.getEnglishText(
												containedElement.getElementKind())
										+ " with the same name in the containing Package with UUID "
										+ containerPackage.getUuid());
					}

					IElement detail = this.modelAPI.getElementById(element.getPOId(),
							ElementKindUtil.TEST_CASE_KINDS, true);

					String syncId = SyncIdUtil.getSyncIdOrUuid(detail.getDetail());
					// A same-named test case whose sync id is being deleted in this run is
					// skipped, and the scan continues with the other children.
					if (deletedTestCaseSyncIds.contains(syncId)) {
						continue;
					}

					logger.debug(LogCode.DBG, " Recycling existing TestCase %1$s ",
							newTestCaseTO.getPackagePath());

					// Writes the reused element's id back into the transfer object so the caller
					// sees which EXAM test case now holds the sync id.
					newTestCaseTO.setExamTestCase(IdUtilPO.asXML(containedElement));

					testCasePO = (XmAbstractTestCasePO) detail.getDetail();

					PreparePOModification.prepare(sessionId, testCasePO);

					testCasePO.setSyncId(newOrChangedTestCaseTO.getSyncId());
					testCasePO.setTestCaseId(newTestCaseTO.getTestCaseId());
					ctx.addModifyElement(testCasePO);

					break;
				}
			}

			if (testCasePO == null) {
				logger.debug(LogCode.DBG, " Creating new TestCase %1$s ",
						newTestCaseTO.getPackagePath());

				// no object has been created previously
				List<IElementVersionPO> poAndAdditionals = createPOAndAdditionals(newTestCaseTO,
						containerPackage);
				for (IElementVersionPO iElementVersionPO : poAndAdditionals) {
					ctx.addNewElement(iElementVersionPO);
					if (iElementVersionPO instanceof XmAbstractTestCasePO) {
						testCasePO = (XmAbstractTestCasePO) iElementVersionPO;
					}
				}

				// Reached only if the creator returned no test case PO.
				if (testCasePO == null) {
					throw new ServerInternalErrorException(
							"Internal Error in DOORS Synchronizer. No TestCase created",
							newTestCaseTO.getName(), null);
				}

				testCasePO.setSyncId(newOrChangedTestCaseTO.getSyncId());
			}

			String testCaseState = EnumPresentationUtil
					.getEnglishText(newTestCaseTO.getTestCaseState());
			// New or reused test cases get only the shadow state; the modify branch below sets
			// both the shadow and the real test case state.
			testCasePO.setShadowTestCaseState(testCaseState);

			result = testCasePO;

		} else {
			// MODIFY SYNC FIELDS BRANCH

			RQExamTestCaseTO changedTestCaseTO = newOrChangedTestCaseTO;

			// prepare PO's

			logger.debug(LogCode.DBG,
					" Updating TestCaseState, TestCaseStateComment and "
							+ "fixed attributes of TestCase %1$s ",
					changedTestCaseTO.getPackagePath());

			// Hierarchy correction first makes sure the target package chain exists and is placed
			// correctly, and only then moves the test case into it.
			if (correctPackageHierarchie) {
				String[] idPath = splitPath(changedTestCaseTO.getPackageIdPath());

				XmPackagePO containerPackage = providePackage(idPath.length - 1,
						splitPath(changedTestCaseTO.getPackagePath()), idPath, syncPackagePO,
						correctPackageHierarchie, ctx);

				// reload the PO element
				DoorsRequirementsTOAssembler ass = new DoorsRequirementsTOAssembler(sessionId,
						null, hasModelAPI);

				// The test case is reloaded by its sync id, so the move and the later changes
				// start from the stored element rather than from the PO passed in.
				Map<Long, IElement> loadBySyncIds = ass.loadBySyncIds(Collections
						.singleton(SyncIdUtil.getSyncIdOrUuid(existingTestCasePO)),
						null,
						new NullProgressMonitor());
				if (loadBySyncIds.isEmpty()) {
					throw new ServerInternalErrorException(
							"Internal Error in DOORS Synchronizer",
							SyncIdUtil.getSyncIdOrUuid(existingTestCasePO), null);
				}

				existingTestCasePO = (XmAbstractTestCasePO) loadBySyncIds.values().iterator()
						.next().getDetail();

				PreparePOModification.prepare(sessionId, existingTestCasePO);

				// set the new parent
				if (Objects.equals(existingTestCasePO.getDomainId(),
						containerPackage.getDomainId())) {
					// same domain as the target package: just set the parent
					existingTestCasePO.setParentId(IdUtilPO.asPO(containerPackage));
				} else {
					// other domain: copy/delete and refresh the current element
					existingTestCasePO = copyDelete(IdUtilPO.asPO(containerPackage),
							existingTestCasePO);

					PreparePOModification.prepare(sessionId, existingTestCasePO);
				}

			} else {
				PreparePOModification.prepare(sessionId, existingTestCasePO);
			}

			fullName = new FullNameModelAPIFetcher(modelAPI, existingTestCasePO);

			existingTestCasePO.setName(changedTestCaseTO.getName());
			existingTestCasePO.setFunctionalRequirement(changedTestCaseTO.getFunctionalRequirement());

			String testCaseState = EnumPresentationUtil
					.getEnglishText(changedTestCaseTO.getTestCaseState());

			existingTestCasePO.setShadowTestCaseState(testCaseState);
			existingTestCasePO.setTestCaseState(testCaseState);

			existingTestCasePO.setTestCaseStateComment(changedTestCaseTO.getTestCaseStateComment());

			// The stored sync id, or the UUID when there is none, is compared with the incoming
			// one; only a difference leads to a sync id update.
			String syncId = SyncIdUtil.getSyncIdOrUuid(existingTestCasePO);

			if (!syncId.equals(changedTestCaseTO.getSyncId())) {
				logger.debug(LogCode.DBG, "Updating syncID of TestCase %1$s to %2$s",
						changedTestCaseTO.getPackagePath(), changedTestCaseTO.getSyncId());
				modifyTestCaseSyncId(existingTestCasePO, changedTestCaseTO.getSyncId(), ctx);
			}

			existingTestCasePO.setTestCaseId(changedTestCaseTO.getTestCaseId());

			ctx.addModifyElement(existingTestCasePO);

			result = existingTestCasePO;
		}

		// Runs for both branches, after the test case PO is settled, so that tag and documentation
		// changes land on the PO that is returned.
		setSyncAttribute(fullName, result, newOrChangedTestCaseTO);
		return result;
	}

	/**
	 * Resolves the package at index curPos of the id path and recurses toward index 0; a negative
	 * index means startPackage itself. Lookup order: cache, then stored sync id or UUID, then a
	 * child of the resolved parent with the segment's name, then creation. When the package is
	 * found by sync id and correctPackageHierarchie is set, it is moved or renamed to match the
	 * paths. Ancestors are resolved only on branches that need a parent, so a package found by
	 * sync id without correction leaves its ancestors unvisited.
	 */
	private XmPackagePO providePackage(int curPos, String[] packageNamePath,
			String[] packageIDPath, XmPackagePO startPackage, boolean correctPackageHierarchie,
			SaveContext ctx)
			throws ElementKindMismatchException {

		if (curPos < 0) {
			return startPackage;
		}

		String curPackageSyncId = packageIDPath[curPos];

		XmPackagePO curPackage = packageCache.get(curPackageSyncId);

		if (curPackage == null) {
			// 0. find package in DB by syncId

			Map<String, List<IElement>> packages = modelAPI
					.findElementsBySyncId(Collections.singleton(curPackageSyncId),
							ElementKindUtil.PACKAGE_VARIANTS, true);

			List<IElement> p = packages.get(curPackageSyncId);
			if (p != null) {
				// When several packages carry the sync id, the first one returned is used.
				curPackage = (XmPackagePO) p.get(0).getDetail();
			} else {
				// find also the package if its syncId match the uuid
				curPackage = (XmPackagePO) findElementDetailBySyncId(curPackageSyncId,
						ElementKindUtil.PACKAGE_VARIANTS);
			}

			if (curPackage == null) {
				// 1. Find package by name

				XmPackagePO parentPackage = providePackage(curPos - 1, packageNamePath,
						packageIDPath, startPackage,
						correctPackageHierarchie, ctx);

				// A package found by name under the expected parent takes over the new sync id,
				// unless it was already changed in this run.
				curPackage = (XmPackagePO) findChildElementDetailByName(
						packageNamePath[curPos],
						IdUtilPO.asPO(parentPackage), ElementKindUtil.PACKAGE_VARIANTS);

				// 2. if still nothing found: create

				if (curPackage == null) {
					// No matching package exists, so a new one is created and saved immediately
					// under the resolved parent.
					curPackage = createExamPackage(packageNamePath[curPos], curPackageSyncId,
							IdUtilPO.asPO(parentPackage));
				} else {
					// package already modified in this sync: raise exception

					if (processedPackagePOs.contains(IdUtilPO.asPO(curPackage))) {
						String syncId = SyncIdUtil.getSyncIdOrUuid(curPackage);

						throw new RequirementsPackageSyncIdChangeException1(syncId,
								curPackageSyncId,
								packageNamePath[curPos], null);
					}

					// 3. not modified previously: take over the syncId
					PreparePOModification.prepare(sessionId, curPackage);

					curPackage.setSyncId(curPackageSyncId);

					ctx.addModifyElement(curPackage);
					processedPackagePOs.add(IdUtilPO.asPO(curPackage));
				}
			} else if (correctPackageHierarchie) {
				XmPackagePO expectedParentPackage = providePackage(curPos - 1, packageNamePath,
						packageIDPath, startPackage, correctPackageHierarchie, ctx);

				IElement elem = modelAPI.getElementById(curPackage.getParentId(),
						ElementKindUtil.PACKAGE_VARIANTS, true);
				XmPackagePO actualParentPackage = (XmPackagePO) elem.getDetail();

				String actualParentPackageSyncId = SyncIdUtil.getSyncIdOrUuid(actualParentPackage);
				String startPackageSyncId = SyncIdUtil.getSyncIdOrUuid(startPackage);

				// && binds tighter than ||: the top segment is compared with the start package,
				// and deeper segments with the id of the previous path segment. Example: for index
				// 2 the actual parent's sync id must equal the id path entry at index 1.
				boolean isToMove = curPos == 0
						&& !actualParentPackageSyncId.equals(startPackageSyncId) ||
						curPos > 0 && !actualParentPackageSyncId
								.equals(packageIDPath[curPos - 1]);

				boolean isToRename = !curPackage.getName().equals(packageNamePath[curPos]);

				if (isToMove || isToRename) {
					PreparePOModification.prepare(sessionId, curPackage);
				}
				if (isToMove) {
					// package already modified in this sync: raise exception
					if (processedPackagePOs.contains(IdUtilPO.asPO(curPackage))) {
						throw new RequirementsPackageSyncIdChangeException2(curPackageSyncId,
								IdUtilPO.asXML(expectedParentPackage), curPackage.getName(), null);
					}

					if (Objects.equals(curPackage.getDomainId(),
							expectedParentPackage.getDomainId())) {
						// same domain: set Parent
						curPackage.setParentId(IdUtilPO.asPO(expectedParentPackage));
					} else {
						// another domain: copy/delete and prepare the copied package again
						curPackage = copyDelete(IdUtilPO.asPO(expectedParentPackage), curPackage);

						PreparePOModification.prepare(sessionId, curPackage);
					}

				}
				if (isToRename) {
					if (processedPackagePOs.contains(IdUtilPO.asPO(curPackage))) {
						// package already modified in this sync: raise exception
						throw new RequirementsPackageSyncIdChangeException3(curPackageSyncId,
								packageNamePath[curPos], curPackage.getName(), null);
					}
					// if not modified previously
					curPackage.setName(packageNamePath[curPos]);
				}

				if (isToMove || isToRename) {
					ctx.addModifyElement(curPackage);

					processedPackagePOs.add(IdUtilPO.asPO(curPackage));
				}
			}

			// Caches the resolved, possibly moved, renamed or copied package, so later test cases
			// with the same segment skip all lookups and checks.
			packageCache.put(curPackageSyncId, curPackage);
		}

		// 4. return package

		return curPackage;
	}

	/**
	 * Finds an element by sync id and, failing that, by UUID. The first match by sync id wins; a
	 * UUID match counts only if it has version detail. Returns null when neither matches.
	 */
	private XmElementDetailPO findElementDetailBySyncId(String syncId,
			Collection<ElementKind> expectedElementKinds) {

		Map<String, List<IElement>> foundBySyncId = modelAPI
				.findElementsBySyncId(Collections.singleton(syncId), expectedElementKinds, true);

		List<IElement> elements = foundBySyncId.get(syncId);

		if (elements != null) {
			return elements.get(0).getDetail();
		}

		IElement element = modelAPI.findElementByUUID(syncId, expectedElementKinds, true);

		if (element != null && element.hasVersionDetail()) {
			return element.getDetail();
		}

		return null;
	}

	/**
	 * Looks up a direct child of the container with the given name and accepted kinds, returning
	 * its detail or null when there is none.
	 */
	private XmElementDetailPO findChildElementDetailByName(String name, Long containerId,
			Collection<ElementKind> expectedElementKinds)
			throws ElementKindMismatchException {

		IElement element = modelAPI.findElementByParentIdAndName(containerId, name,
				expectedElementKinds,
				true);

		if (element == null) {
			return null;
		}

		return element.getDetail();
	}

	/**
	 * Builds a create TO for a package with the given name and parent, then sets its sync id. It
	 * saves the package at once in its own SaveContext, so the new package exists in the model
	 * before children are looked up or created under it. Returns the first element's detail from
	 * the save result.
	 */
	private XmPackagePO createExamPackage(String name, String syncId,
			Long containerId) {
		CreatePackageTO createdPackageTO = CreateMeta.FACTORY.createCreatePackageTO();

		createdPackageTO.setContainerElementId(IdUtil.asXML(containerId.longValue()));

		SimpleNameTO nameTO = TypesMeta.FACTORY.createSimpleNameTO();
		nameTO.setDisplayText(name);
		createdPackageTO.setName(nameTO);

		XmPackagePO packagePO = pckPOCreator.createPO(createdPackageTO);

		packagePO.setSyncId(syncId);

		SaveContext createPkg = new SaveContext();
		createPkg.addNewElement(packagePO);

		List<IElement> createElements = changeModelAPI.saveOnImport(sessionId, createPkg);

		packagePO = (XmPackagePO) createElements.get(0).getDetail();

		return packagePO;
	}

	/**
	 * Writes each synced attribute of the transfer object to the test case. Documentation and
	 * fixed-field attributes are handled directly and skip the tag path. Every other attribute
	 * must match a tag definition of the test case stereotype with a compatible kind and a valid
	 * value, or the method throws. Tag assignments are read lazily on the first tag value, edited
	 * in memory, checked for invisible references and written back once at the end; with no tag
	 * attributes, the tag assignment SO is not touched.
	 */
	private void setSyncAttribute(IFullNameFetcher fullName,
			XmAbstractTestCasePO testCasePO, RQExamTestCaseTO testCaseTO) {
		TagAssignmentsSO tagAssignmentsSO = null;

		for (RQSyncAttributeTO attributeTO : testCaseTO.getAttributes()) {
			String attrName = attributeTO.getName();
			String attrValue = "";
			TagDefType tagDefType = null;

			if (attributeTO instanceof RQBooleanAttributeTO) {
				RQBooleanAttributeTO boolAttr = (RQBooleanAttributeTO) attributeTO;
				// Boolean values are stored as their string form, for example true becomes "true".
				attrValue = boolAttr.getValue().toString();
				tagDefType = TagDefType.BOOL;

			} else if (attributeTO instanceof RQEnumAttributeTO) {
				RQEnumAttributeTO enumValueAttr = (RQEnumAttributeTO) attributeTO;
				attrValue = enumValueAttr.getValue();
				tagDefType = TagDefType.ENUM;

			} else if (attributeTO instanceof RQRichtextAttributeTO) {
				// The cast shows that rich-text attributes are string-value attributes, which is
				// why setDocumentation can read them the same way.
				RQStringValueAttributeTO stringValueAttr = (RQStringValueAttributeTO) attributeTO;
				attrValue = stringValueAttr.getValue();
				tagDefType = TagDefType.RICH_TEXT;

				if (attrName.equalsIgnoreCase(DESCRIPTION)
						|| attrName.equalsIgnoreCase(BESCHREIBUNG)
						|| attrName.equalsIgnoreCase(HISTORY)) {

					setDocumentation(fullName, testCasePO, attributeTO);
					continue;
				}

			} else if (attributeTO instanceof RQStringAttributeTO) {
				RQStringValueAttributeTO stringValueAttr = (RQStringValueAttributeTO) attributeTO;
				attrValue = stringValueAttr.getValue();
				tagDefType = TagDefType.STRING;

				if (attrName.equalsIgnoreCase(DURATION)) {
					testCasePO.setDuration(attrValue);

					continue;
				} else if (attrName.equalsIgnoreCase(VERSION)) {
					testCasePO.setVersion(attrValue);

					continue;
				} else if (attrName.equalsIgnoreCase(IMPLEMENTATION_PRIORITY)) {
					// A value that matches no ImplementationPriority literal leaves the field
					// unchanged; a matching one is stored as the literal's English text. The same
					// holds for the risk evaluation below.
					ImplementationPriority enumLiteral = (ImplementationPriority) EnumPresentationUtil
							.getEnumLiteral(ImplementationPriority.class, attrValue);
					if (enumLiteral != null) {
						testCasePO.setImplementationPriority(
								EnumPresentationUtil.getEnglishText(enumLiteral));
					}

					continue;
				} else if (attrName.equalsIgnoreCase(RISK_EVALUATION)) {
					RiskEvaluation enumLiteral = (RiskEvaluation) EnumPresentationUtil
							.getEnumLiteral(RiskEvaluation.class, attrValue);
					if (enumLiteral != null) {
						testCasePO.setRiskEvaluation(
								EnumPresentationUtil.getEnglishText(enumLiteral));
					}

					continue;
				}
			}

			// Reached only for attribute classes that none of the four branches above recognize.
			if (tagDefType == null) {
				throw new ServerInternalErrorException(
						"Unknown attribute type " + attributeTO.getClass().getSimpleName(),
						fullName.fullName(), null);
			}

			if (tagAssignmentsSO == null) {
				tagAssignmentsSO = SOGetterSetter.getTagAssignmentsSO(fullName, testCasePO);
			}

			TagStereotypeAssignmentSO tagStereotypeAssignmentSO = SOUtil
					.getAssign(tagAssignmentsSO, testCaseStereotypeXmlId, true);

			XmTagDefinitionPO tagDefPO = getTestCaseTagDefinition(attrName);
			if (tagDefPO == null) {
				throw new RequirementsSynchronizationException(
						"Stereotype <<testCase>> has neither an attribute nor a tag definion named "
								+ attrName);
			}

			if (!DoorsRequirementsTOAssembler.isRightTagKind(tagDefPO.getTagKind(), tagDefType)) {
				throw new RequirementsSynchronizationException(
						"Cannot Assign a value of type " + tagDefType.getName()
								+ " to stereotype <<testCase>>'s TagDefinion " + attrName
								+ " of type " + tagDefPO.getTagKind().getName() + ".");
			}

			TagValueSO tagValueSO = SOUtil.getTagValue(tagStereotypeAssignmentSO,
					IdUtilPO.asXML(tagDefPO), true);

			// The value is validated before it is written, so an invalid enum value never reaches
			// the tag value SO.
			checkValidValue(fullName, tagDefPO, attrValue);

			tagValueSO.setValue(attrValue);

			logger.debug(LogCode.DBG, "Updating attribute %1$s on TestCase %2$s in EXAM",
					attributeTO.getName(), fullName.fullName());
		}

		if (tagAssignmentsSO != null) {
			//check invisible ref
			InvisibleRefChecker.checkSO(sessionId, IdUtilPO.asPO(testCasePO), tagAssignmentsSO, modelAPI);
			
			SOGetterSetter.setTagAssignmentSO(fullName, testCasePO, tagAssignmentsSO);
		}

	}

	/**
	 * Finds a tag definition of the test case stereotype whose name matches case-insensitively,
	 * caching only hits. Cache keys use the definition's stored spelling, so a request with
	 * another spelling reaches the model query each time. Returns null when the stereotype has no
	 * such definition; misses are not cached.
	 */
	private XmTagDefinitionPO getTestCaseTagDefinition(String name) {
		XmTagDefinitionPO tagDef = tagDefinitionCache.get(name);
		if (tagDef == null) {
			Map<Long, IElement> tagDefMap = modelAPI.findElementsRelatedTo(
					Collections.singleton(testCaseStereotypeId),
					RelationKind.TAG_DEFINITION_OF_STEREOTYPE.getSingleton(),
					ElementKind.TAG_DEFINITION.getSingleton(), true);

			Collection<IElement> existingTagDefs = tagDefMap.values();
			for (IElement detail : existingTagDefs) {
				XmTagDefinitionPO currentTagDef = (XmTagDefinitionPO) detail.getDetail();
				if (currentTagDef.getName().equalsIgnoreCase(name)) {
					tagDefinitionCache.put(currentTagDef.getName(), currentTagDef);
					tagDef = currentTagDef;
					break;
				}
			}
		}

		return tagDef;
	}

	/**
	 * Only enum tag definitions are checked: an empty value passes, and any other value must be
	 * one of the literals derived from the definition's default value. Values for all other tag
	 * kinds pass unchecked.
	 */
	private void checkValidValue(IFullNameFetcher fullName,
			XmTagDefinitionPO tagDefPO, String value)
			throws OperationNotPossibleException {

		if (tagDefPO.getTagKind() == TagDefType.ENUM) {

			if (StringUtil.isEmpty(value)) {
				return;
			}

			List<String> possibleValues = TagDefUtil
					.convertDefaultValueToEnumLiterals(tagDefPO.getDefaultValue());
			if (!possibleValues.contains(value)) {

				IFullNameFetcher tagDefName = new FullNameModelAPIFetcher(modelAPI, tagDefPO);
				String reason = String.format(
						"\"%s\" is no possible value für TagDefinition \"%s\"", value,
						tagDefName.fullName());
				throw new OperationNotPossibleException(RejectedOperation.WRITE_TAGVALUE,
						fullName, reason);
			}
		}
	}

	/**
	 * The legacy flag selects both the create TO type and the creator, so the cast below always
	 * matches the TO built by createCreateTestCaseTO.
	 */
	private List<IElementVersionPO> createPOAndAdditionals(RQExamTestCaseTO testCaseTO,
			XmPackagePO containerPackage) {
		CreateTestCaseBaseTO createTestCaseTO = createCreateTestCaseTO(testCaseTO, containerPackage);

		if (testCaseTO.isLegacy()) {
			return legacyTCPOCreator
					.createPOAndAdditionals((CreateLegacyTestCaseTO) createTestCaseTO);
		} else {
			return tcPOCreator.createPOAndAdditionals((CreateTestCaseTO) createTestCaseTO);
		}
	}

	/**
	 * Copies name, state, state comment, test case id and functional requirement from the sync TO
	 * into a new create TO whose container is the given package.
	 */
	private CreateTestCaseBaseTO createCreateTestCaseTO(RQExamTestCaseTO testCaseTO,
			XmPackagePO containerPackage) {
		CreateTestCaseBaseTO createTestCaseTO;
		if (testCaseTO.isLegacy()) {
			createTestCaseTO = CreateMeta.FACTORY.createCreateLegacyTestCaseTO();
		} else {
			createTestCaseTO = CreateMeta.FACTORY.createCreateTestCaseTO();
		}

		String name = testCaseTO.getName();
		createTestCaseTO.setName(createNameTO(name, name));

		createTestCaseTO.setTestCaseState(testCaseTO.getTestCaseState());
		createTestCaseTO.setTestCaseStateComment(testCaseTO.getTestCaseStateComment());
		createTestCaseTO.setTestCaseId(testCaseTO.getTestCaseId());
		createTestCaseTO.setFunctionalRequirement(testCaseTO.getFunctionalRequirement());

		createTestCaseTO.setContainerElementId(IdUtilPO.asXML(containerPackage));

		return createTestCaseTO;
	}

	/**
	 * Sets the new sync id and registers the test case as modified only when it differs from the
	 * stored raw sync id, with null treated as an empty string. The caller compares against the
	 * sync id or UUID, so this second check looks at the raw stored value.
	 */
	private void modifyTestCaseSyncId(XmAbstractTestCasePO existingTestCasePO, String newSyncId,
			SaveContext ctx) {
		String oldSyncId = existingTestCasePO.getSyncId();
		if (oldSyncId == null) {
			oldSyncId = "";
		}
		if (oldSyncId.equals(newSyncId)) {
			return;
		}

		PreparePOModification.prepare(sessionId, existingTestCasePO);
		existingTestCasePO.setSyncId(newSyncId);
		ctx.addModifyElement(existingTestCasePO);
	}

	/**
	 * Returns an empty array for null or empty input. String.split treats the separator as a
	 * regular expression and drops trailing empty segments.
	 */
	public static String[] splitPath(String pathStr) {
		if (StringUtil.nonNull(pathStr).isEmpty()) {
			return new String[0];
		}

		return pathStr.split(PATH_SEPARATOR);
	}

	/**
	 * Updates only the documentation part named by the attribute; the DOC SO is read and written
	 * back as a whole.
	 */
	private static void setDocumentation(IFullNameFetcher fullName,
			XmAbstractTestCasePO testCasePO, RQSyncAttributeTO attributeTO) {
		RQStringValueAttributeTO attr = (RQStringValueAttributeTO) attributeTO;

		DocSO docSO = SOGetterSetter.getDocSO(fullName, testCasePO);
		if (attributeTO.getName().equalsIgnoreCase(DESCRIPTION)) {
			DescriptionUtil.setDescription(docSO, attr.getValue());
		} else if (attributeTO.getName().equalsIgnoreCase(BESCHREIBUNG)) {
			DescriptionUtil.setBeschreibung(docSO, attr.getValue());
		} else if (attributeTO.getName().equalsIgnoreCase(HISTORY)) {
			docSO.setHistory(attr.getValue());
		}
		SOGetterSetter.setDocSO(fullName, testCasePO, docSO);
	}

	/**
	 * Moves an element across domains through the refactoring API, saves the result, then finds
	 * the copy by the sync id read before the move. The copy is the element with that sync id
	 * whose parent is the target package; if several match, the last one wins. The assertion is
	 * checked only when Java assertions are enabled.
	 */
	private <T extends XmElementDetailPO> T copyDelete(Long parentId, T element) {

		// copy/delete the element via a refactoring move
		String syncId = SyncIdUtil.tssGetSyncId(element);

		SaveContext copyDeleteCtxt = refactorModelAPI.moveElementsTo(sessionId,
				IdUtil.asXML(parentId), Collections.singletonList(IdUtilPO.asXML(element)),
				true, new NullProgressMonitor());

		changeModelAPI.saveOnImport(sessionId, copyDeleteCtxt);

		List<IElement> syncedElements = modelAPI
				.findElementsBySyncId(Arrays.asList(syncId),
						ElementKindUtil.SYNCHRONIZED_ELEMENT_KINDS, true)
				.get(syncId);
		T copiedElement = null;

		for (IElement syncedElement : syncedElements) {
			if (Objects.equals(syncedElement.getParentId(), parentId)) {
				copiedElement = (T) syncedElement.getDetail();
			}
		}

		assert copiedElement != null;

		return copiedElement;
	}

}
