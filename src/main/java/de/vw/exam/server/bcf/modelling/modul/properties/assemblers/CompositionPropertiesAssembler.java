/*
 * Builds composition details properties. After the lock fill, the composition settings object is
 * fetched and its root call is read. From the root, the referenced test flow is attached as an
 * element TO. The parameter set is attached only when the model holds a relation saying the flow
 * is parameterized by it. setParameterSet reads the test flow that setTestFlow stored, so the two
 * calls must keep this order.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.testdesign.XmCompositionPO;
import de.vw.exam.server.data.design.so.cp.CPCallSO;
import de.vw.exam.server.data.design.so.cp.CPCompositionSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.ComposableTestFlowTO;
import de.vw.exam.shared.ws1.base.ParameterSetTO;
import de.vw.exam.shared.ws1.base.devel.TestFlowTOFactory;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.properties.CompositionDetailsPropertiesTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;

import java.util.List;

public class CompositionPropertiesAssembler
		extends
		PropertiesTOAssembler<CompositionDetailsPropertiesTO, XmCompositionPO> {

	public CompositionPropertiesAssembler(String sessionId, HasModelAPI modelAPI) {
		super(sessionId, modelAPI);
	}

	@Override
	public CompositionDetailsPropertiesTO assembleDetails(
			IFullNameFetcher fetcher, IElement detailsPO) {

		CompositionDetailsPropertiesTO result = PropertiesMeta.FACTORY
				.createCompositionDetailsPropertiesTO();

		fillLockedObjectTOOnLoad(result, ElementKind.COMPOSITION, detailsPO, true);
		CPCompositionSO compositionSO = SOGetterSetter.getCompositionSO(fetcher, getDetailPO(detailsPO));
		CPCallSO root = compositionSO.getRoot();
		// A composition without a root call yields a TO carrying only lock information.
		if (root != null) {
			setTestFlow(result, root);
			setParameterSet(result, root);
		}

		return result;
	}

	private void setTestFlow(CompositionDetailsPropertiesTO to, CPCallSO root) {
		ComposableTestFlowTO tf = null;
		String tfId = root.getTestFlowId();
		// Without a test flow id nothing is attached, and setParameterSet will also return early
		// because the TO has no test flow.
		if (IdUtil.isNull(tfId)) {
			return;
		}
		// The resolved element's kind selects which composable test-flow TO type the factory
		// creates.
		IElement po = getElementVersion(tfId);
		ElementKind type = po.getElementKind();
		tf = TestFlowTOFactory.createComposable(type);

		// The factory can return null, for example for a kind it does not treat as composable. In
		// that case no test flow is set and the parameter set is skipped too.
		if (tf != null) {
			fillElementTO(tf, po.getElementKind(), po);
			to.setTestFlow(tf);
		}
	}

	private void setParameterSet(CompositionDetailsPropertiesTO to,
			CPCallSO root) {
		// The relation lookup below needs the test flow's id, so a parameter set is never attached
		// on its own.
		if (to.getTestFlow() == null) {
			return;
		}
		String psId = root.getParameterSetId();
		if (IdUtil.isNull(psId)) {
			return;
		}

		// For example, if the root names a parameter set that the model does not link to this flow
		// by FLOW_PARAMETERIZED_BY_PARAMETER_SET, then found is empty and no parameter set is set.
		List<XmElementRelationPO> found = modelAPI.findRelation(
				IdUtil.asPO(to.getTestFlow().getId()), IdUtil.asPO(psId),
				RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET);

		if (found.isEmpty()) {
			return;
		}

		// The parameter set is resolved the same way as the test flow and filled with the kind of
		// the resolved element.
		IElement po = getElementVersion(psId);
		ParameterSetTO ps = BaseMeta.FACTORY.createParameterSetTO();
		fillElementTO(ps, po.getElementKind(), po);
		to.setParameterSet(ps);
	}
}
