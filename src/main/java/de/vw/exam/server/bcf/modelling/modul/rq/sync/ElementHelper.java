/*
 * Finds or creates the packages and test cases that a requirements synchronization maps onto,
 * below a fixed start package. The public getAbstractTC walks a slash-separated sync-id/name path.
 * For each segment it either reuses a package through findElement (cache, then sync-id search,
 * then child-by-name search) or makes one through createPackage. It then checks the resulting
 * hierarchy and resolves the test case the same way. Every touched object goes through
 * registerElement, which fills the caches and sorts it into the new or modified lists that
 * createSaveContext bundles. The caches persist across calls, so later paths reuse what earlier
 * ones resolved.
 */
package de.vw.exam.server.bcf.modelling.modul.rq.sync;

import de.vw.exam.server.bcf.modelling.create.LegacyTCPOCreator;
import de.vw.exam.server.bcf.modelling.create.PackagePOCreator;
import de.vw.exam.server.bcf.modelling.create.TestCasePOCreator;
import de.vw.exam.server.bcf.modelling.create.factories.CreateElementManager;
import de.vw.exam.server.bcf.modelling.modul.rq.RequirementsSynchronizationException;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.devel.SyncIdUtil;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.IWithElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateLegacyTestCaseTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreatePackageTO;
import de.vw.exam.shared.ws1.create.CreateTestCaseBaseTO;
import de.vw.exam.shared.ws1.create.CreateTestCaseTO;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseTO;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.annotation.Checks;

public class ElementHelper extends LockedObjectTOAssembler {

	private IRefactorModelAPI refactorModelAPI;
	private IChangeModelAPI changeModelAPI;

	/**
	 * Sync-id caches that only registerElement fills, and only for non-empty sync ids; findElement
	 * checks them before querying the model, so one sync id resolves to one object per helper.
	 */
	private final Map<String, XmPackagePO> syncId2Pgk = new HashMap<>();
	private final Map<String, XmAbstractTestCasePO> syncId2TC = new HashMap<>();
	/**
	 * Every registered element by persistent id; parent chains are walked over these in-memory,
	 * possibly re-parented objects instead of the stored state.
	 */
	private final Map<Long, IElementVersionPO> id2Element = new HashMap<>();
	/**
	 * registerElement puts each call into exactly one of these lists; packages from createPackage
	 * are already saved, so they land in modifiedElements.
	 */
	private final List<IElementVersionPO> newElements = new ArrayList<>();
	private final List<IElementVersionPO> modifiedElements = new ArrayList<>();

	private final Long startPkg;
	private final PackagePOCreator pckPOCreator;
	private final LegacyTCPOCreator legacyTCPOCreator;
	private final TestCasePOCreator tcPOCreator;
	private final Long domainId;

	private static final ExamLogger LOGGER = ExamLogger.getLogger(ElementHelper.class);

	public ElementHelper(String sessionId, HasRefactorModelAPI hasModelAPI, Long startPkg, Long domainId) {
		super(sessionId, hasModelAPI);
		refactorModelAPI = hasModelAPI.refactorModelAPI();
		changeModelAPI = hasModelAPI.changeModelAPI();

		this.startPkg = startPkg;
		this.domainId = domainId;

		CreateElementManager createManager = new CreateElementManager(sessionId, modelAPI);
		pckPOCreator = (PackagePOCreator) createManager.createPOCreator(ElementKind.PACKAGE);
		legacyTCPOCreator = (LegacyTCPOCreator) createManager.createPOCreator(ElementKind.LEGACY_TEST_CASE);
		tcPOCreator = (TestCasePOCreator) createManager.createPOCreator(ElementKind.TEST_CASE);

		// One map is handed to both the package and the test-case creator, so they share it; the
		// legacy creator does not get it.
		Map<Long, Long> element2DomainId = new HashMap<>();
		pckPOCreator.setDomainIdCache(element2DomainId);
		tcPOCreator.setDomainIdCache(element2DomainId);
	}

	/**
	 * Splits on '/' unless escaped as "\/". The first segment is dropped because
	 * setStartPackageIds binds it to the start package: an id path "S/B/C" gives [B, C]. The name
	 * path needs at least as many segments as the id path, or getPackage fails on get(i).
	 */
	public XmAbstractTestCasePO getAbstractTC(RQExamTestCaseTO testCaseTO, boolean correctPath) {
		List<String> packageIdPath = Arrays.asList(testCaseTO.getPackageIdPath().split("(?<!\\\\)" + "/"));
		List<String> packageNamePath = Arrays.asList(testCaseTO.getPackagePath().split("(?<!\\\\)" + "/"));

		List<String> idPath = packageIdPath.subList(1, packageIdPath.size());
		List<String> namePath = packageNamePath.subList(1, packageNamePath.size());

		// The hierarchy check runs after the packages are resolved and re-parented, but before the
		// test case is touched.
		XmPackagePO parentPackage = getPackage(testCaseTO.getExternalBaselineId(), idPath, namePath, correctPath);
		checkPackagePath(parentPackage);
		return getAbstractTC(parentPackage, testCaseTO, correctPath);
	}

	/**
	 * Binds the start package to the first segment of the sync-id path and registers it, so later
	 * sync-id lookups for that segment reuse it and the change is saved.
	 */
	public void setStartPackageIds(Long startPackageId, String packageIdPath, String externalBaselineId) {
		XmPackagePO pkgPO = (XmPackagePO) modelAPI.getElementById(startPackageId, ElementKindUtil.PACKAGE_VARIANTS, true).getDetail();
		List<String> syncIds = Arrays.asList(packageIdPath.split("(?<!\\\\)" + "/"));
		String startPackageSyncId = syncIds.get(0);

		PreparePOModification.prepare(sessionId, pkgPO);
		pkgPO.setSyncId(startPackageSyncId);
		pkgPO.setExternalBaselineId(externalBaselineId);
		registerElement(pkgPO, false);
	}

	/**
	 * Modified elements whose PO and element version both report no changed features are skipped.
	 * This excludes objects that were only read, such as parents loaded by belongsToStartPkg.
	 */
	public SaveContext createSaveContext() {
		SaveContext ctx = new SaveContext();
		ctx.addNewElements(newElements);
		for (IElementVersionPO ev : modifiedElements) {
			if (ev.getChangedFeatures().isEmpty() && ev.getElementVersion().getChangedFeatures().isEmpty())
				continue;

			ctx.addModifyElement(ev);
		}
		return ctx;
	}

	/**
	 * The lookup order is the explicit test-case id, then findElement by sync id and then by name,
	 * and finally creation. A new test case is only queued in newElements and is not saved here.
	 */
	private XmAbstractTestCasePO getAbstractTC(XmPackagePO parent, RQExamTestCaseTO testCaseTO, boolean correctPath) {

		Long testCaseId = IdUtil.asPO(testCaseTO.getExamTestCase());
		String testCaseSyncId = testCaseTO.getSyncId();
		String externalBaselineId = testCaseTO.getExternalBaselineId();
		XmAbstractTestCasePO testCasePO = null;

		if (!IdUtil.isNull(testCaseId)) {
			testCasePO = (XmAbstractTestCasePO) id2Element.get(testCaseId);
			if (testCasePO == null) {
				IElement element = modelAPI.getElementById(testCaseId, ElementKindUtil.TEST_CASE_KINDS, true);
				// Objects without a version or from another domain are ignored, and lookup falls
				// through to findElement.
				if (element.hasVersion() && Objects.equals(element.getDomainId(), domainId)) {
					testCasePO = (XmAbstractTestCasePO) element.getDetail();
					PreparePOModification.prepare(sessionId, testCasePO);
					testCasePO.setSyncId(testCaseSyncId);
					testCasePO.setExternalBaselineId(externalBaselineId);
					registerElement(testCasePO, false);
				}
			}
		}

		String testCaseName = testCaseTO.getName();
		if (testCasePO == null) {
			testCasePO = findElement(parent, testCaseSyncId, externalBaselineId, testCaseName, syncId2TC, ElementKindUtil.TEST_CASE_KINDS);
		}

		if (testCasePO != null) {
			testCasePO.setName(testCaseName);
			// An element already somewhere under the start package keeps its parent unless
			// correctPath is set; an element outside that tree is always pulled under the given
			// parent.
			if (correctPath || !belongsToStartPkg(testCasePO))
				testCasePO.setParentId(IdUtilPO.asPO(parent));

		} else {
			testCasePO = createAbstractTestCasePO(parent, testCaseName, testCaseSyncId, externalBaselineId, testCaseTO.isLegacy());
		}
		return testCasePO;
	}

	/**
	 * Each segment is resolved under the previous one, for example B under the start package and
	 * then C under B, and the deepest package is returned. An empty path returns the start package
	 * itself.
	 */
	private XmPackagePO getPackage(String externalBaselineId, List<String> packageIdPath, List<String> packageNamePath, boolean correctPath) {

		XmPackagePO parentPkg = (XmPackagePO) modelAPI.getElementById(startPkg, ElementKind.PACKAGE, true).getDetail();
		for (int i = 0; i < packageIdPath.size(); ++i) {
			String currentSyncId = packageIdPath.get(i);
			String currentPkgName = packageNamePath.get(i);
			XmPackagePO currentPkg = findElement(parentPkg, currentSyncId, externalBaselineId, currentPkgName, syncId2Pgk,
					ElementKind.PACKAGE.getSingleton());
			if (currentPkg != null) {
				currentPkg.setName(currentPkgName);
				if (correctPath || !belongsToStartPkg(currentPkg))
					currentPkg.setParentId(IdUtilPO.asPO(parentPkg));
			} else {
				// The created package comes back already saved and becomes the parent of the next
				// segment.
				currentPkg = createPackage(parentPkg, currentPkgName, currentSyncId, externalBaselineId);
			}

			parentPkg = currentPkg;
		}
		return parentPkg;
	}

	/**
	 * Recursively follows parent ids until it reaches the start package (true) or a null parent id
	 * (false). Parents not yet known are loaded and registered as modified, so later walks use the
	 * cached object and its current parent id.
	 */
	private boolean belongsToStartPkg(IElementVersionPO element) {
		Long elementId = IdUtilPO.asPO(element);
		if (startPkg.equals(elementId))
			return true;
		Long parentId = element.getParentId();
		if (IdUtil.isNull(parentId))
			return false;
		if (startPkg.equals(parentId))
			return true;
		IElementVersionPO parent = id2Element.get((parentId));
		if (parent == null) {
			parent = modelAPI.getElementById(parentId, ElementKindUtil.PACKAGE_VARIANTS, true).getDetail();
			registerElement(parent, false);
		}

		return belongsToStartPkg(parent);
	}

	/**
	 * A cache hit is returned regardless of its parent. On a sync-id match, only the first hit is
	 * used. A hit from another domain is replaced via copyDelete by its counterpart under
	 * parentPkg. Without a match, the search falls back to a child of parentPkg with the same
	 * name.
	 */
	private <T extends XmElementDetailPO> T findElement(XmPackagePO parentPkg, String syncId, String externalBaselineId, String name,
			Map<String, T> syncId2Element, Set<ElementKind> elementKinds) {

		if (syncId2Element.containsKey(syncId)) {
			return syncId2Element.get(syncId);
		}

		List<IElement> pkgs = modelAPI.findElementsBySyncId(Arrays.asList(syncId), elementKinds, true).get(syncId);
		if (pkgs != null && !pkgs.isEmpty()) {
			if (pkgs.size() > 1) {
				LOGGER.warn(LogCode.WARN_MODUL_MODELER, "Multiple %1 with SyncId %2$s found.", elementKinds.toString(), syncId);
			}
			T element = (T) pkgs.iterator().next().getDetail();
			if (!Objects.equals(element.getDomainId(), domainId)) {
				element = copyDelete(IdUtilPO.asPO(parentPkg), element);
			}
			registerElement(element, false);
			SyncIdUtil.tssSetExternalBaselineId(element, externalBaselineId);
			return element;
		}
		return findChildElement(parentPkg, name, syncId, externalBaselineId, syncId2Element, elementKinds);
	}

	/**
	 * The package is saved at once through saveOnImport, and the object read back from the first
	 * saved element is what gets registered and returned.
	 */
	private XmPackagePO createPackage(XmPackagePO parent, String name, String syncId, String externalBaselineId) {

		CreatePackageTO createdPackageTO = CreateMeta.FACTORY.createCreatePackageTO();

		createdPackageTO.setContainerElementId(IdUtilPO.asXML(parent));
		SimpleNameTO nameTO = TypesMeta.FACTORY.createSimpleNameTO();
		nameTO.setDisplayText(name);
		createdPackageTO.setName(nameTO);

		XmPackagePO packagePO = pckPOCreator.createPO(createdPackageTO);
		packagePO.setSyncId(syncId);
		packagePO.setExternalBaselineId(externalBaselineId);
		packagePO.setName(name);

		SaveContext createPkg = new SaveContext();
		createPkg.addNewElement(packagePO);

		List<IElement> createElements = changeModelAPI.saveOnImport(sessionId, createPkg);
		packagePO = (XmPackagePO) createElements.get(0).getDetail();

		registerElement(packagePO, false);
		return packagePO;
	}

	/**
	 * The legacy flag selects both the transfer object and the creator. Only the test-case POs
	 * among the creator's results receive the sync id and baseline, but every result is registered
	 * as new. The first entry is returned as the test case.
	 */
	private XmAbstractTestCasePO createAbstractTestCasePO(XmPackagePO parent, String name, String syncId, String externalBaselineId,
			boolean isLegacyTestCase) {

		CreateTestCaseBaseTO newTestCase;
		if (isLegacyTestCase) {
			newTestCase = CreateMeta.FACTORY.createCreateLegacyTestCaseTO();
		} else {
			newTestCase = CreateMeta.FACTORY.createCreateTestCaseTO();
		}

		newTestCase.setName(createNameTO(name, name));
		newTestCase.setContainerElementId(IdUtilPO.asXML(parent));

		List<IElementVersionPO> poAndAdditionals;
		if (isLegacyTestCase)
			poAndAdditionals = legacyTCPOCreator.createPOAndAdditionals((CreateLegacyTestCaseTO) newTestCase);
		else
			poAndAdditionals = tcPOCreator.createPOAndAdditionals((CreateTestCaseTO) newTestCase);

		for (IElementVersionPO po : poAndAdditionals) {
			if (po instanceof XmAbstractTestCasePO) {
				XmAbstractTestCasePO tc = (XmAbstractTestCasePO) po;
				tc.setSyncId(syncId);
				tc.setExternalBaselineId(externalBaselineId);
			}
			registerElement(po, true);
		}

		return (XmAbstractTestCasePO) poAndAdditionals.get(0);
	}

	@SuppressWarnings("unchecked")
	private <T extends XmElementDetailPO> T findChildElement(XmPackagePO parent, String name, String syncId, String externalBaselineId,
			Map<String, T> syncId2Element, Set<ElementKind> elementKinds) {
		// A parent created in this run is not in the model yet, so it cannot have stored children
		// to match.
		if (newElements.contains(parent))
			return null;
		Long parentId = IdUtilPO.asPO(parent);
		IElement children = modelAPI.findElementByParentIdAndName(parentId, name, elementKinds, true);
		if (children != null) {
			T child = (T) children.getDetail();
			IElementVersionPO knownChild = id2Element.get(IdUtilPO.asPO(child));
			if (knownChild != null) {

				if (!parentId.equals(knownChild.getParentId())) {
					// already moved elsewhere during this sync, so a new element is needed here
					return null;
				}
				// The cached instance is used so that all changes accumulate on one object.
				child = (T) knownChild;
			} else {
				PreparePOModification.prepare(sessionId, child);
			}
			// An empty sync id counts as unset. A test case bound to another sync id is rebound by
			// dropping its old cache entry.
			String oldSyncId = SyncIdUtil.tssGetSyncId(child);
			if (oldSyncId != null && !oldSyncId.isEmpty()) {

				if (child instanceof XmAbstractTestCasePO) {
					syncId2Element.remove(oldSyncId);
				} else {
					// a package already bound to another sync id is not reused
					return null;
				}
			}

			SyncIdUtil.tssSetSyncId(child, syncId);
			SyncIdUtil.tssSetExternalBaselineId(child, externalBaselineId);
			registerElement(child, false);
			return child;
		}

		return null;

	}

	/**
	 * A later registration with the same sync id overwrites the cache entry. Registering the same
	 * object twice as modified appends it twice.
	 */
	private void registerElement(IElementVersionPO element, boolean isNew) {
		id2Element.put(IdUtilPO.asPO(element), element);
		if (element instanceof XmPackagePO) {
			XmPackagePO pkg = (XmPackagePO) element;
			String syncId = pkg.getSyncId();
			if (syncId != null && !syncId.isEmpty())
				syncId2Pgk.put(syncId, pkg);
		} else if (element instanceof XmAbstractTestCasePO) {
			XmAbstractTestCasePO tc = (XmAbstractTestCasePO) element;
			String syncId = tc.getSyncId();
			if (syncId != null && !syncId.isEmpty())
				syncId2TC.put(syncId, tc);
		}
		if (isNew)
			newElements.add(element);
		else {
			if (!element.isRecording())
				PreparePOModification.prepare(sessionId, element);
			modifiedElements.add(element);
		}
	}

	/**
	 * The element is moved to parentId and the move is saved. Then every element with its sync id
	 * is searched, and the last one under parentId is returned. A missing sync id or no match
	 * fails the requireNonNull checks.
	 */
	@SuppressWarnings("unchecked")
	private <T extends XmElementDetailPO> T copyDelete(Long parentId, T element) {

		String syncId = Checks.requireNonNull(SyncIdUtil.tssGetSyncId(element));
		SaveContext copyDeleteCtxt = refactorModelAPI.moveElementsTo(sessionId, IdUtil.asXML(parentId),
				IdUtilPO.asXMLList0(new IWithElementPO[] { element }), true, new NullProgressMonitor());
		changeModelAPI.saveOnImport(sessionId, copyDeleteCtxt);

		List<IElement> syncedElements = modelAPI.findElementsBySyncId(Arrays.asList(syncId), ElementKindUtil.SYNCHRONIZED_ELEMENT_KINDS, true)
				.get(syncId);
		T copiedElement = null;
		for (IElement syncedElement : Checks.requireNonNull(syncedElements)) {
			if (Objects.equals(syncedElement.getParentId(), parentId)) {
				copiedElement = (T) syncedElement.getDetail();
			}
		}

		return Checks.requireNonNull(copiedElement);
	}

	/**
	 * The first loop walks up through id2Element from the given package, building a root-first
	 * list. It stops at the first parent that is not cached and throws if an id repeats. The
	 * second loop throws if a package's recorded old parent id (oldParentId) is the package itself
	 * or any package below it. For example, if the old chain start→B→C becomes start→C→B, the list
	 * [start, C, B] has C's old parent B below C, so it throws.
	 */
	private void checkPackagePath(XmPackagePO pkgToCheck) {
		List<IElementVersionPO> pkgs = new ArrayList<>();
		Set<Long> visitedIds = new HashSet<>();

		IElementVersionPO currentPkg = pkgToCheck;
		while (currentPkg != null) {
			if (!visitedIds.add(IdUtilPO.asPO(currentPkg))) {
				throw new RequirementsSynchronizationException(
						"Order in Package hirarchy has been reversed. Please make sure, that the start package is not the child of one of the synchronized packages");
			}
			pkgs.add(0, currentPkg);
			Long parentId = currentPkg.getParentId();
			currentPkg = (parentId != null) ? id2Element.get(parentId) : null;
		}

		for (int i = 0; i < pkgs.size(); i++) {
			IElementVersionPO pkg = pkgs.get(i);
			Long oldParentId = (Long) pkg.getElementVersion().getOldValue(13);
			if (oldParentId != null) {
				for (int j = i; j < pkgs.size(); j++) {
					if (oldParentId.equals(IdUtilPO.asPO(pkgs.get(j)))) {
						throw new RequirementsSynchronizationException(
								"Order in Package hirarchy has been reversed. Unable to revert the right Package order");
					}
				}
			}
		}
	}

	/**
	 * Returns the live list, which later registrations keep extending.
	 */
	public List<IElementVersionPO> getModifiedElements() {
		return modifiedElements;
	}
}
