/*
 * Turns element ids into RefContextTOs for the parameter manager editor: each loaded element
 * becomes a PMParameterManagedElementCTO stored as the context resident, and the container and
 * parameter TOs gathered in the inherited maps pmParameterContainerTOs and pmParameterTOs go into
 * its contained-elements pool. Those maps are shared across all elements of a call, so they are
 * cleared before each element is assembled. The base class calls back into
 * assemblePMParameterSetContentTO for every parameter set. That callback fills the set's own
 * content and then walks its ancestor sets, instances and values to add or fill in inherited
 * entries.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testdesign.XmParameterSetPO;
import de.vw.exam.server.data.design.so.pm.PMInstanceSO;
import de.vw.exam.server.data.design.so.pm.PMParameterSetSO;
import de.vw.exam.server.data.design.so.pm.PMValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.parameter.PMLoadedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PMParameterContainerInstanceTO;
import de.vw.exam.shared.ws1.parameter.PMParameterManagedElementCTO;
import de.vw.exam.shared.ws1.parameter.PMParameterSetContentTO;
import de.vw.exam.shared.ws1.parameter.PMParameterValueTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterManagerRefContextTOAssembler extends
		BaseParameterManagerRefContextTOAssembler<PMLoadedParameterSetTO, PMParameterSetSO> {

	public ParameterManagerRefContextTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI, ElementKind.PARAMETER_SET);
	}

	public List<RefContextTO> assembleParameterManagedElement(List<Long> elementIds) {
		List<RefContextTO> response = new ArrayList<RefContextTO>();

		// The lookup accepts every kind in ELEMENT_FOR_PARAMETERMANAGER, so the result can mix
		// parameter sets and other elements; one RefContextTO is produced per element actually
		// returned, not per requested id.
		Map<Long, IElement> pos = modelAPI.getElementsById(elementIds, ElementKindUtil.ELEMENT_FOR_PARAMETERMANAGER, true);

		for (IElement element : pos.values()) {

			RefContextTO refContextTO = AnyEditorMeta.FACTORY.createRefContextTO();

			// Any kind other than PARAMETER_SET is handled as a test flow, which decides both the
			// relation followed below and the flag passed to assembleCTO.
			boolean isTestFlow = false;
			if (element.getElementKind() != ElementKind.PARAMETER_SET) {
				isTestFlow = true;
			}

			// Without this reset, the pool of each context would also receive the TOs gathered for
			// earlier elements in the same call.
			pmParameterContainerTOs.clear();
			pmParameterTOs.clear();
			pmParameterPOs.clear();

			List<IElement> parameterSetPOs = new ArrayList<IElement>();
			Map<Long, IElement> parameterSets;

			if (isTestFlow) {
				// A test flow reaches its sets through FLOW_PARAMETERIZED_BY_PARAMETER_SET. A
				// parameter set instead gathers the sets linked to it by PARAMETER_SET_INHERITANCE
				// in the opposite direction from the parent lookup in setDerivedValues.
				parameterSets = modelAPI.findElementsRelatedFrom(IdUtilElement.asPOSet0(element),
						RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET.getSingleton(),
						ElementKind.PARAMETER_SET.getSingleton(), true);
			} else {
				parameterSets = modelAPI.findElementsRelatedTo(IdUtilElement.asPOSet0(element),
						RelationKind.PARAMETER_SET_INHERITANCE.getSingleton(),
						ElementKind.PARAMETER_SET.getSingleton(), true);
			}

			AuthModelHolder.getAuthModel().collectVisibilities(parameterSets.keySet(), parameterSets);

			// The list order follows the map's iteration order once visibilities have been
			// collected on it.
			for (Long psId : parameterSets.keySet()) {
				parameterSetPOs.add(parameterSets.get(psId));
			}

			PMParameterManagedElementCTO cto = assembleCTO(parameterSetPOs, isTestFlow, true);
			fillEditableElementTOOnLoad(cto, element.getElementKind(), element, true);
			// Managed-element contexts are always marked writable, whatever
			// fillEditableElementTOOnLoad set.
			cto.setWritable(true);
			refContextTO.setContextResident(cto);

			refContextTO.getContainedElementsPool().addAll(pmParameterContainerTOs.values());
			refContextTO.getContainedElementsPool().addAll(pmParameterTOs.values());

			response.add(refContextTO);
		}

		return response;
	}

	public List<RefContextTO> assembleParameterSet(List<Long> elementIds) {
		// Read access is checked for the whole id list before any element is loaded.
		AuthModelHolder.getAuthModel().checkReadable(elementIds);

		List<RefContextTO> response = new ArrayList<RefContextTO>();

		Map<Long, IElement> pos = modelAPI.getElementsById(elementIds, ElementKind.PARAMETER_SET, true);

		for (IElement element : pos.values()) {

			RefContextTO refContextTO = AnyEditorMeta.FACTORY.createRefContextTO();

			pmParameterContainerTOs.clear();
			pmParameterTOs.clear();
			pmParameterPOs.clear();

			// Unlike assembleParameterManagedElement, the set itself is the only input, and
			// writability is left as fillEditableElementTOOnLoad sets it.
			PMParameterManagedElementCTO cto = assembleCTO(Collections.singletonList(element), false, true);

			fillEditableElementTOOnLoad(cto, element.getElementKind(), element, true);
			refContextTO.setContextResident(cto);

			refContextTO.getContainedElementsPool().addAll(pmParameterContainerTOs.values());
			refContextTO.getContainedElementsPool().addAll(pmParameterTOs.values());

			response.add(refContextTO);
		}

		return response;
	}

	@Override
	protected PMLoadedParameterSetTO assemblePMParameterSetContentTO(IElement parameterSet, boolean forPMEditor) {
		PMLoadedParameterSetTO result = ParameterMeta.FACTORY.createPMLoadedParameterSetTO();
		fillPMParameterSetContentTO(result, parameterSet);
		result.setNewName(null);
		// The derived flag is true exactly when the set has at least one inheritance parent, even
		// if no parent has a version.
		result.setDerivedParameterSet(setDerivedValues(parameterSet, result, forPMEditor));

		if (forPMEditor) {
			// A set counts as in use when any test-flow kind is parameterized by it; this extra
			// query runs only for the editor, so inUse is left untouched otherwise.
			Map<Long, IElement> testflow = modelAPI.findElementsRelatedTo(IdUtilElement.asPOSet0(parameterSet),
					RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET.getSingleton(), ElementKindUtil.TEST_FLOW_KINDS,	false);
			result.setInUse(!testflow.isEmpty());
		}

		return result;
	}

	@Override
	protected PMParameterSetSO getSO(IFullNameFetcher fullName, XmElementDetailPO detailPO) {
		return SOGetterSetter.getParameterSetSO(fullName, detailPO);
	}

	@Override
	protected PMParameterValueTO assemblePMParameterValueTO(PMValueSO pmValueSO, boolean isInherited) {

		PMParameterValueTO result = ParameterMeta.FACTORY.createPMParameterValueTO();
		fillPMParameterValueTO(result, pmValueSO, isInherited);
		return result;
	}

	/**
	 * Returns whether parents exist, and as a side effect merges ancestor values into the TO by
	 * recursing up the inheritance chain.
	 */
	private boolean setDerivedValues(IElement parameterSet, PMParameterSetContentTO pmParameterSetContentTO,
			boolean forPMEditor) {

		Set<Long> ids = IdUtilElement.asPOSet0(parameterSet);

		Map<Long, IElement> parentParameterSets = modelAPI.findElementsRelatedFrom(ids,
				RelationKind.PARAMETER_SET_INHERITANCE.getSingleton(), ElementKind.PARAMETER_SET.getSingleton(), true);

		if (parentParameterSets.isEmpty()) {
			return false;
		}

		for (IElement element : parentParameterSets.values()) {

			// A parent without a version is skipped along with all of its own ancestors.
			if (element.hasVersion()) {

				XmParameterSetPO parentPO = (XmParameterSetPO) element.getDetail();
				IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, element);
				PMParameterSetSO parentSO = SOGetterSetter.getParameterSetSO(fullName, parentPO);

				// The parent's values are merged before recursing to the grandparents. Because
				// inherited values are only written into empty slots, the nearest ancestor wins:
				// if the parent gives 5 and the grandparent 7, the value keeps 5.
				setDerivedValues(parentSO, pmParameterSetContentTO, forPMEditor);
				setDerivedValues(element, pmParameterSetContentTO, forPMEditor);
			}
		}

		return true;
	}

	private void setDerivedValues(PMParameterSetSO parentSO, PMParameterSetContentTO pmParameterSetContentTO,
			boolean forPMEditor) {

		// Instances are matched to container instances by comparing clazzId with
		// parameterContainerId.
		for (PMInstanceSO pmInstanceSO : parentSO.getInstances()) {

			String parameterClassID = pmInstanceSO.getClazzId();
			PMParameterContainerInstanceTO pmParameterContainerInstanceTO = getPMParameterContainerInstanceTO(
					pmParameterSetContentTO, parameterClassID);

			if (pmParameterContainerInstanceTO == null) {
				// A container present only in an ancestor is added solely for the editor, built
				// with true as its second argument. Further ancestors then find it and only fill
				// its gaps.
				if (forPMEditor) {
					PMParameterContainerInstanceTO newPMParameterContainerInstanceTO = assemblePMParameterContainerInstanceTO(
							pmInstanceSO, true);
					pmParameterSetContentTO.getParameterContainerInstances().add(newPMParameterContainerInstanceTO);
				}

			} else {
				setDerivedValues(pmInstanceSO, pmParameterContainerInstanceTO, forPMEditor);

			}
		}
	}

	/**
	 * For each ancestor value, an existing value TO with the same parameter id gets its inherited
	 * value filled in, while a missing one is added as inherited only for the editor.
	 */
	private void setDerivedValues(PMInstanceSO pmInstanceSO,
			PMParameterContainerInstanceTO pmParameterContainerInstanceTO, boolean forPMEditor) {

		for (PMValueSO pmValueSO : pmInstanceSO.getValues()) {

			String parameterId = pmValueSO.getParamId();
			PMParameterValueTO pmParameterValueTO = getPMParameterValueTO(pmParameterContainerInstanceTO, parameterId);

			if (pmParameterValueTO == null) {
				if (forPMEditor) {
					PMParameterValueTO newPMParameterValueTO = assemblePMParameterValueTO(pmValueSO, true);
					pmParameterContainerInstanceTO.getParameterValues().add(newPMParameterValueTO);
				}

			} else {

				// A null inherited value or an empty display text both count as unset. This keeps
				// a value already taken from a nearer ancestor from being overwritten.
				if (pmParameterValueTO.getInheritedValue() == null
						|| pmParameterValueTO.getInheritedValue().getDisplayText().isEmpty()) {
					ExamExpressionTO examExpressionTO = createExamExpressionTO(pmValueSO.getValue());
					pmParameterValueTO.setInheritedValue(examExpressionTO);
				}
			}
		}
	}

	/**
	 * Linear search returning the first container instance in list order whose id equals the given
	 * one, or null when none matches.
	 */
	private static PMParameterContainerInstanceTO getPMParameterContainerInstanceTO(
			PMParameterSetContentTO pmParameterSetContentTO, String parameterContainerId) {

		for (PMParameterContainerInstanceTO pmParameterContainerInstanceTO : pmParameterSetContentTO
				.getParameterContainerInstances()) {

			if (pmParameterContainerInstanceTO.getParameterContainerId().equals(parameterContainerId)) {
				return pmParameterContainerInstanceTO;
			}
		}

		return null;
	}

	/**
	 * Linear search returning the first value TO in list order with the given parameter id, or
	 * null when none matches.
	 */
	private static PMParameterValueTO getPMParameterValueTO(
			PMParameterContainerInstanceTO pmParameterContainerInstanceTO, String parameterId) {

		for (PMParameterValueTO pmParameterValueTO : pmParameterContainerInstanceTO.getParameterValues()) {

			if (pmParameterValueTO.getParameterId().equals(parameterId)) {
				return pmParameterValueTO;
			}
		}

		return null;
	}
}
