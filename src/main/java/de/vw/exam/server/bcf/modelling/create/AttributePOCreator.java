/*
 * Creates attribute elements. makeNewPO wraps a new XmAttributePO through makeNewElementPO. fillPO
 * lets the inherited fillPOAndCalculateDefaultValue fill the object from the CreateAttributeTO and
 * return a default value, which is then stored on the object. Relations come unchanged from the
 * parent class.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmAttributePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateAttributeTO;

import java.util.List;

public class AttributePOCreator extends
    AbstractWithPythonTypePOCreator<XmAttributePO, CreateAttributeTO> {

  protected AttributePOCreator(String sessionId, IModelAPI modelAPI) {
    super(sessionId, modelAPI, ElementKind.ATTRIBUTE);
  }

  @Override
  public AttributePOCreator clone(String realSessionId, IModelAPI realModelAPI) {
    return new AttributePOCreator(realSessionId, realModelAPI);
  }

  @Override
  protected XmAttributePO makeNewPO(IdObjBranchVersion newId) {
    return makeNewElementPO(newId, new XmAttributePO());
  }

  @Override
  protected void fillPO(IFullNameFetcher fullName, XmAttributePO po, CreateAttributeTO createElement) {

    // The helper both fills the object and returns the value, and the result is written back just
    // below. The stored default is therefore always the one the helper computed.
    String defaultValue = fillPOAndCalculateDefaultValue(po, createElement);

    po.setDefaultValue(defaultValue);
  }

  @Override
  public void addRelations(List<XmElementRelationPO> relations, XmAttributePO po,
      CreateAttributeTO createElementTO) {
    // Only delegates, so attributes get no relations beyond the inherited ones.
    super.addRelations(relations, po, createElementTO);
  }

}
