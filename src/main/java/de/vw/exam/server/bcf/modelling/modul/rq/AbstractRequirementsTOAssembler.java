package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.devel.SyncIdUtil;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.basetypes.TestCaseState;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseTO;
import de.vw.exam.shared.ws1.requirements.RequirementsMeta;
import de.vw.exam.shared.ws1.types.FullnameTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;

/**
 * Assemble Server TOs to REQ TOs.<br>
 * Navigates down the package structure and assembles REQTOs for all Test Cases.
 * 
 * Differences are implemented in the subclasses.
 *
 */
public abstract class AbstractRequirementsTOAssembler<T extends EObject> extends LockedObjectTOAssembler {

	private static ExamLogger logger = ExamLogger.getLogger(TssRequirementsTOAssembler.class);

	/**
	 * Cache of package sync-id to packages. It is kept for the lifetime of this instance, across
	 * test cases and calls.
	 */
	private final Map<String, List<IElement>> sync2Pkg = new HashMap<String, List<IElement>>();

	protected final String syncPkgXmlId;
	private Long syncPkgDomainId;
	private boolean hasIdPathDupSynIds;

	/**
	 * Constructor.
	 * 
	 * @param sessionId -
	 * @param syncPkg - optional: select the start-package
	 * @param hasModelAPI -
	 */
	public AbstractRequirementsTOAssembler(final String sessionId, final String syncPkg, final HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);

		this.syncPkgXmlId = syncPkg;

		if (syncPkg != null) {
			final IElement syncPkgPO = modelAPI.getElementById(IdUtil.asPO(syncPkg));
			this.syncPkgDomainId = syncPkgPO.getDomainId();
			// The constructor fails for a start package outside any domain. Without a start
			// package the domain id stays null and the check at assembly is skipped.
			if (syncPkgPO.getDomainId() == null) {
				throw new IllegalParameterException(RejectedOperation.SYNCHRONIZE, "Das Start-Package muss innerhalb eines Modellbereichs liegen");
			}
		}
	}

	/**
	 * Assemble REQ-TOs starting at the start-package.
	 * 
	 * @param attributes - the selected attributes which should be contained in the report
	 * @param monitor - contains information about the job progress
	 * @return the REQ-TOs
	 */
	public List<RQExamTestCaseTO> assembleFromStartPkg(final Collection<T> attributes, final IJobProgressMonitor monitor) {

		logger.debug(LogCode.DBG, "Assembling TestCases from Sync-Package with ID %1$s.", syncPkgXmlId);

		List<RQExamTestCaseTO> result = new ArrayList<RQExamTestCaseTO>();
		// get all contained TestCases of the selected package and its child packages
		final List<IdObjBranchVersion> testCaseIds = modelAPI.getContainedPOs(IdUtil.asPOList0(syncPkgXmlId), ElementKindUtil.TEST_CASE_KINDS, false);
		final Map<Long, IElement> elements = modelAPI.getElementsById(IdUtilPO.versionAsPOList0(testCaseIds), ElementKindUtil.TEST_CASE_KINDS, true);
		// Visibility is checked for all found test cases before any TO is built.
		AuthModelHolder.getAuthModel().checkVisible(elements.keySet());

		// collect the duplicate sync-ids
		final Collection<String> duplicateSyncIds = collectDuplicateSyncIds(elements, monitor);
		// create the REQ-TOs
		result = assembleRQExamTestCaseTOs(syncPkgXmlId, elements.values(), duplicateSyncIds, attributes);

		return result;
	}

	/**
	 * For every testcase if a sync-id is set, collect it in a set.<br>
	 * Then load all testcases with that sync-id and collect the sync-ids used more than once.
	 * 
	 * @param elements - every {@link XmAbstractTestCasePO} of the sync-package
	 * @param monitor - progress monitor
	 * @return a list of testcase sync-ids which are used more often than once.
	 */
	private Collection<String> collectDuplicateSyncIds(final Map<Long, IElement> elements, final IJobProgressMonitor monitor) {
		final Set<String> syncIds = new HashSet<String>();
		for (final IElement element : elements.values()) {
			if (element.hasVersionDetail()) {
				final String syncId = SyncIdUtil.getSyncIdNotNull(element.getDetail());
				// Empty sync-ids are never looked up, so a missing sync-id never counts as a
				// duplicate.
				if (!syncId.isEmpty()) {
					syncIds.add(syncId);
				}
			}
		}
		final Collection<String> duplicateSyncIds = new ArrayList<String>();
		loadBySyncIds(syncIds, duplicateSyncIds, monitor);

		return duplicateSyncIds;
	}

	/**
	 * Convert {@link XmAbstractTestCasePO} to REQ-TOs
	 * 
	 * @param startPkg - the top package of the export
	 * @param testCasesToConvert - every {@link XmAbstractTestCasePO} of the export
	 * @param duplicateSyncIds - a list of testcase sync-ids which are used more often than once.
	 * @param attributes - the selected attributes which should be contained in the report
	 * @return the REQ-TO list
	 */
	private List<RQExamTestCaseTO> assembleRQExamTestCaseTOs(final String startPkg, final Collection<IElement> testCasesToConvert,
			final Collection<String> duplicateSyncIds, final Collection<T> attributes) {
		final List<RQExamTestCaseTO> result = new ArrayList<>();

		for (final IElement testCase : testCasesToConvert) {
			// Elements without a version detail produce no TO.
			if (testCase.hasVersionDetail()) {
				final XmAbstractTestCasePO testCasePO = (XmAbstractTestCasePO) testCase.getDetail();

				final IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, testCasePO);

				final RQExamTestCaseTO rqExamTestCaseTO = RequirementsMeta.FACTORY.createRQExamTestCaseTO();

				rqExamTestCaseTO.setExamTestCase(IdUtilPO.asXML(testCasePO));
				rqExamTestCaseTO.setFunctionalRequirement(testCasePO.getFunctionalRequirement());
				rqExamTestCaseTO.setLastWriteDate(testCasePO.getLastWriteDate());
				rqExamTestCaseTO.setName(testCasePO.getName());
				rqExamTestCaseTO.setLegacy(ElementKindUtil.LEGACY_MAIN_FLOW_KINDS.contains(testCasePO.getElementKind()));

				TestCaseState testCaseState = EnumPresentationUtil.getEnumLiteral(TestCaseState.class, testCasePO.getShadowTestCaseState());
				rqExamTestCaseTO.setShadowTestCaseState(testCaseState);

				final String syncId = getSyncId(testCasePO);
				rqExamTestCaseTO.setSyncId(syncId);

				rqExamTestCaseTO.setExternalBaselineId(testCasePO.getExternalBaselineId());
				rqExamTestCaseTO.setTestCaseId(testCasePO.getTestCaseId());

				testCaseState = EnumPresentationUtil.getEnumLiteral(TestCaseState.class, testCasePO.getTestCaseState());
				rqExamTestCaseTO.setTestCaseState(testCaseState);
				rqExamTestCaseTO.setTestCaseStateComment(testCasePO.getTestCaseStateComment());

				rqExamTestCaseTO.setPackagePath(getNamePath(testCase, startPkg));

				// TC-Package IDs - needed for duplicate detection
				hasIdPathDupSynIds = false; // will be set while getIdPath executes addToIdPath
				rqExamTestCaseTO.setPackageIdPath(getIdPath(testCasePO, startPkg));

				// Test cases from a different domain than the start package are flagged as
				// creating duplicates.
				if (syncPkgDomainId != null && !syncPkgDomainId.equals(testCasePO.getDomainId())) {
					rqExamTestCaseTO.setCreatesDuplicateSyncIds(true);
				}

				/**
				 * if a packageIdPath sync-id is used more often than once or if the testcase sync-id is used more often than once - the testcase is interpreted as duplicate.
				 **/
				if (syncId != null && !syncId.isEmpty() && duplicateSyncIds.contains(syncId) || hasIdPathDupSynIds) {
					rqExamTestCaseTO.setContainsDuplicateSyncIds(true);
				}

				assembleSyncAttributeTOs(rqExamTestCaseTO, fullName, testCasePO, attributes);

				result.add(rqExamTestCaseTO);
			}
		}

		return result;
	}

	/**
	 * Assembles the sync attributes of the testcase.
	 * 
	 * @param rqExamTestCaseTO -
	 * @param fullName -
	 * @param testCasePO -
	 * @param attributes - the selected attributes which should be contained in the report
	 */
	protected abstract void assembleSyncAttributeTOs(RQExamTestCaseTO rqExamTestCaseTO, IFullNameFetcher fullName, XmAbstractTestCasePO testCasePO, Collection<T> attributes);

	/**
	 * <p>Returns the packagePath.</p>
	 * 
	 * @param testCase - the testcase
	 * @param startPkg - the top package of the export
	 * @return a '/'-stringized version of actual package.<br>
	 *         Packages are separated by "/" (OTS "." is replaced by "/") and every parent package is contained.
	 */
	protected String getNamePath(final IElement testCase, final String startPkg) {

		// full name including the testcase name
		final FullnameTO fullNameTO = getFullNameTO(testCase);
		// full without the testcase name
		fullNameTO.getParts().remove(fullNameTO.getParts().size() - 1);
		final String packageName = fullNameTO.getDisplayText();

		// full name of the start package (withSelf)
		final FullnameTO relativeStartPkgFullNameTO = getFullNameTO(startPkg);
		final String displayTextStartPkg = relativeStartPkgFullNameTO.getDisplayText();

		// find the index of the startPkg inside the fullPackagePath, because base-packageName can contain packageName, but then the package should not be removed.
		String packagePath = packageName;
		// Example: start package "A.B" and test case "X.A.B.C.T" give the package name "X.A.B.C"
		// and i = 2. The cut starts at 2 + 1 + 3 = 6, which leaves "C". If no match is found, the
		// full package name is kept.
		final int i = packagePath.indexOf(displayTextStartPkg);
		if (i != -1) {
			// if the testcase is not directly inside a named start package, the separator after the start package must be removed as well
			if (testCase.getParentId().equals(IdUtil.asPO(startPkg)) || displayTextStartPkg.equals("")) {
				packagePath = packagePath.substring(i + displayTextStartPkg.length());
			} else {
				packagePath = packagePath.substring(i + 1 + displayTextStartPkg.length());
			}
		}

		final String replacement = java.util.regex.Matcher.quoteReplacement("/"); // NOSONAR
		// Both are quoted so "." is matched literally and "/" is not read as a group reference.
		// Example: "C.D" becomes "C/D".
		final String searchString = java.util.regex.Pattern.quote(".");

		final String str = packagePath.replaceAll(searchString, replacement);
		return str;
	}

	/**
	 * <p>
	 * Returns the packageIdPath.<br>
	 * A packageIdPath contains the package-sync-ids all the way to the selected startPkg
	 * </p>
	 * 
	 * @param testCase - the testcase
	 * @param startPkg - the top package of the export
	 * @return the sync-ids
	 */
	protected String getIdPath(final XmAbstractTestCasePO testCase, final String startPkg) {

		final StringBuilder idPath = new StringBuilder();

		XmElementDetailPO elementPO = testCase;
		// Walks up from the test case until the parent's XML id equals startPkg. The start package
		// itself is not added. Example: start S and path S/P1/P2/TC give "p1/p2", with p1 and p2
		// as the sync-ids of P1 and P2.
		while (!IdUtil.asXML(elementPO.getParentId()).equals(startPkg)) {
			elementPO = addToIdPath(elementPO.getParentId(), idPath);
		}

		return idPath.toString();
	}

	/**
	 * Get a package via its package-parent and adds it to the idPath.<br>
	 * The hasIdPathDupSynIds boolean is set to true, if a sync-id if found , which is also used by another package.<br>
	 * If there is no sync-id found, then a "-" will be set instead of the id.
	 * 
	 * @param parentId - the package-parent
	 * @param idPath - the current idPath
	 * @return - the loaded package
	 */
	protected XmElementDetailPO addToIdPath(final Long parentId, final StringBuilder idPath) {

		final XmElementDetailPO elementPO = modelAPI.getElementById(parentId, ElementKindUtil.PACKAGE_VARIANTS, true).getDetail();

		String parentSyncId = getSyncId(elementPO);
		if (parentSyncId != null && !parentSyncId.isEmpty()) {
			// if the packageSyncId2Pkg does not contain the parentSyncId, an extra search is made.
			if (!sync2Pkg.containsKey(parentSyncId)) {
				final Map<String, List<IElement>> packages = modelAPI.findElementsBySyncId(Collections.singleton(parentSyncId), ElementKindUtil.PACKAGE_VARIANTS, true);
				final List<IElement> elements = packages.get(parentSyncId);
				// if any element was found, the list is added
				if (elements != null) {
					// Stores every entry the lookup returned, not only the requested sync-id.
					sync2Pkg.putAll(packages);
				} else {
					// the syncId is put with the empty list, so it is not searched again
					sync2Pkg.put(parentSyncId, Collections.<IElement> emptyList());
				}
			}
			// A sync-id shared by more than one package marks the whole test case as a duplicate.
			if (sync2Pkg.get(parentSyncId).size() > 1) {
				hasIdPathDupSynIds = true;
			}
		} else {
			// "-" keeps one segment per package level when a package has no sync-id.
			parentSyncId = "-";
		}

		// Parents are visited bottom-up, so each new sync-id is prepended.
		if (idPath.length() == 0) {
			idPath.append(parentSyncId);
		} else {
			idPath.insert(0, "/");
			idPath.insert(0, parentSyncId);
		}
		return elementPO;
	}

	/**
	 * <p>Assemble REQ-TOs by sync-ids.</p>
	 * 
	 * @param syncIds - the selected sync-IDs of the testcases
	 * @param attributes - the selected attributes which should be contained in the report
	 * @param monitor - contains information about the job progress
	 * @return the REQ-TO list
	 */
	public List<RQExamTestCaseTO> assembleBySyncId(final List<String> syncIds, final Collection<T> attributes, final IJobProgressMonitor monitor) {

		List<RQExamTestCaseTO> result = new ArrayList<RQExamTestCaseTO>();

		// A null or empty list returns an empty result without touching the monitor.
		if (syncIds != null && !syncIds.isEmpty()) {

			logger.debug(LogCode.DBG, "Reading TestCases by SyncID. Looking for %1$s TestCases", syncIds.size());

			monitor.beginTask("Loading TestCases");
			final Set<String> duplicateSyncIds = new HashSet<String>();
			final Map<Long, IElement> testCaseMap = loadBySyncIds(syncIds, duplicateSyncIds, monitor);
			AuthModelHolder.getAuthModel().checkVisible(testCaseMap.keySet());

			// every loaded testcase is converted
			final List<IElement> testCasesToConvert = new ArrayList<>(testCaseMap.size());
			for (final IElement childElement : testCaseMap.values()) {
				testCasesToConvert.add(childElement);
			}
			monitor.checkCancel();

			monitor.beginTask("Assemble result");
			// The root package is the start here, so name and id paths run from the root.
			final long rootPackageId = SpecialElementIdGetter.getRootPackageId(modelAPI);
			result = assembleRQExamTestCaseTOs(IdUtil.asXML(rootPackageId), testCasesToConvert, duplicateSyncIds, attributes);
		}

		return result;
	}

	/**
	 * <p>
	 * Loads the testcases by SyncId.<br>
	 * <b>RQExamTestCaseTO.setLegacy(boolean) is used to identify the kind of testcase</b>
	 * </p>
	 * 
	 * @param syncIds - a list of sync-ids
	 * @param duplicateSyncIds - if a sync-id was used more often than once it is saved in this list
	 * @param monitor - progress monitor
	 * @return a map with the testcases
	 */
	protected abstract Map<Long, IElement> loadBySyncIds(final Collection<String> syncIds, final Collection<String> duplicateSyncIds, final IJobProgressMonitor monitor);

	/**
	 * <p>Returns the sync-id attribute during assembly.</p>
	 * 
	 * @param element - the referenced element
	 * @return the sync-id of the element
	 */
	protected String getSyncId(final XmElementDetailPO element) {
		// Hook used for both test cases and packages.
		return SyncIdUtil.getSyncIdNotNull(element);
	}

}
