/*
 * Creates mapping variable POs of kind MAPPING_VARIABLE. fillPO copies the Python type and bus id
 * from the create TO and sets the attribute type to NOTAPPLICABLE. addRelations adds, after the
 * superclass relations, exactly one relation to the variable's default short name.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.mappings.XmMappingVariablePO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.BusAttributeType;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.create.CreateMappingVariableTO;

import java.util.List;

public class MappingVariablePOCreator extends AbstractPOCreator<XmMappingVariablePO, CreateMappingVariableTO> {

	protected MappingVariablePOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.MAPPING_VARIABLE);
	}

	@Override
	public MappingVariablePOCreator clone(String realSessionId, IModelAPI realModelAPI) {
		return new MappingVariablePOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected XmMappingVariablePO makeNewPO(IdObjBranchVersion newId) {
		return makeNewElementPO(newId, new XmMappingVariablePO());
	}

	@Override
	protected void fillPO(IFullNameFetcher fullName, XmMappingVariablePO po, CreateMappingVariableTO createElement) {
		// The Python type and bus id are copied as given, with no check for empty values.
		po.setPyType(createElement.getPyType());
		po.setBusId(createElement.getBusId());
		po.setAttrType(BusAttributeType.NOTAPPLICABLE);
	}

	@Override
	public void addRelations(List<XmElementRelationPO> relations, XmMappingVariablePO po, CreateMappingVariableTO createElementTO) {
		super.addRelations(relations, po, createElementTO);
		// This relation is always added, once per created variable, with the target id taken
		// straight from getDefaultShortnameId.
		relations.add(StructureUtil.createRelation(po, RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME, createElementTO.getDefaultShortnameId()));
	}

}
