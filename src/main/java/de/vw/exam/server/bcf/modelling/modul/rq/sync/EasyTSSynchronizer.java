/*
 * Copies the attributes of each external test case onto its model test case. Each attribute is
 * routed by its element id or, when that is empty, by its name. Tag definitions become tag values
 * under the definition's stereotype, classification dimensions become reference relations to
 * classification values, and named fields are written to the test case or its documentation.
 * Relation changes accumulate in two sets over the whole batch and are only handed over by
 * getSaveContext, so that call belongs after synchronize has run.
 */
package de.vw.exam.server.bcf.modelling.modul.rq.sync;

import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.Severity;
import de.vw.exam.shared.ws1.basetypes.TestCaseField;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.requirements.RQBooleanAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseTO;
import de.vw.exam.shared.ws1.requirements.RQStringValueAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQSyncAttributeTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EasyTSSynchronizer extends AbstractSynchronizer {
	/**
	 * Relations to add and to remove, gathered across all test cases of the batch.
	 */
	private final Set<XmElementRelationPO> createdRelations = new HashSet<XmElementRelationPO>();
	private final Set<XmElementRelationPO> deletedRelations = new HashSet<XmElementRelationPO>();

	public EasyTSSynchronizer(String sessionId, HasRefactorModelAPI hasModelAPI, IVersionConfigAPI versionConfigAPI, Long startPkgId, IJobProgressMonitor monitor) {
		super(sessionId, hasModelAPI, versionConfigAPI, startPkgId, monitor);
	}

	@Override
	public void synchronize(RQExamTestCaseTO testCaseTO, XmAbstractTestCasePO testCasePO)
	{
		for (RQSyncAttributeTO attTO : testCaseTO.getAttributes()) {
			String attName = attTO.getName();
			String elementId = attTO.getElementId();

			// A non-empty element id takes precedence over the name; an attribute with both empty
			// is ignored.
			if (!elementId.isEmpty()) {
				EnumSet<ElementKind> elementKinds = EnumSet.of(ElementKind.TAG_DEFINITION, ElementKind.CLASSIFICATION_DIMENSION, ElementKind.PLACEHOLDER);
				XmElementVersionPO element = modelAPI.getElementById(IdUtil.asPO(elementId), elementKinds, false).getVersion();
				// Placeholder elements pass the lookup but fall into the default branch and change
				// nothing.
				switch (element.getElementKind()) {
				case TAG_DEFINITION:
					setTagDefinition(attTO, testCasePO, element);
					break;
				case CLASSIFICATION_DIMENSION:
					setClassificationDimension(attTO, testCasePO, element);
					break;
				default:
				}
			} else if (!attName.isEmpty()) {
				setTestcaseField(attTO, testCasePO);
			}
		}
	}

	@Override
	public SaveContext getSaveContext() {
		SaveContext ctx = super.getSaveContext();
		ctx.addNewRelations(createdRelations);
		ctx.addRelationsToDelete(deletedRelations);
		return ctx;
	}

	private void setTagDefinition(RQSyncAttributeTO attTO, XmAbstractTestCasePO testCase, XmElementVersionPO tagDef) {
		Map<Long, IElement> stereotype = modelAPI.findElementsRelatedFrom(IdUtilPO.asPOList0(tagDef), RelationKind.TAG_DEFINITION_OF_STEREOTYPE.getSingleton(),
				ElementKind.STEREOTYPE.getSingleton(), false);
		// Without a stereotype the tag value has nowhere to live, so an ERROR entry is added for
		// this test case and the attribute is skipped.
		if (stereotype.isEmpty()) {
			addStatusEntry(attTO.getName(), Severity.ERROR, "TagDefinition is not assigned to a Stereotype");
			return;
		}
		// Other attribute types keep the empty string; a boolean value is stored as "true" or
		// "false".
		String value = "";
		if (attTO instanceof RQStringValueAttributeTO) {
			value = ((RQStringValueAttributeTO) attTO).getValue();
		} else if (attTO instanceof RQBooleanAttributeTO) {
			value = ((RQBooleanAttributeTO) attTO).getValue().toString();
		}
		FullNameModelAPIFetcher fn = new FullNameModelAPIFetcher(modelAPI, testCase);
		// When several stereotypes are found, only the first one from the map's iterator is used.
		String stereotypeId = IdUtilElement.asXML(stereotype.values().iterator().next());
		String tagDefId = IdUtilPO.asXML(tagDef);
		TagAssignmentsSO tagAssignmentsSO = SOGetterSetter.getTagAssignmentsSO(fn, testCase);
		TagStereotypeAssignmentSO assignment = SOUtil.getAssign(tagAssignmentsSO, stereotypeId, true);
		TagValueSO tagValue = SOUtil.getTagValue(assignment, tagDefId, true);
		tagValue.setValue(value);
		// The assignments are read, changed and written back as a whole, so this call is what
		// makes the new value reach the test case.
		SOGetterSetter.setTagAssignmentSO(fn, testCase, tagAssignmentsSO);
	}

	private void setClassificationDimension(RQSyncAttributeTO attTO, XmAbstractTestCasePO testCase, XmElementVersionPO clDim) {
		// Only string attributes are handled; others are dropped without a status entry.
		if (!(attTO instanceof RQStringValueAttributeTO)) {
			return;
		}

		List<Long> idsToRefer = new ArrayList<Long>();

		String value = ((RQStringValueAttributeTO) attTO).getValue();
		// Names are split on single spaces and matched case-insensitively against the dimension's
		// values, taking the first match for each name.
		List<String> clValueNames = Arrays.asList(value.split(" "));

		Collection<IElement> clValues = modelAPI.findElementsRelatedTo(IdUtilPO.asPOList0(clDim), RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION.getSingleton(),
				ElementKind.CLASSIFICATION_VALUE.getSingleton(), false).values();
		List<String> missingValues = new ArrayList<String>();
		for (String clValueName : clValueNames) {
			boolean found = false;
			for (IElement clValue : clValues) {
				if (clValue.getName().toLowerCase().equals(clValueName.toLowerCase())) {
					idsToRefer.add(IdUtilElement.asPO(clValue));
					found = true;
					break;
				}
			}
			if (!found) {
				missingValues.add(clValueName);
			}
		}

		List<XmElementRelationPO> existingRelations = modelAPI.findRelation(IdUtilPO.asPO(testCase), IdUtilElement.asPOList0(clValues)
				, RelationKind.REFERS_CLASSIFICATION_VALUE);
		// Existing relations to a requested value are kept and struck from idsToRefer, while
		// relations to other values of this dimension are marked for deletion. The ids left over
		// become new relations. For example, with values Low and Medium, an existing relation to
		// Medium and the text "low high", the Medium relation is deleted, Low is created and
		// "high" is reported missing.
		for (XmElementRelationPO existingRelation : existingRelations) {
			Long relationToId = IdUtilPO.toAsPO(existingRelation);
			if (idsToRefer.remove(relationToId)) {
				continue;
			}
			deletedRelations.add(existingRelation);
		}

		for (Long idToRefer : idsToRefer) {
			XmElementRelationPO newRelation = StructureUtil.createRelation(testCase, RelationKind.REFERS_CLASSIFICATION_VALUE, idToRefer);
			createdRelations.add(newRelation);
		}

		if (!missingValues.isEmpty()) {
			StringBuilder values = new StringBuilder();
			for (String missingValue : missingValues) {
				values.append(missingValue).append(",");
			}
			// Drops the trailing comma; the list is non-empty here, so there is always one to
			// drop.
			values.deleteCharAt(values.length() - 1);
			String message = String.format(
					"The following ClassificationValues could not be set because they do not exist for ClassificationDimension '%s': %s",
					clDim.getName(), values.toString());
			// error only if none of the requested values could be set
			Severity severity = missingValues.size() == clValueNames.size() ? Severity.ERROR : Severity.WARNING;
			// In the example above, one of two names is missing, which gives a WARNING; if only
			// "high" had been requested it would be an ERROR.
			addStatusEntry(attTO.getName(), severity, message);
		}
	}

	private void setTestcaseField(RQSyncAttributeTO attTO, XmAbstractTestCasePO testCase)
	{
		if (!(attTO instanceof RQStringValueAttributeTO)) {
			return;
		}

		FullNameModelAPIFetcher fn = new FullNameModelAPIFetcher(modelAPI, testCase);

		String value = ((RQStringValueAttributeTO) attTO).getValue();
		DocSO docSO = SOGetterSetter.getDocSO(fn, testCase);

		// An unknown name yields null, so no field changes.
		TestCaseField field = getField(attTO.getName());

		if (field != null) {
			switch (field) {
			case BESCHREIBUNG:
				DescriptionUtil.setBeschreibung(docSO, value);

				break;
			case DESCRIPTION:
				DescriptionUtil.setDescription(docSO, value);

				break;
			case DURATION:
				testCase.setDuration(value);

				break;
			case FUNCTIONAL_REQUIREMENT:
				testCase.setFunctionalRequirement(value);

				break;
			case HISTORY:
				docSO.setHistory(value);

				break;
			case IMPLEMENTATION_PRIORITY:
				// Priority, risk evaluation and state are stored lower-cased; the other fields are
				// stored as given.
				testCase.setImplementationPriority(value.toLowerCase());

				break;
			case RISK_EVALUATION:
				testCase.setRiskEvaluation(value.toLowerCase());

				break;
			case TEST_CASE_ID:
				testCase.setTestCaseId(value);

				break;
			case TEST_CASE_STATE:
				testCase.setTestCaseState(value.toLowerCase());
				testCase.setShadowTestCaseState(value.toLowerCase());

				break;
			case VERSION:
				testCase.setVersion(value);

				break;
			default:
				break;
			}
		}

		// The documentation object is written back for every string attribute, even when the field
		// was unknown or belongs to the test case itself.
		SOGetterSetter.setDocSO(fn, testCase, docSO);
	}

	/**
	 * Returns the first field whose name matches ignoring case, or null if none does.
	 */
	private static TestCaseField getField(String name) {
		for (TestCaseField field : TestCaseField.VALUES) {
			if (field.getName().equalsIgnoreCase(name)) {
				return field;
			}
		}

		return null;
	}
}
