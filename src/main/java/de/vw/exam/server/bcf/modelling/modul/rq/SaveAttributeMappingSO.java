/*
 * Converts incoming attribute-mapping CTOs for a synchronization configuration into mapping SOs
 * and hands them to the SaveSOBase flow. For each CTO, the single-item convert first loads the
 * mappings already stored on that configuration, keyed by exam id or field name, and collects
 * visibilities for those keys. Each incoming mapped attribute then takes one of three paths. If it
 * refers to an invisible element that already has a stored mapping, the stored mapping is kept. If
 * it has no assigned attribute, it is dropped. Otherwise convertAttribute builds a new mapping. A
 * tool name used twice among checked attributes rejects the whole save.
 */
package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.SaveSOBase;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.rq.RQAttributeMappingSO;
import de.vw.exam.server.data.design.so.rq.RQAttributeMappingsSO;
import de.vw.exam.server.data.design.so.rq.RqMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.TestCaseField;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.MandatoryMappedAttribute;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.requirements.RQAttributeMappingCTO;
import de.vw.exam.shared.ws1.requirements.RQAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQDynamicAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQFixedAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQMappedAttributeTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;

/**
 * Speichert ein {@link RQAttributeMappingCTO} .
 * 
 */
public class SaveAttributeMappingSO extends SaveSOBase<RQAttributeMappingCTO, RQAttributeMappingsSO> {

	/**
	 * Erzeugt einen neuen SaveAttributeMappingSO.
	 */
	public SaveAttributeMappingSO(String sessionId, HasChangeModelAPI hasChangeModelAPI) {
		// Fixes the element kind handled by the base class to SYNCHRONIZATION_CONFIGURATION, both
		// as kind and as its singleton; hasChangeModelAPI passed here is what convert and
		// getExistingMappings read the model from.
		super(sessionId, ElementKind.SYNCHRONIZATION_CONFIGURATION, ElementKind.SYNCHRONIZATION_CONFIGURATION
				.getSingleton(), hasChangeModelAPI);
	}

	/**
	 * Maps CTOs one to one in input order; an empty list yields an empty list, and the first CTO
	 * whose conversion throws aborts the whole batch.
	 */
	@Override
	protected List<RQAttributeMappingsSO> convert(List<RQAttributeMappingCTO> ctos) {
		List<RQAttributeMappingsSO> result = new ArrayList<RQAttributeMappingsSO>();
		for (RQAttributeMappingCTO cto : ctos) {
			result.add(convert(cto));
		}
		return result;
	}

	/**
	 * Intentionally empty for this kind: invisible elements are handled inside convert, which
	 * carries their stored mappings over unchanged.
	 */
	@Override
	protected void checkInvisibleRefs(RQAttributeMappingsSO so, Long poId) {
	}

	/**
	 * The CTO's id is the configuration's PO id; it drives both the stored-mapping lookup and the
	 * name used in rejection messages.
	 */
	private RQAttributeMappingsSO convert(RQAttributeMappingCTO cto) {
		Long poId = IdUtilTO.asPO(cto);
		IModelAPI modelAPI = hasChangeModelAPI.modelAPI();
		FullNameModelAPIFetcher fullNameFetcher = new FullNameModelAPIFetcher(modelAPI, poId);

		// N.B. Attribute auf die ich keine Sichtrechte habe,
		// dürfen nicht verändert werden (= bleiben wie sie sind)

		// Alte Attribute und deren Sichtbarkeiten
		Map<String, RQAttributeMappingSO> oldAttrMappingMap = getExistingMappings(poId, fullNameFetcher);
		Set<Long> poIds = IdUtil.xmlAsPOSet1(oldAttrMappingMap.keySet());
		// Collects visibilities for the stored mapping ids before the loop queries isVisible for
		// dynamic attribute ids.
		AuthModelHolder.getAuthModel().collectVisibilities(poIds, null);

		RQAttributeMappingsSO attrMappingsSO = RqMeta.FACTORY.createRQAttributeMappingsSO();
		// für die CheckNacharbeit auf den selben TestCaseSpecificationAttributeTO
		Set<String> testSpecAttrSet = new HashSet<String>();

		// Placeholder ids as XML strings, so dynamic attributes that point at a placeholder can be
		// exempted from the tool-name uniqueness check below.
		List<IdObjBranchVersion> allIds = modelAPI.getAllIds(ElementKind.PLACEHOLDER.getSingleton());
		List<String> allPlaceholderIds = IdUtilPO.versionAsXMLList0(allIds);

		EList<RQMappedAttributeTO> mappedAttributes = cto.getAttributes();
		for (RQMappedAttributeTO mappedAttribute : mappedAttributes) {
			String examId = null;
			TestCaseField tcField = null;
			// Exactly one of tcField and examId ends up set: fixed attributes give a field, every
			// other subtype is cast to the dynamic type and gives an element id.
			if (mappedAttribute instanceof RQFixedAttributeTO) {
				RQFixedAttributeTO fixedAttr = (RQFixedAttributeTO) mappedAttribute;
				tcField = fixedAttr.getField();
			} else {
				RQDynamicAttributeTO dynamicAttr = (RQDynamicAttributeTO) mappedAttribute;
				ModelElementTO elementTO = dynamicAttr.getElement();
				examId = elementTO.getId();
				// kann ich sehen oder ist der Eintrag neu
				if (IdUtil.isPOId(examId) && !AuthModelHolder.getAuthModel().isVisible(IdUtil.asPO(examId))) {
					// Only an invisible PO id with an existing stored mapping is frozen: the
					// stored object is reused and the incoming values are ignored. New, non-PO ids
					// and invisible ids without a stored mapping fall through and are treated like
					// visible ones.
					if (oldAttrMappingMap.containsKey(examId)) {
						attrMappingsSO.getMappings().add(oldAttrMappingMap.get(examId));
						continue;
					}
				}
			}

			RQAttributeTO attribute = mappedAttribute.getAttribute();
			// This also drops fixed fields with no attribute, so a mapping present before but sent
			// without an attribute disappears from the saved result.
			if (attribute == null) {
				// Attribute ohne Zuordnung werden übersprungen
				continue;
			}

			// Fixed fields and non-placeholder dynamic elements share one name set; placeholders
			// and carried-over invisible mappings are not checked. Example: two fixed fields both
			// with nameInTool "Prio" make the second add return false and the save fails.
			if ((tcField != null) || ((examId != null) && !allPlaceholderIds.contains(examId))) {
				// Check ob die TestcaseSpecificationAttributeTO bezeichnet nur einmal auftreten
				String nameInTool = mappedAttribute.getAttribute().getNameInTool();
				if (!testSpecAttrSet.add(nameInTool)) {
					throw new OperationNotPossibleException(RejectedOperation.SAVE, fullNameFetcher, String.format(
							"The TestCaseSpecificationAttribute %s is mapped more than once", nameInTool));
				}
			}

			// Attribut verarbeiten
			RQAttributeMappingSO attrMappingSO = convertAttribute(examId, tcField, attribute);
			// New and carried-over mappings go into the same list in the order of the incoming
			// attributes.
			attrMappingsSO.getMappings().add(attrMappingSO);
		}

		return attrMappingsSO;
	}

	/**
	 * Loads the configuration element and its stored mappings; each is keyed by its exam id when
	 * that is a PO id, otherwise by the name of its exam field, and a later duplicate key
	 * overwrites an earlier one.
	 */
	private Map<String, RQAttributeMappingSO> getExistingMappings(Long poId, IFullNameFetcher fullnameFetcher) {
		IModelAPI modelAPI = hasChangeModelAPI.modelAPI();

		IElement syncConfigPO = modelAPI.getElementById(poId, ElementKind.SYNCHRONIZATION_CONFIGURATION, true);
		RQAttributeMappingsSO attrMappingsSO = SOGetterSetter.getAttributeMappingsSO(fullnameFetcher, syncConfigPO
				.getDetail());

		Map<String, RQAttributeMappingSO> attrMappingMap = new HashMap<String, RQAttributeMappingSO>(attrMappingsSO
				.getMappings().size());
		for (RQAttributeMappingSO attrMappingSO : attrMappingsSO.getMappings()) {
			String attrId = IdUtil.isPOId(attrMappingSO.getExamId()) ? attrMappingSO.getExamId() : attrMappingSO
					.getExamField().getName();
			attrMappingMap.put(attrId, attrMappingSO);
		}

		return attrMappingMap;
	}

	/**
	 * Critical flag and default value always come from the attribute. For a field listed in
	 * MandatoryMappedAttribute, tool name, type and both visibilities come from that entry and
	 * override the transmitted ones; for all other fields and for dynamic elements they come from
	 * the attribute.
	 */
	private static RQAttributeMappingSO convertAttribute(String examId, TestCaseField tcField,
			RQAttributeTO attribute) {
		RQAttributeMappingSO attributeMappingSO = RqMeta.FACTORY.createRQAttributeMappingSO();
		attributeMappingSO.setExamField(tcField);
		attributeMappingSO.setExamId(examId);
		attributeMappingSO.setCritical(attribute.isCritical());
		attributeMappingSO.setDefaultValue(attribute.getDefaultValue());
		if (tcField != null
				&& MandatoryMappedAttribute.contains(tcField)) {
			MandatoryMappedAttribute mandatorrMappedAttr = MandatoryMappedAttribute.get(tcField);
			attributeMappingSO.setToolName(mandatorrMappedAttr.getToolName());
			attributeMappingSO.setType(mandatorrMappedAttr.getType());
			attributeMappingSO.setVisibleExam(mandatorrMappedAttr.isExamVisible());
			attributeMappingSO.setVisibleTool(mandatorrMappedAttr.isToolVisible());
		} else {
			attributeMappingSO.setToolName(attribute.getNameInTool());
			attributeMappingSO.setType(attribute.getType());
			attributeMappingSO.setVisibleExam(attribute.isVisibleExam());
			attributeMappingSO.setVisibleTool(attribute.isVisibleTool());
		}
		return attributeMappingSO;
	}

}
