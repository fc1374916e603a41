/*
 * Creates implementation classes as plain element versions and records what they extend and
 * implement. addRelations adds the inherited relations first. It then adds one
 * IMPLEMENTATION_INHERITANCE relation per base class ID, followed by one INTERFACE_IMPLEMENTATION
 * relation per implemented interface ID.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.create.CreateImplementationClassTO;

import java.util.List;

public class ImplementationClassPOCreator extends
		AbstractElementPOCreator<CreateImplementationClassTO> {

	protected ImplementationClassPOCreator(String sessionId,
	    IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.IMPLEMENTATION_CLASS);
	}

	@Override
	public ImplementationClassPOCreator clone(String realSessionId,
      IModelAPI realModelAPI) {
		return new ImplementationClassPOCreator(realSessionId, realModelAPI);
	}

	@Override
	public void addRelations(List<XmElementRelationPO> relations,
                             XmElementVersionPO po,
			CreateImplementationClassTO createElementTO) {
		super.addRelations(relations, po, createElementTO);

		// base element ID to Base Class
		for (String baseClassId : createElementTO.getBaseClassIds()) {
			relations.add(StructureUtil.createRelation(po,
          RelationKind.IMPLEMENTATION_INHERITANCE, baseClassId));
		}
    
    // Each interface ID gives one relation, added after all base-class relations. Either list may
    // be empty; if both are, the class keeps only the inherited relations.
    for (String interfaceIds : createElementTO.getImplementedInterfaceIds()) {
			relations.add(StructureUtil.createRelation(po,
          RelationKind.INTERFACE_IMPLEMENTATION, interfaceIds));
		}
	}

}
