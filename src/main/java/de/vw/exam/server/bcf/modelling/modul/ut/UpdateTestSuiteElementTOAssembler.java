/*
 * Builds, for one package, a map from each of its direct child packages to the test cases directly
 * under that child. An optional selection statement attachment is downloaded as text and compiled
 * once, and then only test cases that it selects are kept. The child package ids and each child's
 * test case ids go through the visibility check before their contents are used. Compile or
 * evaluation errors in the expression are logged and turned into an IllegalParameterException for
 * the update-test-suite operation. A helper also derives suite names from package names.
 */
package de.vw.exam.server.bcf.modelling.modul.ut;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.ca.ClassificationSessionFacade;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.modelapi.util.AttachmentDownloadUtil;
import de.vw.exam.server.shared.tagger.compiler.CompilerFactory;
import de.vw.exam.server.shared.tagger.compiler.ITaggerCompiler;
import de.vw.exam.shared.common.tagger.EvaluationException;
import de.vw.exam.shared.common.tagger.InvalidSyntaxException;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateTestSuiteElementTOAssembler extends ElementTOAssembler{

  public UpdateTestSuiteElementTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
    super(sessionId, hasModelAPI);
  }

  /**
   * Capitalizes only the first character and appends the suffix, so "brake" with "_SUITE" gives
   * "Brake_SUITE"; name must be non-empty, since substring(0, 1) needs one character.
   */
  protected String getTestSuiteName(String name, String suiteSuffix) {
    String tsName = name.substring(0, 1).toUpperCase() + name.substring(1, name.length()) + suiteSuffix;
    return tsName;
  }

  protected Map<XmPackagePO, List<XmAbstractTestCasePO>> getChildPackageWithTCs(final Long packageId,
      XmAttachmentPO selStmt) {
    Map<XmPackagePO, List<XmAbstractTestCasePO>> result = new HashMap<>();

    final Map<Long, IElement> childrenOfRootPkg = modelAPI.findElementsByParentId(packageId, ElementKindUtil.PACKAGE_VARIANTS, true);
    // The ids of all child packages are checked for visibility before any of their test cases are
    // looked up.
    AuthModelHolder.getAuthModel().checkVisible(childrenOfRootPkg.keySet());

    try {
      ITaggerCompiler compiler = null;
      // With no selection statement the compiler stays null, and the filter below keeps every test
      // case.
      if (selStmt != null) {
        String expression = new AttachmentDownloadUtil(modelAPI).downloadAsString(selStmt);
        compiler = CompilerFactory.createCompiler(modelAPI, expression);
      }

      for (final IElement childOfRootPkg : childrenOfRootPkg.values()) {
        final Map<Long, IElement> testCases = modelAPI.findElementsByParentId(childOfRootPkg.getPOId(),
            ElementKindUtil.TEST_CASE_KINDS, true);
        AuthModelHolder.getAuthModel().checkVisible(testCases.keySet());

        List<XmAbstractTestCasePO> testCasePOs = new ArrayList<>();

        for (IElement testCase : testCases.values()) {
          // The compiler is evaluated on each test case's detail object, and unselected test cases
          // are skipped.
          if (compiler != null && !compiler.select(testCase.getDetail())) {
            continue;
          }
          testCasePOs.add((XmAbstractTestCasePO) testCase.getDetail());
        }

        // Child packages left with no test cases after filtering are not put in the map, so a
        // package with no matches yields an empty map.
        if (!testCasePOs.isEmpty()) {
          result.put((XmPackagePO) childOfRootPkg.getDetail(), testCasePOs);
        }
      }

      return result;
    } catch (EvaluationException | InvalidSyntaxException e) {
      ExamLogger.getLogger(ClassificationSessionFacade.class).warn(LogCode.WARN_MODUL_CA_SYNTAX, e,
          "Syntax error in SelectionStatement.");
      throw new IllegalParameterException(RejectedOperation.UPDATE_TEST_SUITE, "Syntax error in SelectionStatement.");
    }
  }
}
