/*
 * Builds the parameter class containers of one parameter set, each listing parameter values tagged
 * by where they come from. addParams first reads the set's own instances as DEFINED_HERE values,
 * then walks the inheritance relation level by level to add INHERITED values or mark own values as
 * OVERWRITTEN. While doing so it records every parameter and class id in two instance fields. fill
 * then loads those elements in bulk, fills the TOs from them and sorts each container's values by
 * parameter ordinal. The id sets are never cleared, so one instance serves one assemble call.
 */
package de.vw.exam.server.bcf.modelling.modul.cp;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterPO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterSetPO;
import de.vw.exam.server.data.design.so.pm.PMInstanceSO;
import de.vw.exam.server.data.design.so.pm.PMParameterSetSO;
import de.vw.exam.server.data.design.so.pm.PMValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.composition.CPParameterContainerTO;
import de.vw.exam.shared.ws1.composition.CPParameterTO;
import de.vw.exam.shared.ws1.composition.CPValueOrigin;
import de.vw.exam.shared.ws1.composition.CompositionMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.ECollections;

public class CPParameterContainerTOAssembler extends ElementTOAssembler {

  /**
   * Ids of every parameter that got a TO, added by createCPParameterTO; fill loads them all in one
   * call.
   */
  private final Set<Long> parameterIds = new HashSet<Long>();

  /**
   * Ids of every class that got a container, from the own set or from inheritance; fill loads them
   * in one call.
   */
  private final Set<Long> parameterContainerIds = new HashSet<Long>();

  public CPParameterContainerTOAssembler( String sessionId, HasModelAPI hasModelAPI ) {
    super( sessionId, hasModelAPI );
  }

  /**
   * Order matters: addParams must finish collecting ids before fill loads and fills the elements.
   */
  public List<CPParameterContainerTO> assemble(String parameterSetTOId) {

    List<CPParameterContainerTO> parameterContainerTOs = new ArrayList<CPParameterContainerTO>();
    addParams( parameterSetTOId, parameterContainerTOs );
    return fill( parameterContainerTOs );
  }

  protected void addParams(String parameterSetTOId, List<CPParameterContainerTO> parameterContainerTOs) {
    Long poId = IdUtil.asPO( parameterSetTOId );

    // Only the requested set is checked for readability here; inherited sets are read without this
    // check.
    AuthModelHolder.getAuthModel().checkReadable( Collections.singleton( poId ) );

    IElement element = modelAPI.getElementById( poId, ElementKind.PARAMETER_SET, true );

    // The stored detail is converted into a structured SO whose instances hold one class id and
    // its values each.
    XmParameterSetPO po = (XmParameterSetPO) element.getDetail();
    IFullNameFetcher fullName = new FullNameModelAPIFetcher( modelAPI, poId );
    PMParameterSetSO so = SOGetterSetter.getParameterSetSO( fullName, po );

    // One container per class id. If two instances name the same class, the later one replaces the
    // earlier.
    Map<String, CPParameterContainerTO> pcTOMap = new HashMap<String, CPParameterContainerTO>();

    // fill parameterClassTOs from this test flows assigned parameter set
    for (PMInstanceSO instanceSO : so.getInstances()) {

      CPParameterContainerTO classTO = CompositionMeta.FACTORY.createCPParameterClassTO();
      String clazzId = instanceSO.getClazzId();
      classTO.setId( clazzId );

      for (PMValueSO valueSO : instanceSO.getValues()) {
        CPParameterTO parameterTO = createCPParameterTO( valueSO, CPValueOrigin.DEFINED_HERE );

        classTO.getAttributes().add( parameterTO );
      }

      parameterContainerIds.add( IdUtil.asPO( clazzId ) );
      pcTOMap.put( clazzId, classTO );
    }

    // add inherited Values
    Set<Long> processedParameterSet = new HashSet<Long>();
    // The walk starts from the own set, which is marked processed on the first level, so a cycle
    // back to it stops there.
    addInheritedParams( pcTOMap, Collections.singleton( poId ), processedParameterSet );

    // Containers come out in map order; only the values inside each container are sorted later.
    parameterContainerTOs.addAll( pcTOMap.values() );
  }

  /**
   * Records the parameter id as a side effect, so every value TO built here is later filled by
   * fill.
   */
  private CPParameterTO createCPParameterTO(PMValueSO valueSO, CPValueOrigin valueOrigin) {
    CPParameterTO parameterTO = CompositionMeta.FACTORY.createCPParameterTO();
    parameterTO.setId( valueSO.getParamId() );
    parameterTO.setValue( createExamExpressionTO( valueSO.getValue() ) );
    parameterTO.setValueOrigin( valueOrigin );

    parameterIds.add( IdUtil.asPO( valueSO.getParamId() ) );
    return parameterTO;
  }

  /**
   * Walks the inheritance level by level, nearest parents first, until a level finds no further
   * sets. A set met a second time is skipped; the rest of its level is still walked.
   */
  private void addInheritedParams(Map<String, CPParameterContainerTO> parameterContainerTOs, Set<Long> parameterSetIds,
      Set<Long> processedParameterSet) {
    // Ends the recursion: each call handles one level, and a level yielding no new ids stops it.
    if (parameterSetIds.isEmpty()) {
      return;
    }
    Set<Long> currentParameterSetIds = new HashSet<Long>();

    for (Long parameterSetId : parameterSetIds) {

      // add returns false for a known id. For a cycle A to B to A, the levels are {A}, {B}, {A};
      // the third skips A, yields nothing and the next call returns.
      if (!processedParameterSet.add( parameterSetId )) {
        // already processed, skip it to avoid an endless loop
        continue;
      }

      Map<Long, IElement> inheritedParameterSets = addInheritedParams( parameterContainerTOs, parameterSetId );

      // Every parent found becomes part of the next level, including those without a version whose
      // values were skipped.
      currentParameterSetIds.addAll( IdUtilElement.asPOList0( inheritedParameterSets.values() ) );
    }

    addInheritedParams( parameterContainerTOs, currentParameterSetIds, processedParameterSet );
  }

  private Map<Long, IElement> addInheritedParams(Map<String, CPParameterContainerTO> parameterContainerTOs,
      Long parameterSetId) {
    // Looks up the sets this one inherits from, nearest parents only.
    Map<Long, IElement> inheritedParameterSets =
    // find related Parameter Sets, that define the values for inSo

    modelAPI.findElementsRelatedFrom( IdUtil.asPOSet0( parameterSetId ),
      RelationKind.PARAMETER_SET_INHERITANCE.getSingleton(), ElementKind.PARAMETER_SET.getSingleton(), true );

    for (IElement inheritedPO : inheritedParameterSets.values()) {
      // Parents without a version add no values, but they are still returned and walked further.
      if (!inheritedPO.hasVersion()) {
        continue;
      }
      XmElementDetailPO parameterSetPo = inheritedPO.getDetail();

      IFullNameFetcher fullName = new FullNameModelAPIFetcher( modelAPI, inheritedPO );
      PMParameterSetSO parameterSetSO = SOGetterSetter.getParameterSetSO( fullName, parameterSetPo );

      for (PMInstanceSO instanceSO : parameterSetSO.getInstances()) {

        String clazzId = instanceSO.getClazzId();

        // Reuses the container from the own set or an earlier level. A new one is kept only if it
        // gains values, see below.
        CPParameterContainerTO classTO = parameterContainerTOs.get( clazzId );

        if (classTO == null) {
          classTO = CompositionMeta.FACTORY.createCPParameterClassTO();
          classTO.setId( clazzId );

        }
        for (PMValueSO valueSO : instanceSO.getValues()) {

          // now find Parameter
          CPParameterTO parameterTO = findParameterTO( classTO, valueSO.getParamId() );

          // The nearest definition wins. If the own set has p=1 and a parent has p=2, p keeps 1
          // and turns OVERWRITTEN. If only a parent has q, q is added as INHERITED with the
          // parent's value, and a grandparent's q is then ignored. Among sets of the same level,
          // the first one iterated wins.
          if (parameterTO != null) {
            if (parameterTO.getValueOrigin() == CPValueOrigin.DEFINED_HERE) {
              // Parameter value has been overwritten from PS
              parameterTO.setValueOrigin( CPValueOrigin.OVERWRITTEN );
            }

          } else {

            parameterTO = createCPParameterTO( valueSO, CPValueOrigin.INHERITED );
            classTO.getAttributes().add( parameterTO );
          }

        }

        // A container that is not yet in the map was created above; it is registered, and its id
        // recorded, only if it received values.
        if (!parameterContainerTOs.containsKey( clazzId ) && !classTO.getAttributes().isEmpty()) {
          parameterContainerTOs.put( clazzId, classTO );
          parameterContainerIds.add( IdUtil.asPO( clazzId ) );
        }

      }

    }

    return inheritedParameterSets;
  }

  /**
   * Linear search by id; returns null when the container has no value for that parameter.
   */
  private static CPParameterTO findParameterTO(CPParameterContainerTO containerTO, String paramId) {
    CPParameterTO parameterTO = null;

    for (CPParameterTO to : containerTO.getAttributes()) {
      if (to.getId().equals( paramId )) {
        parameterTO = to;
        break;
      }
    }
    return parameterTO;
  }

  /**
   * Loads all recorded classes and parameters in bulk, gathers their visibility, then fills each
   * container and value TO from its element.
   */
  private List<CPParameterContainerTO> fill(List<CPParameterContainerTO> parameterContainerTOs) {

    Map<Long, IElement> parameterClassesById =
      modelAPI.getElementsById( parameterContainerIds, ElementKindUtil.PARAMETER_CONTAINER, false );

    AuthModelHolder.getAuthModel().collectVisibilities( parameterContainerIds, parameterClassesById );

    Map<Long, IElement> parameterById = modelAPI.getElementsById( parameterIds, ElementKind.PARAMETER, true );

    // Only parameters with a version detail give an ordinal; the others count as missing in the
    // sort.
    Map<Long, XmParameterPO> paramDetailMap = new HashMap<Long, XmParameterPO>( parameterById.size() );
    for (IElement element : parameterById.values()) {
      if (element.hasVersionDetail()) {
        paramDetailMap.put( element.getPOId(), (XmParameterPO) element.getDetail() );
      }
    }

    // Parameter visibility is gathered against a map holding both parameters and classes.
    Map<Long, IElement> loadedPOMap = new HashMap<Long, IElement>( parameterById.size() + parameterClassesById.size() );
    loadedPOMap.putAll( parameterById );
    loadedPOMap.putAll( parameterClassesById );

    AuthModelHolder.getAuthModel().collectVisibilities( parameterIds, loadedPOMap );

    for (CPParameterContainerTO parameterContainerTO : parameterContainerTOs) {
      IElement parameterClass = parameterClassesById.get( IdUtil.asPO( parameterContainerTO.getId() ) );
      // The element kind comes from the loaded element, since a container may be of any kind in
      // PARAMETER_CONTAINER.
      fillElementTO( parameterContainerTO, parameterClass.getElementKind(), parameterClass );

      for (CPParameterTO parameterTO : parameterContainerTO.getAttributes()) {
        IElement parameter = parameterById.get( IdUtil.asPO( parameterTO.getId() ) );
        fillElementTO( parameterTO, ElementKind.PARAMETER, parameter );

      }
      // Sort values according to their position
      sortParameterValues( parameterContainerTOs, paramDetailMap );
    }
    return parameterContainerTOs;
  }

  private static void sortParameterValues(List<CPParameterContainerTO> parameterContainerTOs,
      final Map<Long, XmParameterPO> parameterMap) {
    // Values with no ordinal sort first, the rest ascend by ordinal. Ordinals 3, missing and 1 end
    // up as missing, 1, 3.
    Comparator<CPParameterTO> cmp = new Comparator<CPParameterTO>() {
      @Override
      public int compare(CPParameterTO o1, CPParameterTO o2) {
        XmParameterPO p1 = parameterMap.get( IdUtil.asPO( o1.getId() ) );
        XmParameterPO p2 = parameterMap.get( IdUtil.asPO( o2.getId() ) );

        // be robust against missing parameter definitions
        if (p1 == null && p2 == null) {
          return 0;
        } else if (p1 == null) {
          return -1;
        } else if (p2 == null) {
          return 1;
        }
        return Integer.compare( p1.getOrdinal(), p2.getOrdinal() );
      }
    };

    for (CPParameterContainerTO parameterContainerTO : parameterContainerTOs) {
      // Sorts the EMF list of values in place.
      ECollections.sort( parameterContainerTO.getAttributes(), cmp );
    }
  }

}
