/*
 * Creates events and links each one to the event it inherits from. After the inherited relations,
 * addRelations adds one EVENT_INHERITANCE relation. The base is the ID given in the CreateEventTO
 * or, when that ID is empty, the configured base event looked up through the model API.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateEventTO;

import java.util.List;

public class EventPOCreator extends
    AbstractElementPOCreator<CreateEventTO> {

  protected EventPOCreator(String sessionId, IModelAPI modelAPI) {
    super(sessionId, modelAPI, ElementKind.EVENT);
  }

  @Override
  public EventPOCreator clone(String realSessionId, IModelAPI realModelAPI) {
    return new EventPOCreator(realSessionId, realModelAPI);
  }

  @Override
  public void addRelations(List<XmElementRelationPO> relations, XmElementVersionPO po,
      CreateEventTO createElementTO) {
    super.addRelations(relations, po, createElementTO);

    // base element ID to base event
    String baseId = createElementTO.getBaseId();
    // isEmpty is called directly, so the TO must supply a non-null string. An empty string
    // switches to the configured base event.
    if (baseId.isEmpty()) { // empty baseId means use the configured base element
      Long baseEventId = SpecialElementIdGetter.getBaseEventId(modelAPI());
      // The numeric ID is converted to the string form that createRelation takes, so both branches
      // pass the same kind of ID.
      baseId = IdUtil.asXML(baseEventId);
    }
    relations.add(StructureUtil.createRelation(po, RelationKind.EVENT_INHERITANCE, baseId));

  }

}
