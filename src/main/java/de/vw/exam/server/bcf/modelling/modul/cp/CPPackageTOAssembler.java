/*
 * Lists the packages whose parameter sets parameterize a given test flow, each package carrying
 * its matching sets. The flow is checked for visibility and deletion first, then its sets are
 * found over the flow-parameterized-by-parameter-set relation and their visibility is gathered.
 * Sets that pass are grouped by parent element. The package TO for a parent is built once, on its
 * first set, and every set entry is built by the composition assembler held in the field.
 */
package de.vw.exam.server.bcf.modelling.modul.cp;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.composition.CPPackageTO;
import de.vw.exam.shared.ws1.composition.CompositionMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CPPackageTOAssembler extends ElementTOAssembler {

  /**
   * Builds the parameter set entries added to each package, so they match those of the composition
   * load.
   */
  private TestCaseCompositionCTOAssembler testCaseCPAssembler;

  public CPPackageTOAssembler( String sessionId, HasModelAPI hasModelAPI ) {
    super( sessionId, hasModelAPI );
    testCaseCPAssembler = new TestCaseCompositionCTOAssembler( sessionId, this.hasModelAPI );
  }

  /**
   * assembles a List of all PackageName / Parameterset combinations that are assigned to a TestFlow
   */
  public List<CPPackageTO> assemble(String testFlowId) {

    List<CPPackageTO> result = new ArrayList<CPPackageTO>();
    List<Long> poId = IdUtil.asPOList0( testFlowId );

    // Both checks run on the flow before the model is queried for its sets.
    AuthModelHolder.getAuthModel().checkVisible( poId );
    AuthModelHolder.getAuthModel().checkDeleted( poId );

    // feed id of testFlow to find a parameterSet that is parameterized by
    Map<Long, IElement> relatedFrom =
      modelAPI.findElementsRelatedFrom( poId, RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET.getSingleton(),
        ElementKind.PARAMETER_SET.getSingleton(), false );

    // Runs before the loop so the isVisible checks there have the found sets' visibility at hand.
    AuthModelHolder.getAuthModel().collectVisibilities( relatedFrom.keySet(), relatedFrom );

    // Keyed by parent id: sets A and B under parent 7 and C under parent 9 give two package TOs,
    // the first holding two sets. The result follows the iteration order of relatedFrom.
    Map<Long, CPPackageTO> packageTOMap = new HashMap<Long, CPPackageTO>();

    for (Map.Entry<Long, IElement> entry : relatedFrom.entrySet()) {
      Long psId = entry.getKey();
      IElement element = entry.getValue();

      // Sets without a version or not visible are dropped, so a package appears only if at least
      // one of its sets passes.
      if (element.hasVersion() && isVisible( psId )) {

        Long parentId = element.getParentId();
        CPPackageTO packageTO = packageTOMap.get( parentId );

        if (packageTO == null) {
          packageTO = CompositionMeta.FACTORY.createCPPackageTO();
          packageTO.setFullname( getPackageName( element ) );
          // The package element is loaded once per parent and fills the TO's common element data.
          IElement packagePO = modelAPI.getElementById( parentId, ElementKindUtil.PACKAGE_VARIANTS, false );
          fillElementTO( packageTO, ElementKind.PACKAGE, packagePO );
          packageTOMap.put( parentId, packageTO );

          result.add( packageTO );
        }

        // construct Parameter Assignments
        packageTO.getParameterSets().add( testCaseCPAssembler.assembleParameterSetTO( element ) );
      }
    }
    return result;
  }

}
