/*
 * Creates mapping class POs of kind MAPPING_CLASS. fillPO sets the bus data, and addRelations
 * links the class to each base class through an inheritance relation. The bus type is always
 * NOTAPPLICABLE, whatever bus id is given.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.BusType;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.create.CreateMappingClassTO;

import java.util.List;

public class MappingClassPOCreator extends AbstractPOCreator<XmMappingClassPO, CreateMappingClassTO> {
	
	protected MappingClassPOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.MAPPING_CLASS);
	}

	@Override
	public MappingClassPOCreator clone(String realSessionId, IModelAPI realModelAPI) {
		return new MappingClassPOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected XmMappingClassPO makeNewPO(IdObjBranchVersion newId) {
		return makeNewElementPO(newId, new XmMappingClassPO());
	}

	@Override
	protected void fillPO(IFullNameFetcher fullName, XmMappingClassPO po, CreateMappingClassTO createElement) {
		// The bus id must not be null, because isEmpty is called on it.
		String busId = createElement.getBusId();
		// A non-empty id such as "B1" sets the bus id and the bus flag. An empty id sets neither.
		if (!busId.isEmpty()) {
			po.setBusId(busId);
			po.setBus(true);
		}
		po.setBusType(BusType.NOTAPPLICABLE);
	}
    
	@Override
	public void addRelations(List<XmElementRelationPO> relations, XmMappingClassPO po, CreateMappingClassTO createElementTO) {
		super.addRelations(relations, po, createElementTO);
		// One MAPPING_CLASS_INHERITANCE relation is added per base class id after the superclass
		// relations; no ids means no extra relations.
		for (String baseId : createElementTO.getBaseClassIds()) {
			relations.add(StructureUtil.createRelation(po, RelationKind.MAPPING_CLASS_INHERITANCE, baseId));
		}
	}

}
