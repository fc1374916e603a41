/*
 * Creates classification dimensions as plain element versions and links the given values to them.
 * After the inherited relations, addRelations converts the TO's value IDs to numeric IDs. It then
 * asks the model API to build one CLASSIFICATION_VALUE_OF_DIMENSION relation per value, pointing
 * from the value to the new dimension.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateClassificationDimensionTO;

import java.util.Collection;
import java.util.List;

public class ClassificationDimensionPOCreator extends
    AbstractElementPOCreator<CreateClassificationDimensionTO> {

  protected ClassificationDimensionPOCreator(String sessionId, IModelAPI modelAPI) {
    super(sessionId, modelAPI, ElementKind.CLASSIFICATION_DIMENSION);
  }

  @Override
  public ClassificationDimensionPOCreator clone(String realSessionId, IModelAPI realModelAPI) {
    return new ClassificationDimensionPOCreator(realSessionId, realModelAPI);
  }

  @Override
  public void addRelations(List<XmElementRelationPO> relations, XmElementVersionPO po,
      CreateClassificationDimensionTO createElementTO) {
    super.addRelations(relations, po, createElementTO);

    // ClassificationValueIds to ClassificationDimension, value->dim
    Long poId = IdUtilPO.asPO(po);
    // Turns the IDs in the TO's string form into numeric ones. If the conversion yields none, the
    // loop adds nothing and the dimension starts with no values.
    Collection<Long> poIds = IdUtil.xmlAsPOList0(createElementTO.getValueIds());
    XmElementRelationPO rel;
    for (Long id : poIds) {
      // The value is the source and the dimension is the target. ClassificationValuePOCreator uses
      // the same direction when a value names its dimension, so both paths produce relations
      // pointing the same way.
      rel = modelAPI().createRelation(id, RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION, poId);
      relations.add(rel);
    }
  }

}
