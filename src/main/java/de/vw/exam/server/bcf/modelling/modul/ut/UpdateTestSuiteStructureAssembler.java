package de.vw.exam.server.bcf.modelling.modul.ut;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataEntrySO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.base.PackageTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.FullnameTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTMetaDataTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTPackageTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTSystemConfigTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTTestSuiteDataTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTTestSuiteTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTUpdateTestSuiteCTO;
import de.vw.exam.shared.ws1.updatetestsuite.UpdateTestSuiteMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assembles the statements with contained packages and top test suite definition from the
 * data model.
 * 
 * <br>Also assembles the basic test suite.
 */
public class UpdateTestSuiteStructureAssembler extends UpdateTestSuiteElementTOAssembler {

	/** ID of the basic test suite (used to initialize each test suite)*/
	private final Long basicTestSuiteId;
	/** The basic test suite element */
	private final IElement basicTestSuite;
	/** contains the suffix that test suite names will get */
	private String suiteSuffix = "_SUITE";

	/**
	 * Resolves the basic test suite once per assembler. Every package without its own suite later
	 * gets it as its only base.
	 */
	public UpdateTestSuiteStructureAssembler(
			String sessionId,
			HasModelAPI hasModelAPI) {
		
		super(sessionId, hasModelAPI);
		this.basicTestSuiteId = SpecialElementIdGetter.getBasicTestSuiteId(modelAPI);
		this.basicTestSuite = modelAPI.getElementById(
				basicTestSuiteId, ElementKind.TEST_SUITE, false);
	}

	/**
	 * Assembles the structural data of the given packages and a statement ID.
	 * 
	 * @param packageIds String xml IDs
	 * @param selStmt the currently used selection statement; may be null 
	 */
	public List<RefContextTO> getStructure(
			List<String> packageIds,
			XmAttachmentPO selStmt) {
		
		List<RefContextTO> result = new ArrayList<RefContextTO>();
		
		Set<Long> toCheckVisibility = new HashSet<Long>();
		toCheckVisibility.add(IdUtilPO.asPO(selStmt));
		toCheckVisibility.addAll(IdUtil.xmlAsPOList0(packageIds));
		// The set can hold NULLID_PO, for example for a null statement. It is removed so only real
		// element IDs reach the visibility check.
		toCheckVisibility.remove(IdUtil.NULLID_PO);
		AuthModelHolder.getAuthModel().checkVisible(toCheckVisibility);

		// Must be set before the loop because getPackage reads this field. A statement named
		// "Nightly" gives the suffix "_Nightly".
		if (selStmt != null) {
			suiteSuffix = "_" + selStmt.getName();
		} else {
			suiteSuffix = "_SUITE";
		}

		for (String packageId : packageIds) {

			RefContextTO contextTO = AnyEditorMeta.FACTORY.createRefContextTO();
			UTUpdateTestSuiteCTO cto = UpdateTestSuiteMeta.FACTORY.createUTUpdateTestSuiteCTO();

			Long pkgIdLong = IdUtil.asPO(packageId);
			UTPackageTO rootPackage = getPackage(pkgIdLong, contextTO, selStmt);
			// Null means no qualifying test suite package below. The root is still delivered as a
			// bare package without a test suite, so every requested ID yields exactly one context.
			if (rootPackage == null) {
				IElement packagePO = modelAPI.getElementById(pkgIdLong, ElementKindUtil.PACKAGE_VARIANTS, false);
				UTPackageTO utPkgTO = UpdateTestSuiteMeta.FACTORY.createUTPackageTO();
				PackageTO pkgTO = BaseMeta.FACTORY.createPackageTO();
				fillElementTO(pkgTO, packagePO.getElementKind(), packagePO);
				utPkgTO.setPkgId(pkgTO.getId());
				rootPackage = utPkgTO;
				contextTO.getContainedElementsPool().add(pkgTO);
			}
			cto.setRoot(rootPackage);
			cto.setSortAlphabetically(false);
			cto.setRootPackageFullname(getFullNameTO(packageId));
			cto.setRootTestSuiteBeschreibung("");
			cto.setRootTestSuiteDescription("");
			// add the metadata from the basic test suite to a newly creatable empty test
			// suite
			cto.getMetadata().addAll(getBasicTSMetadatas());

			// Context and CTO reference each other, so both links are set.
			contextTO.setContextResident(cto);
			cto.setContext(contextTO);

			result.add(contextTO);
		}

		return result;
	}

	/**
	 * Assembles the metadata from the basic test suite.
	 */
	private List<UTMetaDataTO> getBasicTSMetadatas() {
		// Builds new TO objects on every call, so each package's CTO gets its own metadata list.
		List<UTMetaDataTO> metadatas = new ArrayList<UTMetaDataTO>();

		XmElementDetailPO basicTestSuitePO = modelAPI.getElementById(
				basicTestSuiteId, ElementKind.TEST_SUITE, true).getDetail();

		// Prepare the metaData retrieval
		IFullNameFetcher fullname = new FullNameModelAPIFetcher(modelAPI, basicTestSuitePO);
		TUMetaDataSO metaDataSO = SOGetterSetter.getMetaDataSO(fullname, basicTestSuitePO);
		for (TUMetaDataEntrySO entrySO : metaDataSO.getMeta()) {
			UTMetaDataTO metadata = UpdateTestSuiteMeta.FACTORY.createUTMetaDataTO();
			metadata.setKey(entrySO.getKey());
			metadata.setValue(entrySO.getValue());
			metadatas.add(metadata);
		}

		return metadatas;
	}

	/**
	 * Returns the corresponding {@link UTPackageTO} of this package ID, if it contains
	 * a test suite somewhere in its package hierarchy.
	 *
	 * @param packageId
	 * @param context will receive resident elements 
	 * @param selStmt the currently used selection statement; may be null
	 * @return null, if there is no such test suite somewhere in the sub package hierarchy
	 */
	private UTPackageTO getPackage(
			Long packageId,
			RefContextTO context,
			XmAttachmentPO selStmt) {
		
		// get the package object
		IElement packagePO = modelAPI.getElementById(packageId, ElementKindUtil.PACKAGE_VARIANTS, false);

		String testSuiteName = getTestSuiteName(packagePO.getName(), this.suiteSuffix);

		Map<Long, IElement> childPackages = modelAPI.findElementsByParentId(
				packageId, ElementKindUtil.PACKAGE_VARIANTS, false);
		// A package without sub-packages never becomes a node itself. It can only make its parent
		// qualify through getChildPackageWithTCs.
		if (childPackages.isEmpty()) {
			return null;
		}
		// Visibility of all children is checked before any of them is recursed into.
		AuthModelHolder.getAuthModel().checkVisible(childPackages.keySet());

		List<UTPackageTO> children = new ArrayList<UTPackageTO>();
		for (IElement pkg : childPackages.values()) {
			UTPackageTO child = getPackage(pkg.getPOId(), context, selStmt);
			if (child != null) {
				children.add(child);
			}
		}
		// check, if the package(s) has a test case to assign
		if (children.isEmpty()) {

			// Reached only when no child package qualifies. The map is used just for its
			// emptiness.
			Map<XmPackagePO, List<XmAbstractTestCasePO>> childPackageIdsWithTCs =
					getChildPackageWithTCs(packageId, selStmt);
			if (childPackageIdsWithTCs.isEmpty()) {
				return null;
			}
		}

		UTPackageTO utPkgTO = UpdateTestSuiteMeta.FACTORY.createUTPackageTO();
		PackageTO pkgTO = BaseMeta.FACTORY.createPackageTO();
		fillElementTO(pkgTO, packagePO.getElementKind(), packagePO);
		utPkgTO.setPkgId(pkgTO.getId());

		utPkgTO.getChildren().addAll(children);

		// search between the packages children for the test suite
		IElement testSuitePO = modelAPI.findElementByParentIdAndName(
				packageId, testSuiteName,
				ElementKind.TEST_SUITE.getSingleton(), false);

		UTTestSuiteDataTO testSuiteTO = UpdateTestSuiteMeta.FACTORY.createUTTestSuiteDataTO();

		// If no suite with the expected name exists, a suite is proposed with the basic test suite
		// as its only base and intended base, and no suite element is set.
		if (testSuitePO != null) {

			// We found the test suite in the model!
			fillTestSuite(testSuiteTO, testSuitePO, context);

		} else {

			UTTestSuiteTO baseTO = createUTTestSuiteTO(context, basicTestSuite);
			testSuiteTO.getBaseTestSuites().add(baseTO);
			testSuiteTO.getIntendedBaseTestSuites().add(baseTO.getId());
		}

		utPkgTO.setTestsuite(testSuiteTO);

		// Added after the recursive calls, so the pool lists child packages before their parents.
		context.getContainedElementsPool().add(pkgTO);

		return utPkgTO;
	}

	/**
	 * context may be null. In that case nothing is pooled and no existing TO is reused.
	 */
	protected void fillTestSuite(UTTestSuiteDataTO testSuiteTO, IElement testSuitePO, RefContextTO context) {
		Map<Long, IElement> sysConfigs = modelAPI.findElementsRelatedFrom(
				Collections.singleton(testSuitePO.getPOId()),
				RelationKind.TEST_SUITE_DEFAULT_SYSTEM_CONFIG.getSingleton(),
				ElementKind.SYSTEM_CONFIGURATION.getSingleton(), false);
		AuthModelHolder.getAuthModel().checkVisible(sysConfigs.keySet());
		for (IElement sysConfigPO : sysConfigs.values()) {
			UTSystemConfigTO sysConfigTO = getSystemConfigTO(sysConfigPO);
			testSuiteTO.getSystemConfigurations().add(sysConfigTO);
			if (context != null) {
				context.getContainedElementsPool().add(sysConfigTO);
			}
		}
		// we maybe need to create base test suites, too
		Map<Long, IElement> bases = modelAPI.findElementsRelatedFrom(
				Collections.singleton(testSuitePO.getPOId()),
				RelationKind.TEST_SUITE_INHERITANCE.getSingleton(),
				ElementKind.TEST_SUITE.getSingleton(), false);
		AuthModelHolder.getAuthModel().checkVisible(bases.keySet());
		for (IElement basePO : bases.values()) {
			UTTestSuiteTO baseTO = createUTTestSuiteTO(context, basePO);
			testSuiteTO.getBaseTestSuites().add(baseTO);
			testSuiteTO.getIntendedBaseTestSuites().add(baseTO.getId());
		}
		// then create also the test suite itself
		UTTestSuiteTO thisTO = createUTTestSuiteTO(context, testSuitePO);
		testSuiteTO.setSuite(thisTO);
	}

	/**
	 * Returns the TO already in the context under this XML ID, or builds it together with all
	 * suites it inherits from. It is pooled only after its bases, so ancestors come before it in
	 * the pool.
	 */
	protected UTTestSuiteTO createUTTestSuiteTO(RefContextTO context, IElement basePO) {
		Long basePOId = basePO.getPOId();
		String baseTOId = IdUtil.asXML(basePOId);
		// Any context element with this ID is taken to be a test suite TO.
		ModelElementTO other = context != null ? context.get(baseTOId) : null;
		if (other != null) {
			return (UTTestSuiteTO) other;
		}
		UTTestSuiteTO baseTO = UpdateTestSuiteMeta.FACTORY.createUTTestSuiteTO();
		fillElementTO(baseTO, ElementKind.TEST_SUITE, basePO);
		baseTO.setFullname(getFullNameTO(basePO));
		if (basePO.getPOId().equals(basicTestSuiteId)) {
			baseTO.setBasicTestSuite(true);
		} else {
			baseTO.setBasicTestSuite(false);
		}
		Map<Long, IElement> baseBasePOs = modelAPI.findElementsRelatedFrom(
				IdUtil.asPOList0(basePOId),
				RelationKind.TEST_SUITE_INHERITANCE.getSingleton(),
				ElementKind.TEST_SUITE.getSingleton(), false);
		AuthModelHolder.getAuthModel().checkVisible(baseBasePOs.keySet());
		for (IElement baseBasePO : baseBasePOs.values()) {
			baseTO.getBaseTestSuites().add(createUTTestSuiteTO(context, baseBasePO));
		}
		if (context != null) {
			context.getContainedElementsPool().add(baseTO);
		}
		return baseTO;
	}

	protected UTSystemConfigTO getSystemConfigTO(IElement sysConfigPO) {
		UTSystemConfigTO sysConfigTO = UpdateTestSuiteMeta.FACTORY.createUTSystemConfigTO();
		fillElementTO(sysConfigTO, ElementKind.SYSTEM_CONFIGURATION, sysConfigPO);
	
		FullnameTO fullName = getFullNameTO(sysConfigPO);
		sysConfigTO.setFullname(fullName);
		
		return sysConfigTO;
	}

	
}
