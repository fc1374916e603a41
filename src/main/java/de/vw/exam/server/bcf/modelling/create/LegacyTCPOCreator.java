/*
 * Builds the persistent objects for a new legacy test case. makeNewPO creates the test case PO,
 * and createAdditionalPOs adds a single composition contained in it. addRelations adds the
 * relations of AbstractTestCasePOCreator and then links the test case to its parameter sets. The
 * composition is built by a TestCompositionPOCreator that runs in the same session.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.testdesign.XmLegacyTestCasePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateCompositionTO;
import de.vw.exam.shared.ws1.create.CreateLegacyTestCaseTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.types.SimpleNameTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.List;

public class LegacyTCPOCreator extends AbstractTestCasePOCreator<XmLegacyTestCasePO, CreateLegacyTestCaseTO> {

	protected LegacyTCPOCreator(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.LEGACY_TEST_CASE);
	}

	/**
	 * Returns a new creator bound to the given session and model API, built through the
	 * constructor rather than copied.
	 */
	@Override
	public LegacyTCPOCreator clone(String realSessionId, IModelAPI realModelAPI) {
		return new LegacyTCPOCreator(realSessionId, realModelAPI);
	}

	@Override
	protected XmLegacyTestCasePO makeNewPO(IdObjBranchVersion newId) {
		return makeNewElementPO(newId, new XmLegacyTestCasePO());
	}

	/**
	 * Support: Each test case needs a composition where it can start with the
	 * test.
	 *
	 * @param id
	 *            - element Id of the test case.
	 */
	@Override
	protected List<IElementVersionPO> createAdditionalPOs(Long id, CreateLegacyTestCaseTO createElement) {
		CreateCompositionTO composition = CreateMeta.FACTORY.createCreateCompositionTO();
		// The new test case id becomes the composition's container id, converted to XML form by
		// IdUtil.asXML.
		composition.setContainerElementId(IdUtil.asXML(id));
		SimpleNameTO name = TypesMeta.FACTORY.createSimpleNameTO();
		// A test case named "Brake" yields a composition named "Brake_COMP"; the create TO's name
		// must not be null here.
		name.setDisplayText(createElement.getName().getDisplayText() + "_COMP");
		composition.setName(name);

		TestCompositionPOCreator creator = new TestCompositionPOCreator(sessionId(), modelAPI());
		List<IElementVersionPO> additionalPOs = new ArrayList<>(1);
		// element2DomainId is the inherited field, handed over unchanged; the list is sized for
		// its single entry.
		IElementVersionPO po = creator.createAdditionalPO(composition, element2DomainId);
		additionalPOs.add(po);
		return additionalPOs;
	}
	
	@Override
	public void addRelations(List<XmElementRelationPO> relations, XmLegacyTestCasePO po, CreateLegacyTestCaseTO createElementTO) {
		// The inherited relations come first. Then each id from getParameterizedByIds adds one
		// FLOW_PARAMETERIZED_BY_PARAMETER_SET relation from the new PO, and an empty list adds
		// nothing more.
		super.addRelations(relations, po, createElementTO);
		RelationKind relKind = RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET;
		for (String parameterizedById : createElementTO.getParameterizedByIds()) {
			relations.add(StructureUtil.createRelation(po, relKind, parameterizedById)); 
		}
	}
	
}
