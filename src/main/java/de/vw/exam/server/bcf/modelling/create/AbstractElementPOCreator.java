/*
 * Base for creators that produce plain element version objects. makeNewPO calls makeNewElementPO
 * with only the new id, and filling the object from the create request is left to subclasses,
 * since fillPO is not overridden here.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateElementTO;

public abstract class AbstractElementPOCreator<C extends CreateElementTO> extends
    AbstractPOCreator<XmElementVersionPO, C> {
  
  protected AbstractElementPOCreator(String sessionId, IModelAPI modelAPI,
      ElementKind elementKind) {
    super(sessionId, modelAPI, elementKind);
  }
  
  @Override
  protected XmElementVersionPO makeNewPO(IdObjBranchVersion newId) {
    return makeNewElementPO(newId);
  }
}
