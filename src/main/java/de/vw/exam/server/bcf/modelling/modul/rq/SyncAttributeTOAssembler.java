/*
 * Builds RQSyncAttributeTO values that describe one attribute of a test case for comparison;
 * failures are raised as COMPARE rejections. There are four entry points. Fixed test-case fields
 * are read straight from the test case or its documentation. Classification dimensions join the
 * names of the values the test case refers to. Placeholders carry no value. Tag definitions take
 * the value from the test case's stereotype tag assignments. Every path ends in getAttribute,
 * which picks the TO subtype from the TagDefType, or in getRichTextAttribute for documentation
 * text. The model API and name fetcher built in the constructor are shared by all of them.
 */
package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.util.NameAssembler;
import de.vw.exam.server.bcf.modelling.util.StereotypeUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.devel.NameFetcher;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.TestCaseField;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.requirements.RQBooleanAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQDynamicAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQFixedAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQStringValueAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQSyncAttributeTO;
import de.vw.exam.shared.ws1.requirements.RequirementsMeta;
import de.vw.exam.shared.ws1.requirements.devel.SyncAttributeTOFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncAttributeTOAssembler {

	private final IModelAPI modelAPI;
	/**
	 * Used only to render description texts in getDocumentationAttribute.
	 */
	private final NameFetcher nameFetcher;

	public SyncAttributeTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
		this.modelAPI = hasModelAPI.modelAPI();
		// The name assembler works on the same model API as the rest of this assembler.
		this.nameFetcher = new NameAssembler(sessionId, modelAPI);
	}

	/**
	 * Fixed fields never carry an element id, so attributeId is null throughout. Text fields
	 * become rich text; the others become STRING or ENUM attributes holding the test case's raw
	 * value, e.g. IMPLEMENTATION_PRIORITY yields an ENUM attribute with
	 * getImplementationPriority(). Any field not listed is rejected.
	 */
	public RQSyncAttributeTO assembleTestCaseAttribute(XmAbstractTestCasePO testCase, RQFixedAttributeTO mappedAttr,
			IFullNameFetcher fullName) {
		TestCaseField tcField = mappedAttr.getField();
		String tcFieldName = tcField.getName();
		switch (tcField) {
		// text
		case BESCHREIBUNG:
		case DESCRIPTION:
		case HISTORY:
			return getDocumentationAttribute(testCase, tcField, fullName);

		// string und enum
		case NAME:
			return getAttribute(tcFieldName, null, TagDefType.STRING, testCase.getName());
		case DURATION:
			return getAttribute(tcFieldName, null, TagDefType.STRING, testCase.getDuration());
		case FUNCTIONAL_REQUIREMENT:
			return getAttribute(tcFieldName, null, TagDefType.STRING, testCase.getFunctionalRequirement());
		case IMPLEMENTATION_PRIORITY:
			return getAttribute(tcFieldName, null, TagDefType.ENUM, testCase.getImplementationPriority());
		case RISK_EVALUATION:
			return getAttribute(tcFieldName, null, TagDefType.ENUM, testCase.getRiskEvaluation());
		case TEST_CASE_ID:
			return getAttribute(tcFieldName, null, TagDefType.STRING, testCase.getTestCaseId());
		case TEST_CASE_STATE:
			return getAttribute(tcFieldName, null, TagDefType.ENUM, testCase.getTestCaseState());
		case VERSION:
			return getAttribute(tcFieldName, null, TagDefType.STRING, testCase.getVersion());
		default:
			throw new OperationNotPossibleException(RejectedOperation.COMPARE, fullName, String.format(
					"The attribute %s is unknown for TestCase", tcField.getName()));
		}
	}

	/**
	 * Only the three text fields are routed here, so the default branch guards against a caller
	 * change rather than a current path.
	 */
	private RQSyncAttributeTO getDocumentationAttribute(XmAbstractTestCasePO testCase, TestCaseField tcField,
			IFullNameFetcher fullName) {
		DocSO docSO = SOGetterSetter.getDocSO(fullName, testCase);
		String value = null;
		switch (tcField) {
		case BESCHREIBUNG:
			value = DescriptionUtil.getBeschreibung(docSO, nameFetcher);
			break;
		case DESCRIPTION:
			value = DescriptionUtil.getDescription(docSO, nameFetcher);
			break;
		case HISTORY:
			value = docSO.getHistory();
			break;
		default:
			throw new OperationNotPossibleException(RejectedOperation.COMPARE, fullName, String.format(
					"The attribute %s is unknown for DocSO", tcField.getName()));
		}

		return getRichTextAttribute(tcField.getName(), null, value);
	}

	/**
	 * SyncAttributeTOFactory chooses the subtype from tagDefType. For boolean attributes the text
	 * is compared case-insensitively: "TRUE" gives TRUE, "false" gives FALSE, and anything else
	 * including null gives NULL. Every non-boolean subtype is expected to be a string-valued one.
	 */
	private static RQSyncAttributeTO getAttribute(String attributeName, String attributeId, TagDefType tagDefType,
			String value) {
		RQSyncAttributeTO attributeTO = SyncAttributeTOFactory.create(tagDefType);
		attributeTO.setElementId(attributeId);
		attributeTO.setName(attributeName);
		if (attributeTO instanceof RQBooleanAttributeTO) {
			RQBooleanAttributeTO booleanAttributeTO = (RQBooleanAttributeTO) attributeTO;
			if ("true".equalsIgnoreCase(value)) {
				booleanAttributeTO.setValue(BooleanOrNull.TRUE);
			} else if ("false".equalsIgnoreCase(value)) {
				booleanAttributeTO.setValue(BooleanOrNull.FALSE);
			} else {
				booleanAttributeTO.setValue(BooleanOrNull.NULL);
			}
		} else {
			((RQStringValueAttributeTO) attributeTO).setValue(value);
		}

		return attributeTO;
	}

	/**
	 * Always creates the rich-text subtype, which is both a string-valued TO and an
	 * RQSyncAttributeTO, so both the setValue call and the return cast rely on that.
	 */
	private static RQSyncAttributeTO getRichTextAttribute(String attributeName, String attributeId, String value) {
		RQStringValueAttributeTO attributeTO = RequirementsMeta.FACTORY.createRQRichtextAttributeTO();
		attributeTO.setElementId(attributeId);
		attributeTO.setName(attributeName);
		attributeTO.setValue(value);
		return (RQSyncAttributeTO) attributeTO;
	}

	/**
	 * The relation lookup is limited to this dimension's values, so values from other dimensions
	 * are ignored. Visibility of the found values is checked before their names are exposed.
	 */
	public RQSyncAttributeTO assembleClassificationDimensionAttribute(XmAbstractTestCasePO testCasePO,
			RQDynamicAttributeTO mappedAttr, IFullNameFetcher fullName) {

		ModelElementTO elementTO = mappedAttr.getElement();
		String name = elementTO.getNameText();

		// alle ClassificationValues holen
		Map<Long, IElement> valuePOs = modelAPI.findElementsRelatedTo(
				Collections.singleton(IdUtil.asPO(elementTO.getId())),
				RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION.getSingleton(),
				ElementKind.CLASSIFICATION_VALUE.getSingleton(), false);
		List<XmElementRelationPO> relation = modelAPI.findRelation(IdUtilPO.asPO(testCasePO), valuePOs.keySet(),
				RelationKind.REFERS_CLASSIFICATION_VALUE);
		// alle ClassificationValueIds des Testfalles aus diesem
		// ClassificationDimensions holen
		Set<Long> clsValueIds = IdUtilPO.toAsPOSet1(relation);
		// alle Clssification Values zum Testcase holen
		Map<Long, IElement> clsValueMap = modelAPI.getElementsById(clsValueIds, ElementKind.CLASSIFICATION_VALUE, false);

		// bekommen wir das?
		AuthModelHolder.getAuthModel().checkVisible(clsValueIds);

		// The initial capacity is only a sizing hint. Names are space-joined in map iteration
		// order, e.g. values "A" and "B" give "A B"; no values give an empty string, not null.
		StringBuffer sb = new StringBuffer(clsValueMap.size() * 5);
		for (IElement clsValue : clsValueMap.values()) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(clsValue.getName());
		}

		return getAttribute(name, elementTO.getId(), TagDefType.ENUM, sb.toString());
	}

	/**
	 * Placeholders are always sent as STRING with a null value; only name and element id identify
	 * them.
	 */
	public RQSyncAttributeTO assemblePlaceHolderAttribute(RQDynamicAttributeTO mappedAttr) {
		ModelElementTO elementTO = mappedAttr.getElement();
		String name = elementTO.getNameText();

		return getAttribute(name, elementTO.getId(), TagDefType.STRING, null);
	}

	/**
	 * The assignability check runs first, so a tag definition whose stereotype does not apply to
	 * the test case's element kind is rejected before any value is read.
	 */
	public RQSyncAttributeTO assembleTagDefinitionAttribute(XmAbstractTestCasePO testCase,
			RQDynamicAttributeTO mappedAttr, IFullNameFetcher fullName) {
		// Stereotypezuordnungen des TestfallModels finden.
		TagAssignmentsSO tagAssignmentsSO = SOGetterSetter.getTagAssignmentsSO(fullName, testCase);

		ModelElementTO elementTO = mappedAttr.getElement();
		String name = elementTO.getNameText();
		Long tagDefId = IdUtil.asPO(elementTO.getId());

		// ist die Zuordnung zulässig: vom Typ des Elements
		checkAssignable(tagDefId, testCase.getElementKind());

		IElement tagDef = modelAPI.getElementById(tagDefId, ElementKind.TAG_DEFINITION, true);
		XmTagDefinitionPO td = (XmTagDefinitionPO) tagDef.getDetail();
		TagDefType tagDefType = td.getTagKind();

		String value = null;

		// Wert der TagDefinition holen
		for (TagStereotypeAssignmentSO assignedSO : tagAssignmentsSO.getAssignedStereotypes()) {
			List<TagValueSO> tagValues = assignedSO.getTagValues();
			// The break leaves only this inner loop, so if several stereotype assignments carry
			// the same tag definition, the last match wins; no match leaves the value null.
			for (TagValueSO tagValue : tagValues) {
				Long assignedTagDefId = IdUtil.asPO(tagValue.getTagDefId());
				if (assignedTagDefId.equals(tagDefId)) {
					value = tagValue.getValue();
					break;
				}
			}
		}

		return getAttribute(name, elementTO.getId(), tagDefType, value);
	}

	/**
	 * Takes the first stereotype related to the tag definition, in map iteration order, and
	 * requires at least one to exist. The tag definition is rejected when that stereotype is not
	 * applicable to the given element kind.
	 */
	private void checkAssignable(Long tagDefId, ElementKind elementKind) {
		Map<Long, IElement> stereotypePOs = modelAPI.findElementsRelatedFrom(Collections.singleton(tagDefId),
				RelationKind.TAG_DEFINITION_OF_STEREOTYPE.getSingleton(), ElementKind.STEREOTYPE.getSingleton(), true);
		if (!StereotypeUtil.isApplicableSystem(elementKind, (XmStereotypePO) stereotypePOs.values().iterator().next()
				.getDetail())) {
			throw new OperationNotPossibleException(RejectedOperation.COMPARE, new FullNameModelAPIFetcher(modelAPI,
					tagDefId), "The TagDefinition is not assignable for a TestCase");
		}
	}
}
