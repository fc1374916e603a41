/*
 * Builds the editing data for classification-value assignments of a set of elements and returns it
 * as a RefContextTO. loadAssignment validates the ids and passes them to getCTO. getCTO first
 * creates TOs for every visible, versioned classification dimension and value, puts them into the
 * context's contained elements pool and links each value TO to its dimension TO. Only after that
 * does it build one classified-element entry per requested id, because createClassifiedElementTO
 * reads the values back from that shared pool. Each entry lists every pooled value and marks the
 * values the element does not currently refer to as toBeDeleted.
 */
package de.vw.exam.server.bcf.modelling.modul.ca;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.classification.CAAssignableValueTO;
import de.vw.exam.shared.ws1.classification.CAClassificationDimensionTO;
import de.vw.exam.shared.ws1.classification.CAClassificationValueTO;
import de.vw.exam.shared.ws1.classification.CAClassifiedElementTO;
import de.vw.exam.shared.ws1.classification.CAClassifiedElementsCTO;
import de.vw.exam.shared.ws1.classification.ClassificationMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;

public class ClassificationLoadAssignmentAssembler extends LockedObjectTOAssembler {
  public ClassificationLoadAssignmentAssembler(String sessionId, HasModelAPI hasModelAPI) {
    super(sessionId, hasModelAPI);
  }

  /**
   * Input ids are in XML form. The whole list is checked before any work starts, so a single
   * invalid id rejects the call with a LOAD rejection and nothing is assembled.
   */
  public RefContextTO loadAssignment(List<String> element) {
    for (String toId : element) {
      if (!IdUtil.isPOId(toId)) {
        throw new IllegalOperationException(RejectedOperation.LOAD, toId);
      }
    }

    RefContextTO result = AnyEditorMeta.FACTORY.createRefContextTO();

    // The result object is passed into getCTO so its contained elements pool can be filled while
    // the resident CTO is built. The same object then carries both.
    result.setContextResident(getCTO(IdUtil.xmlAsPOList0(element), result));
    return result;
  }

  /**
   * @return CAClassifiedElementsCTO
   */
  private CAClassifiedElementsCTO getCTO(List<Long> elementIds, RefContextTO refContext) {
    // Visibility of all requested elements is checked before anything is read or built.
    AuthModelHolder.getAuthModel().checkVisible(elementIds);
    CAClassifiedElementsCTO cto = ClassificationMeta.FACTORY.createCAClassifiedElementsCTO();

    // get all CA-Dimensions and CA-values
    cto.getDimensions().addAll(getAllDimensionsAndValuesTOs(refContext));

    // This must run after the dimension and value step, because each entry is built from the
    // values already in refContext's pool. There is one entry per id, in input order.
    for (Long elementId : elementIds) {
      cto.getElements().add(createClassifiedElementTO(elementId, refContext));
    }

    return cto;
  }

  /**
   * @return List dimensions
   */
  private List<CAClassificationDimensionTO> getAllDimensionsAndValuesTOs(RefContextTO refContext) {
    List<CAClassificationDimensionTO> dimensionTOs = new ArrayList<CAClassificationDimensionTO>();
    List<IElement> valuePOs = modelAPI.findElementsByKind(ElementKind.CLASSIFICATION_VALUE, false);
    List<IElement> dimensionPOs = modelAPI.findElementsByKind(
        ElementKind.CLASSIFICATION_DIMENSION, false);
    // Value and dimension ids are merged into one set so that their visibility is collected in a
    // single call. That call comes before createDimensionTOs and createValueTOs filter with
    // isVisible.
    Set<Long> ids = IdUtilElement.asPOSet0(valuePOs);
    ids.addAll(IdUtilElement.asPOList0(dimensionPOs));
    AuthModelHolder.getAuthModel().collectVisibilities(ids, null);

    // createDimensionTOs appends to dimensionTOs, which is the list this method returns. It also
    // returns an id-keyed map that is used only for linking values below.
    Map<Long, CAClassificationDimensionTO> dimensionMap = createDimensionTOs(dimensionTOs,
        refContext, dimensionPOs);

    Map<Long, CAClassificationValueTO> valueMap = createValueTOs(refContext, valuePOs);

    // Every value-of-dimension relation is fetched at once. Relations whose dimension or value was
    // filtered out, as invisible or unversioned, are skipped by the two null checks.
    List<XmElementRelationPO> relations = modelAPI.findRelation(IdUtil.NO_ID_PO, IdUtil.NO_ID_PO,
        RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION.getSingleton());
    for (XmElementRelationPO relation : relations) {
      // Relations point from the value to its dimension. For example, a relation from value 7 to
      // dimension 3 gives value 7's TO the TO of dimension 3, but only if both TOs were built.
      Long dimensionId = IdUtilPO.toAsPO(relation);

      CAClassificationDimensionTO dimensionTO = dimensionMap.get(dimensionId);
      if (dimensionTO == null) {
        // this can be the case if a user has insufficient rights to see the dimension
        continue;
      }

      // otherwise: set value -> dimension relation for all values of current dimension
      Long valueId = IdUtilPO.fromAsPO(relation);

      CAClassificationValueTO valueTO = valueMap.get(valueId);
      if (valueTO == null) {
        // this can be the case if a user has unsufficient rights to see all values of a dimension
        continue;
      }
      valueTO.setDimension(dimensionTO);
    }
    // Only dimensions are returned here. Value TOs reach the client through the context pool and
    // their dimension link.
    return dimensionTOs;
  }

  /**
   * @return map
   */
  private Map<Long, CAClassificationDimensionTO> createDimensionTOs(
      List<CAClassificationDimensionTO> dimensionTOs, RefContextTO refContext,
      List<IElement> dimensionPOs) {
    // Fills two outputs at once: each built TO is appended to the caller's list, and the same TOs
    // are returned keyed by dimension id.
    Map<Long, CAClassificationDimensionTO> dimensionMap = new HashMap<Long, CAClassificationDimensionTO>(
        dimensionPOs.size());
    EList<ModelElementTO> pool = refContext.getContainedElementsPool();
    for (IElement dimensionPO : dimensionPOs) {

      Long dimensionId = IdUtilElement.asPO(dimensionPO);
      // A dimension that has no version or is not visible to the current user is skipped entirely.
      // It ends up in neither the list, the pool nor the map.
      if (dimensionPO.hasVersion() && isVisible(dimensionId)) {

        CAClassificationDimensionTO dimensionTO = ClassificationMeta.FACTORY
            .createCAClassificationDimensionTO();
        fillElementTO(dimensionTO, ElementKind.CLASSIFICATION_DIMENSION, dimensionPO);
        dimensionTO.setFullname(getFullNameTO(dimensionPO));
        // Dimension TOs also go into the pool. createClassifiedElementTO ignores them there
        // because it only picks value TOs.
        pool.add(dimensionTO);
        dimensionTOs.add(dimensionTO);

        // fill hash map, so relations to values can be set afterwards
        dimensionMap.put(dimensionId, dimensionTO);
      }
    }
    return dimensionMap;
  }

  /**
   * @return map
   */
  private Map<Long, CAClassificationValueTO> createValueTOs(RefContextTO refContext,
      List<IElement> valuePOs) {
    // Uses the same filtering as for dimensions: only versioned and visible values get a TO. Each
    // TO is added to the pool and keyed by value id in the returned map.
    Map<Long, CAClassificationValueTO> valuesMap = new HashMap<Long, CAClassificationValueTO>(
        valuePOs.size());
    EList<ModelElementTO> pool = refContext.getContainedElementsPool();

    for (IElement valuePO : valuePOs) {
      Long valueId = IdUtilElement.asPO(valuePO);
      if (valuePO.hasVersion() && isVisible(valueId)) {
        // skip values of dimensions, which the current use cannot see

        // create CA-values
        CAClassificationValueTO valueTO = ClassificationMeta.FACTORY.createCAClassificationValueTO();
        fillElementTO(valueTO, ElementKind.CLASSIFICATION_VALUE, valuePO);
        valueTO.setFullname(getFullNameTO(valuePO));
        pool.add(valueTO);

        // fill hash map, so relations to dimensions can be set afterwards
        valuesMap.put(valueId, valueTO);
      }
    }
    return valuesMap;
  }

  /**
   * Builds one entry for an element, made of its locked-object data plus one assignable value per
   * value TO in the pool.
   */
  private CAClassifiedElementTO createClassifiedElementTO(Long elementId, RefContextTO refContext) {
    CAClassifiedElementTO result = ClassificationMeta.FACTORY.createCAClassifiedElementTO();
    IElement elementPO = modelAPI.getElementById(elementId);
    elementPO.getVersion();
    fillLockedObjectTOOnLoad(result, elementPO.getElementKind(), elementPO, false);

    // Collects the current REFERS_CLASSIFICATION_VALUE targets of this element as XML ids. This
    // matches the id form of the pooled TOs, which is compared below.
    List<XmElementRelationPO> relations = modelAPI.findRelation(elementId, IdUtil.NULLID_PO,
        RelationKind.REFERS_CLASSIFICATION_VALUE);
    Set<String> assignedValues = new HashSet<String>();
    for (XmElementRelationPO relation : relations) {
      assignedValues.add(IdUtilPO.toAsXML(relation));
    }

    // The pool is shared by all requested elements, so every entry lists all visible values, not
    // only the assigned ones, in pool order.
    for (ModelElementTO containedElement : refContext.getContainedElementsPool()) {
      if (containedElement instanceof CAClassificationValueTO) {
        CAAssignableValueTO assignableValueTO = ClassificationMeta.FACTORY
            .createCAAssignableValueTO();
        assignableValueTO.setRef((CAClassificationValueTO) containedElement);
        // Example: with values A, B and C pooled and the element referring to A and C, entries A
        // and C get toBeDeleted false and B gets true. saveAssignment later turns these flags into
        // deleted or new relations.
        boolean contained = assignedValues.contains(containedElement.getId());
        assignableValueTO.setToBeDeleted(!contained);
        result.getValues().add(assignableValueTO);
      }
    }
    return result;
  }

}
