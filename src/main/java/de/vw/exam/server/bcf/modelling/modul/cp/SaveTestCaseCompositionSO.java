/*
 * Turns incoming test composition CTOs into composition SOs for the base save logic. Each CTO's
 * call tree is copied node by node into call SOs. A call with a non-empty assigned parameter set
 * is checked for a flow-parameterized-by-parameter-set relation between its test flow and that
 * set. When the relation is missing, CheckFailedException is thrown with the full name of the
 * composition being converted, whose id convert keeps in a field.
 */
package de.vw.exam.server.bcf.modelling.modul.cp;

import de.vw.exam.server.bcf.modelling.modul.SaveSOBase;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.so.cp.CPCallSO;
import de.vw.exam.server.data.design.so.cp.CPCompositionSO;
import de.vw.exam.server.data.design.so.cp.CpMeta;
import de.vw.exam.server.shared.common.exception.CheckFailedException;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.composition.CPComposedCallTO;
import de.vw.exam.shared.ws1.composition.CPTestCaseCompositionCTO;

import java.util.ArrayList;
import java.util.List;

public class SaveTestCaseCompositionSO extends SaveSOBase<CPTestCaseCompositionCTO, CPCompositionSO> {
  /**
   * Id of the composition being converted; checkCall reads it for the error's full name.
   */
  private String currentElementId;

  public SaveTestCaseCompositionSO(String sessionId, HasChangeModelAPI hasChangeModelAPI) {
    super( sessionId, ElementKind.TEST_COMPOSITION, ElementKind.TEST_COMPOSITION.getSingleton(), hasChangeModelAPI );
    currentElementId = "";
  }

  @Override
  protected List<CPCompositionSO> convert(List<CPTestCaseCompositionCTO> ctos) {

    List<CPCompositionSO> compositionSOs = new ArrayList<CPCompositionSO>();
    for (CPTestCaseCompositionCTO cto : ctos) {
      // Set before assembling, so a failing check names this composition and not the one before
      // it.
      currentElementId = cto.getId();
      compositionSOs.add( assembleCompositionSO( cto ) );
    }
    return compositionSOs;

  }

  private CPCompositionSO assembleCompositionSO(CPTestCaseCompositionCTO cto) {
    CPCompositionSO so = CpMeta.FACTORY.createCPCompositionSO();
    // The whole call tree hangs under the root call.
    so.setRoot( assembleCallSO( cto.getRootCall() ) );
    return so;
  }

  private CPCallSO assembleCallSO(CPComposedCallTO callTO) {
    CPCallSO callSO = CpMeta.FACTORY.createCPCallSO();
    callSO.setCallID( callTO.getCallID() );
    // The referred test flow is read without a null check, unlike the parameter set below.
    callSO.setTestFlowId( callTO.getReferredTestFlow().getId() );
    if (callTO.getAssignedParameterSet() != null) {
      String parameterSetId = callTO.getAssignedParameterSet().getId();
      callSO.setParameterSetId( parameterSetId );
      // An empty id is stored without a check; only a non-empty one must match a relation.
      if (!parameterSetId.isEmpty()) {
        checkCall( callSO );
      }
      // the else case, where assignedParameterSetId is empty, will be handled by the validation

    }
    // else assignedParameterSet could be null after deleting a package, which has the parameterSet

    for (CPComposedCallTO childCallTO : callTO.getCalled()) {
      // Depth-first copy: a call is checked before its children, so the first failing call in
      // pre-order stops the conversion of all compositions.
      callSO.getCalled().add( assembleCallSO( childCallTO ) );
    }

    return callSO;
  }

  private void checkCall(CPCallSO callSO) {
    String testFlowId = callSO.getTestFlowId();
    String parameterSetId = callSO.getParameterSetId();

    IModelAPI modelAPI = hasChangeModelAPI.modelAPI();

    // Looks for the relation from the call's test flow to its parameter set.
    List<XmElementRelationPO> parameterizeRelations =
      modelAPI.findRelation( IdUtil.asPO( testFlowId ), IdUtil.asPO( parameterSetId ),
        RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET );

    // No matching relation means the set is no longer a parameterization of the flow, and the call
    // is rejected.
    if (parameterizeRelations.isEmpty()) {
      String reason =
        "Error in TestComposition. No parameterize relation between TestFlow '" + testFlowId
          + "' and assigned ParameterSet '" + parameterSetId
          + "' found. Reopen the TestComposition and try again";
      // The error names the composition being saved, not the flow or the set.
      FullNameModelAPIFetcher fullname = new FullNameModelAPIFetcher( modelAPI, currentElementId );
      throw new CheckFailedException( fullname.fullName(), reason );
    }

  }
}
