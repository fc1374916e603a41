/*
 * Turns the package tree of a UTUpdateTestSuiteCTO into TestSuiteRepresentation objects, one for
 * each package that carries test suite data. The tree is walked depth-first, and each suite is
 * appended only after its children's suites, so the root's suite comes last. In each suite, one
 * group per child package calls either that child's test cases or the groups of the child's suite,
 * and an "execute" group calls all of the suite's groups. After building, all elements called by
 * the groups are looked up: visible-check failures on versioned ones raise an exception, while
 * calls to elements without a version are deleted. The fields testSuites, metadatas and
 * suiteSuffix are reset by assemble and read during recursion.
 */
package de.vw.exam.server.bcf.modelling.modul.ut;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.authorization.api.DataAccessAuthorizationException;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.po.testexecution.XmTestGroupPO;
import de.vw.exam.server.data.design.so.tg.TGGroupSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.updatetestsuite.UTMetaDataTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTPackageTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTSystemConfigTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTTestSuiteDataTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTTestSuiteTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTUpdateTestSuiteCTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class UpdateTestSuiteRefactorAssembler extends UpdateTestSuiteElementTOAssembler {

  /**
   * Name of the group added last to each suite, which calls every other group of that suite.
   */
  private static final String EXECUTE = "execute";

  /**
   * Filled in post-order by createTestSuitesOfPackage; assemble returns this same list, so a later
   * assemble call clears what an earlier call returned.
   */
  private final List<TestSuiteRepresentation> testSuites;

  private final Map<String, String> metadatas;

  /**
   * Appended to capitalized package names; assemble sets it again on every call.
   */
  private String suiteSuffix = "_SUITE";

  public UpdateTestSuiteRefactorAssembler(final String sessionId, final HasModelAPI hasModelAPI) {
    super(sessionId, hasModelAPI);
    testSuites = new ArrayList<>();
    metadatas = new HashMap<>();
  }

  public List<TestSuiteRepresentation> assemble(final UTUpdateTestSuiteCTO cto, XmAttachmentPO selStmt,
      boolean removeNotCalled) {
    // Cleared so results of an earlier assemble on this instance do not leak into this one.
    testSuites.clear();
    metadatas.clear();

    if (selStmt != null) {
      // A selection statement named "Smoke" gives suffix "_Smoke", so package "brake" becomes
      // suite "Brake_Smoke".
      suiteSuffix = "_" + selStmt.getName();
    } else {
      suiteSuffix = "_SUITE";
    }

    // Duplicate keys keep the value of the last entry.
    for (final UTMetaDataTO metaDataTO : cto.getMetadata()) {
      metadatas.put(metaDataTO.getKey(), metaDataTO.getValue());
    }

    // Main part: objects are collected
    createTestSuitesOfPackage(cto.getRoot(), cto.isSortAlphabetically(), selStmt, removeNotCalled);

    // collect the ids of all elements called by the test groups
    List<String> allCalledIds = new ArrayList<>();
    List<String> idsToRemove = new ArrayList<>();
    for (TestSuiteRepresentation testSuite : testSuites) {
      List<XmTestGroupPO> allGroupPOs = testSuite.getAllGroupPOs();
      for (XmTestGroupPO g : allGroupPOs) {
        // Each group's structured content is read through a full-name fetcher so that its calls
        // can be listed by called element id.
        IFullNameFetcher fullNameGroup = new FullNameModelAPIFetcher(modelAPI, g);
        TGGroupSO groupSO = SOGetterSetter.getGroupSO(fullNameGroup, g);
        groupSO.getCalled().forEach(c -> allCalledIds.add(c.getCalledElementId()));
      }
    }

    // All called ids are resolved in one lookup, whose values are then split by whether they have
    // a version.
    Map<Long, IElement> map = modelAPI.findElementsById(IdUtil.xmlAsPOList1(allCalledIds), null, false);

    // check visibility
    Set<Long> invisibleElements = AuthModelHolder.getAuthModel().isVisible(IdUtil.xmlAsPOList1(allCalledIds));
    // Only versioned elements that fall in the set returned by isVisible are reported; all such
    // ids go into one exception.
    List<String> invisibleIds = map.values().stream().filter(e -> e.hasVersion())
        .filter(e -> invisibleElements.contains(e.getId())).map(e -> IdUtil.asXML(e.getId()))
        .collect(Collectors.toList());
    if (!invisibleIds.isEmpty()) {
      throw new DataAccessAuthorizationException(AuthRight.VISIBLE, invisibleIds);
    }

    // check if we need to remove invalid references

    idsToRemove.addAll(
        map.values().stream().filter(e -> !e.hasVersion()).map(e -> IdUtil.asXML(e.getId())).collect(Collectors.toList()));
    // Ids of called elements without a version are removed from the calls of every suite.
    testSuites.forEach(ts -> ts.deleteCalls(idsToRemove));

    if (testSuites.size() > 0) {
      // The root package's suite is the last one added, because each package is appended after all
      // its children; for root R with children A and B the list is A, B, R.
      final TestSuiteRepresentation rootTestSuite = testSuites.get(testSuites.size() - 1); 
      rootTestSuite.setDescriptions(cto.getRootTestSuiteDescription(), cto.getRootTestSuiteBeschreibung());
    }

    return testSuites;
  }

  /**
   * Recursively iterates over a hierarchy of packages from bottom to top and
   * assembles a TestSuiteRepresentation object for each package.
   *
   * @param pkg - The root package for which to create a test suite
   * @return the list of {@link XmTestGroupPO} created for the package and its
   *         sub-packages.
   */
  private List<XmTestGroupPO> createTestSuitesOfPackage(final UTPackageTO pkg, boolean sortAlphabetically,
      XmAttachmentPO selStmt, boolean removeNotCalled) {

    // A package without test suite data yields no suite and no groups, and its whole subtree is
    // skipped, since its children are never visited.
    if (pkg == null || pkg.getTestsuite() == null) {
      return new ArrayList<>();
    }

    final Long pkgId = IdUtil.asPO(pkg.getPkgId());

    IElement pkgPO = modelAPI.getElementById(pkgId, ElementKindUtil.PACKAGE_VARIANTS, false);

    // create test suite for current package
    final TestSuiteRepresentation testSuiteRep = new TestSuiteRepresentation(pkgId, getTestSuiteName(pkgPO.getName(), suiteSuffix), sessionId,
        hasModelAPI);

    // add test cases
    Map<XmPackagePO, List<XmAbstractTestCasePO>> pkgToTestCases = getChildPackageWithTCs(pkgId, selStmt);

    // One group per child package that still has selected test cases, named after that package and
    // calling those test cases.
    for (Map.Entry<XmPackagePO, List<XmAbstractTestCasePO>> entry : pkgToTestCases.entrySet()) {
      String pkgName = entry.getKey().getName();
      List<XmAbstractTestCasePO> testCasesToCall = new ArrayList<>();
      for (XmAbstractTestCasePO testCaseToCall : entry.getValue()) {
        testCasesToCall.add(testCaseToCall);
      }
      testSuiteRep.addCallsToTestGroup(pkgName, null, testCasesToCall, removeNotCalled);
    }

    // iterate over child packages and add there test groups as well
    for (final UTPackageTO childPackage : pkg.getChildren()) {

      final Long childPkgId = IdUtil.asPO(childPackage.getPkgId());

      // Each child package id is passed to the visibility check before the child is read or
      // recursed into.
      AuthModelHolder.getAuthModel().checkVisible(Collections.singleton(childPkgId));

      final IElement childPkgPO = modelAPI.getElementById(childPkgId, ElementKindUtil.PACKAGE_VARIANTS, false);

      final String name = childPkgPO.getName();
      // recursively create the test suites of the child package
      final List<XmTestGroupPO> testGroupsToCall = createTestSuitesOfPackage(childPackage, sortAlphabetically, selStmt,
          removeNotCalled);
      // The child's groups, returned by the recursive call, are called from a group named after
      // the child package; a child without suite data contributes an empty list.
      testSuiteRep.addCallsToTestGroup(name, testGroupsToCall, null, removeNotCalled);
    }

    final UTTestSuiteDataTO testSuiteTO = pkg.getTestsuite();

    final List<String> parentTestSuites = new ArrayList<>();
    // Ids of base test suites are passed on only when at least one is given; the same holds for
    // system configurations below.
    for (final UTTestSuiteTO parent : testSuiteTO.getBaseTestSuites()) {
      parentTestSuites.add(parent.getId());
    }
    if (!parentTestSuites.isEmpty()) {
      testSuiteRep.addParentTestSuites(parentTestSuites);
    }

    // add system configurations

    List<String> sysConfigs = new ArrayList<>();
    for (final UTSystemConfigTO sysConfig : testSuiteTO.getSystemConfigurations()) {
      sysConfigs.add(sysConfig.getId());
    }
    if (!sysConfigs.isEmpty()) {
      testSuiteRep.addSystemConfiguration(sysConfigs);
    }

    // Writes the metadata collected in assemble from the request, only for suites whose data asks
    // for it.
    if (testSuiteTO.isWriteMetadata()) {
      testSuiteRep.addMetadata(metadatas);
    }

    // Taken before the execute group is added, so the execute group calls the groups added so far
    // and not itself.
    List<XmTestGroupPO> testGroups = testSuiteRep.getAllGroupPOs();

    testSuiteRep.addCallsToTestGroup(EXECUTE, testGroups, null, removeNotCalled);

    // Sorting runs after the execute group exists, so that group is sorted along with the rest.
    if (sortAlphabetically) {
      testSuiteRep.sort();
    }
    // Appended after all recursive calls have returned, which puts children before parents in
    // testSuites.
    testSuites.add(testSuiteRep);

    // These groups become the targets of the parent's group for this package.
    return testGroups;
  }

}
