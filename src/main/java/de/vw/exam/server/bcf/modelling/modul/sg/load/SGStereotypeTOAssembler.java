/*
 * Builds the scripting transfer object for a stereotype, adding one tag definition entry per
 * linked relation and marking it read-only when the stereotype is not assignable by users.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bcf.modelling.util.StereotypeUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.scripting.SGStereotypeTO;

import java.util.List;

public class SGStereotypeTOAssembler extends SGElementTOAssembler<SGStereotypeTO, XmStereotypePO> {
  public SGStereotypeTOAssembler(String sessionId, HasModelAPI hasModelAPI, ElementKind elementKind) {
    super(sessionId, hasModelAPI, elementKind);
  }

  @Override
  public SGStereotypeTO assemble() {
    SGStereotypeTO to = super.assemble();
    XmStereotypePO detailPO = getDetailPO(getElement());
    // The stereotype id goes in the second argument and NULLID_PO in the first;
    // SGTagDefinitionTOAssembler queries the same relation kind with the two roles swapped.
    List<XmElementRelationPO> relations = modelAPI.findRelation(IdUtil.NULLID_PO, IdUtilPO.asPO(detailPO.getId()), RelationKind.TAG_DEFINITION_OF_STEREOTYPE);

    for (XmElementRelationPO relation : relations) {
      to.getTagDefinitions().add(IdUtilPO.fromAsXML(relation.getId()));
    }

    // Only ever lowers writability: when the stereotype is assignable, the flag keeps whatever the
    // base assembly set.
    if (!StereotypeUtil.isAssignableByUser(detailPO)) {
      to.setWritable(false);
    }
    return to;
  }

}
