/*
 * Builds the persistent objects for a new legacy admin case. Each override supplies one
 * kind-specific step of AbstractAdminCasePOCreator. makeNewPO creates the admin case PO, and
 * createAdditionalPOs adds one composition PO inside it. addRelations links the admin case to its
 * parameter sets.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.testdesign.XmLegacyAdminCasePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateCompositionTO;
import de.vw.exam.shared.ws1.create.CreateLegacyAdminCaseTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.List;

public class LegacyACPOCreator extends AbstractAdminCasePOCreator<XmLegacyAdminCasePO, CreateLegacyAdminCaseTO> {

	protected LegacyACPOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.LEGACY_ADMIN_CASE);
	}

	/**
	 * Builds a new instance from the given session id and model API instead of copying this one.
	 */
	@Override
	public LegacyACPOCreator clone(String realSessionId, IModelAPI realModelAPI) {
		return new LegacyACPOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected XmLegacyAdminCasePO makeNewPO(IdObjBranchVersion newId) {
		return makeNewElementPO(newId, new XmLegacyAdminCasePO());
	}


	/**
	 * Creates the composition contained in the admin case, named after it with a "_COMP" suffix.
	 */
	@Override
	protected List<IElementVersionPO> createAdditionalPOs(Long id, CreateLegacyAdminCaseTO createElement) {
        CreateCompositionTO composition = CreateMeta.FACTORY.createCreateCompositionTO();
        // The admin case is the composition's container, so its numeric id is turned into the XML
        // id form with IdUtil.asXML.
        composition.setContainerElementId(IdUtil.asXML(id));
        SimpleNameTO name = TypesMeta.FACTORY.createSimpleNameTO();
        // For an admin case named "Init" the composition becomes "Init_COMP"; the create TO must
        // carry a name, since getDisplayText is called on it.
        name.setDisplayText(createElement.getName().getDisplayText() + "_COMP");
        composition.setName(name);

        // The nested creator shares this creator's session and model API.
        TestCompositionPOCreator creator = new TestCompositionPOCreator(sessionId(), modelAPI());
		List<IElementVersionPO> additionalPOs = new ArrayList<>();
		// The inherited element2DomainId is passed through as is; the returned list holds exactly
		// this one PO.
		IElementVersionPO po = creator.createAdditionalPO(composition, element2DomainId);
		additionalPOs.add(po);
		return additionalPOs;
	}

	@Override
	public void addRelations(List<XmElementRelationPO> relations, XmLegacyAdminCasePO po,
			CreateLegacyAdminCaseTO createElementTO) {
		// The superclass relations are added first. After them comes one
		// FLOW_PARAMETERIZED_BY_PARAMETER_SET relation per id, so an empty id list adds none and a
		// repeated id adds a repeated relation.
		super.addRelations(relations, po, createElementTO);
		RelationKind relKind = RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET;
		for (String parameterizedById : createElementTO.getParameterizedByIds()) {
			relations.add(StructureUtil.createRelation(po, relKind, parameterizedById)); 
		}
	}
}
