/*
 * Creates interfaces. makeNewPO wraps a new XmInterfacePO, and fillPO copies the group from the
 * CreateInterfaceTO. addRelations adds the inherited relations plus one INTERFACE_INHERITANCE
 * relation per base interface ID. Implementation classes link to interfaces through the separate
 * INTERFACE_IMPLEMENTATION kind, so interface-to-interface inheritance and class-to-interface
 * implementation stay distinct relation kinds.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.testlibrary.XmInterfacePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.create.CreateInterfaceTO;

import java.util.List;

public class InterfacePOCreator extends
		AbstractPOCreator<XmInterfacePO, CreateInterfaceTO> {

	protected InterfacePOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.INTERFACE);
	}

	@Override
	public InterfacePOCreator clone(String realSessionId,
			IModelAPI realModelAPI) {
		return new InterfacePOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected XmInterfacePO makeNewPO(IdObjBranchVersion newId) {
		return makeNewElementPO(newId, new XmInterfacePO());
	}

	@Override
	protected void fillPO(IFullNameFetcher fullName, XmInterfacePO po,
			CreateInterfaceTO createElement) {
		// The group is the only value taken from the request here, and it is copied as given.
		po.setGroup(createElement.getGroup());
	}
  
  @Override
  public void addRelations(List<XmElementRelationPO> relations, XmInterfacePO po,
      CreateInterfaceTO createElementTO) {
    super.addRelations(relations, po, createElementTO);
    // base element ID to Base Interfaces
    for (String baseId : createElementTO.getBaseInterfaceIds()) {
      // One relation per listed ID, in list order; an empty list adds none.
      relations.add(StructureUtil.createRelation(po, RelationKind.INTERFACE_INHERITANCE, baseId));
    }
  }

}
