/*
 * Creates parameter class elements of kind PARAMETER_CLASS through the generic element creator.
 * The only kind-specific step links the new class to its base classes. After the superclass
 * relations, one PARAMETER_CLASS_INHERITANCE relation is added for each base class id in the
 * create TO.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.create.CreateParameterClassTO;

import java.util.List;

public class ParameterClassPOCreator extends AbstractElementPOCreator<CreateParameterClassTO> {

	protected ParameterClassPOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.PARAMETER_CLASS);
	}
	
	@Override
	public ParameterClassPOCreator clone(String realSessionId, IModelAPI realModelAPI) {
		return new ParameterClassPOCreator(realSessionId, realModelAPI);
	}
	
    @Override
    public void addRelations(List<XmElementRelationPO> relations, XmElementVersionPO po, CreateParameterClassTO createElementTO) {
    	// The superclass relations are added first.
    	super.addRelations(relations, po, createElementTO);
    	// Each base id adds one relation, so two ids give two relations and an empty list adds
    	// none.
    	for (String baseId : createElementTO.getBaseClassIds()) {
    		relations.add(StructureUtil.createRelation(po, RelationKind.PARAMETER_CLASS_INHERITANCE, baseId));
    	}
    }

}
