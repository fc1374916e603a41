/*
 * Creates classification values as plain element versions and wires them into the classification
 * graph. addRelations first adds the inherited relations. It then adds one
 * CLASSIFICATION_VALUE_INHERITANCE relation from the new value to each listed base value. Finally
 * it adds a single relation from the value to its dimension.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.create.CreateClassificationValueTO;

import java.util.List;

public class ClassificationValuePOCreator extends
    AbstractElementPOCreator<CreateClassificationValueTO> {

  protected ClassificationValuePOCreator(String sessionId, IModelAPI modelAPI) {
    super(sessionId, modelAPI, ElementKind.CLASSIFICATION_VALUE);
  }

  @Override
  public ClassificationValuePOCreator clone(String realSessionId, IModelAPI realModelAPI) {
    return new ClassificationValuePOCreator(realSessionId, realModelAPI);
  }

  @Override
  public void addRelations(List<XmElementRelationPO> relations, XmElementVersionPO po,
      CreateClassificationValueTO createElementTO) {
    super.addRelations(relations, po, createElementTO);

    // base value IDs to base values, val->val
    XmElementRelationPO rel;
    // Zero base IDs is allowed and adds no inheritance relation. Each listed ID gives one
    // relation, in list order.
    for (String baseId : createElementTO.getBaseValueIds()) {
      rel = StructureUtil.createRelation(po, RelationKind.CLASSIFICATION_VALUE_INHERITANCE, baseId);
      relations.add(rel);
    }

    // Classification dimension
    rel = StructureUtil.createRelation(po, RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION, createElementTO.getDimensionId());
    relations.add(rel);
  }

}
