/*
 * Builds the transfer objects that describe how test case attributes map onto an external test
 * specification tool for one synchronization configuration. Candidate attributes come from the tag
 * definitions of the test case stereotype, from the tag definitions of other stereotypes assigned
 * to the configuration, from all classification dimensions and placeholders, and from every fixed
 * test case field. Stored mappings are then laid over these candidates, first the configuration's
 * own and then those of its parent configurations. Mandatory fields that are still unmapped get
 * default mappings last. A single map, keyed by XML id or field name, is filled in place by the
 * helpers, so this order of steps decides which value wins.
 */
package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.StereotypeUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.ElementImpl;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.modeldoc.XmSynchronizationConfigurationPO;
import de.vw.exam.server.data.design.po.modeldoc.XmTestSpecToolPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.rq.RQAttributeMappingSO;
import de.vw.exam.server.data.design.so.rq.RQAttributeMappingsSO;
import de.vw.exam.server.data.design.so.rq.RQTestSpecToolSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.base.TagDefinitionTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.TestCaseField;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.MandatoryMappedAttribute;
import de.vw.exam.shared.ws1.requirements.RQAttributeMappingCTO;
import de.vw.exam.shared.ws1.requirements.RQAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQDynamicAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQFixedAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQMappedAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQTestSpecToolTO;
import de.vw.exam.shared.ws1.requirements.RequirementsMeta;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read access is checked through the auth model of AuthModelHolder before any element's detail or
 * mapping is turned into a transfer object.
 */
public class AttributeMappingTOAssembler extends LockedObjectTOAssembler {
	public AttributeMappingTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	/**
	 * Returns every mappable attribute, mapped or not, together with lock information and the test
	 * spec tool linked to the configuration.
	 */
	public RQAttributeMappingCTO assembleCTO(IElement syncConfig) {
		Long syncConfigId = IdUtilElement.asPO(syncConfig);

		// The read check comes before the detail is cast and read, so an unreadable configuration
		// fails before any mapping work is done.
		AuthModelHolder.getAuthModel().checkReadable(IdUtil.asPOList0(syncConfigId));
		XmSynchronizationConfigurationPO syncConfigPO = (XmSynchronizationConfigurationPO) syncConfig.getDetail();

		Map<String, RQMappedAttributeTO> allMappedAttributes = getAllMappableAttributes(syncConfigPO);

		// Passing false means the configuration's own mappings fill getAttribute, while the
		// recursion into parents fills only getInheritedAttribute.
		getMappedAttributes(syncConfigPO, false, allMappedAttributes);
		// This must run after the mappings are merged, because it only supplies defaults for
		// entries that still have no own attribute.
		addMandatoryAttributes(allMappedAttributes);

		RQAttributeMappingCTO mappingCTO = RequirementsMeta.FACTORY.createRQAttributeMappingCTO();
		// The values come from a HashMap, so the order of attributes in the CTO is not defined.
		mappingCTO.getAttributes().addAll(allMappedAttributes.values());
		fillLockedObjectTOOnLoad(mappingCTO, syncConfig.getElementKind(), syncConfig, true);

		mappingCTO.setTool(getTestSpecToolTO(syncConfigId));
		return mappingCTO;
	}

	/**
	 * Unlike assembleCTO, there is no candidate list here, so the result holds only attributes
	 * that have a stored mapping in the configuration chain, plus the mandatory fields.
	 */
	public Collection<RQMappedAttributeTO> assembleMappedAttributes(XmSynchronizationConfigurationPO syncConfigPO) {
		AuthModelHolder.getAuthModel().checkReadable(IdUtilPO.asPOList0(syncConfigPO));
		Map<String, RQMappedAttributeTO> mappedAttributes = new HashMap<>();

		getMappedAttributes(syncConfigPO, false, mappedAttributes);
		addMandatoryAttributes(mappedAttributes);
		return mappedAttributes.values();
	}

	/**
	 * A null tool yields an empty TO with no read check; otherwise adapter, URL and options are
	 * copied from the tool's stored SO.
	 */
	public RQTestSpecToolTO assembleTestSpecToolTO(XmTestSpecToolPO tool) {
		RQTestSpecToolTO tstTO = RequirementsMeta.FACTORY.createRQTestSpecToolTO();
		if (tool != null) {
			AuthModelHolder.getAuthModel().checkReadable(IdUtilPO.asPOList0(tool));
			IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, tool);
			RQTestSpecToolSO testSpecToolSO = SOGetterSetter.getTestSpecToolSO(fullName, tool);
			tstTO.setAdapter(testSpecToolSO.getType());
			tstTO.setUrl(testSpecToolSO.getUrl());
			tstTO.setOptions(testSpecToolSO.getOptions());
			fillElementTO(tstTO, tool.getElementKind(), new ElementImpl(tool));
		}
		return tstTO;
	}

	public RQTestSpecToolTO getTestSpecToolTO(Long syncConfigId) {
		Map<Long, IElement> testSpecToolMap = modelAPI.findElementsRelatedFrom(Collections.singleton(syncConfigId),
				RelationKind.TEST_SPEC_TOOL_OF_SYNC_CONFIG.getSingleton(),
				ElementKind.TEST_SPEC_TOOL.getSingleton(), true);
		// Only the first related tool is used; an empty result gives null, which
		// assembleTestSpecToolTO turns into an empty TO.
		XmTestSpecToolPO tool = testSpecToolMap.isEmpty() ? null : (XmTestSpecToolPO) testSpecToolMap.values().iterator().next().getDetail();
		RQTestSpecToolTO tstTO = assembleTestSpecToolTO(tool);
		return tstTO;
	}

	/**
	 * Generates a list of all attributeMappingTO by the tag definitions and
	 * test case field fixed
	 */
	private Map<String, RQMappedAttributeTO> getAllMappableAttributes(XmSynchronizationConfigurationPO syncConfigPO) {
		// Candidates are keyed by the XML form of a PO id for model elements, or by field name for
		// fixed test case fields.
		Map<String, RQMappedAttributeTO> allMappedAttributes = new HashMap<>();

		Map<Long, IElement> pos = new HashMap<>();
		// All three sources are keyed by PO id, so an element returned by more than one of them is
		// kept once, holding the value from the last putAll.
		pos.putAll(getStereotypeTagDefinitions());
		pos.putAll(getSyncConfigTagDefinitions(syncConfigPO));
		pos.putAll(getAllClassDimsAndPlaceholders());
		AuthModelHolder.getAuthModel().collectVisibilities(pos.keySet(), pos);

		for (Map.Entry<Long, IElement> entry : pos.entrySet()) {
			// The key is the XML id string, so a stored mapping whose exam id is that same string
			// lands on this candidate in findOrCreateMappedAttribute rather than creating a second
			// entry.
			allMappedAttributes.put(IdUtil.asXML(entry.getKey()), getDynamicAttributeTO(entry.getValue()));
		}

		// add all test case fields
		for (TestCaseField tcField : TestCaseField.VALUES) {
			// Fixed fields are keyed by name, matching the key that findOrCreateMappedAttribute
			// derives for mappings whose exam id is not a PO id.
			allMappedAttributes.put(tcField.getName(), getFixedAttributeTO(tcField));
		}

		return allMappedAttributes;
	}

	private Map<Long, IElement> getAllClassDimsAndPlaceholders() {
		// This is a two-step lookup: first the ids of every classification dimension and
		// placeholder, then their elements by those ids.
		List<IdObjBranchVersion> allIds = modelAPI.getAllIds(EnumSet.of(ElementKind.CLASSIFICATION_DIMENSION, ElementKind.PLACEHOLDER));
		return modelAPI.getElementsById(IdUtilPO.versionAsPOList0(allIds), EnumSet.of(ElementKind.CLASSIFICATION_DIMENSION,
				ElementKind.PLACEHOLDER), false);
	}

	private Map<Long, IElement> getStereotypeTagDefinitions() {
		String stereoXmlId = SpecialElementIdGetter.getTestCaseStereotypeXmlId(modelAPI);
		// Without a test case stereotype there are no stereotype tag definitions, so an empty map
		// is returned and nothing is queried.
		if (IdUtil.isNull(stereoXmlId)) {
			// The returned map is immutable, which is fine here because the caller only copies
			// from it with putAll.
			return Collections.EMPTY_MAP;
		}

		return modelAPI.findElementsRelatedTo(IdUtil.asPOList0(stereoXmlId), RelationKind.TAG_DEFINITION_OF_STEREOTYPE.getSingleton(), ElementKind.TAG_DEFINITION.getSingleton(), false);
	}

	private Map<Long, IElement> getSyncConfigTagDefinitions(XmSynchronizationConfigurationPO syncConfigPO) {
		String stereoXmlId = SpecialElementIdGetter.getTestCaseStereotypeXmlId(modelAPI);
		IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, syncConfigPO);
		TagAssignmentsSO tags = SOGetterSetter.getTagAssignmentsSO(fullName, syncConfigPO);
		Set<Long> stereoIds = SOUtil.getAssignedStereotypeIds(tags);
		stereoIds.remove(IdUtil.asPO(stereoXmlId)); // test case stereotype already included

		// only keep stereotypes applicable to all test case types
		Collection<IElement> stereos = modelAPI.getElementsById(stereoIds, ElementKind.STEREOTYPE, true).values();
		// This filter removes a stereotype id if the stereotype has no version, or if it is not
		// applicable to every test case kind.
		for (IElement stereo : stereos) {
			Long id = IdUtilElement.asPO(stereo);
			if (!stereo.hasVersion()) {
				stereoIds.remove(id);
			} else {
				XmStereotypePO stereotypePO = (XmStereotypePO) stereo.getDetail();
				if (!StereotypeUtil.isApplicableToAllTypes(ElementKindUtil.TEST_CASE_KINDS, stereotypePO)) {
					stereoIds.remove(id);
				}
			}
		}

		// The empty check skips the relation query when no stereotype passes the filter.
		if (stereoIds.isEmpty()) {
			return Collections.EMPTY_MAP;
		}
		return modelAPI.findElementsRelatedTo(stereoIds, RelationKind.TAG_DEFINITION_OF_STEREOTYPE.getSingleton(), ElementKind.TAG_DEFINITION.getSingleton(), false);
	}

	/**
	 * add attribute mapping for standard attributes.
	 */
	private static void addMandatoryAttributes(Map<String, RQMappedAttributeTO> mappedAttributes) {
		// A mandatory field that has an entry with only an inherited attribute still counts as
		// unmapped and is replaced. Nothing is lost by the replacement, because
		// convertAttibuteMappings never sets an inherited attribute on mandatory fields.
		for (MandatoryMappedAttribute mma : MandatoryMappedAttribute.values()) {
			TestCaseField tcField = mma.getTestCaseField();
			RQMappedAttributeTO mappedAttributeTO = mappedAttributes.get(tcField.getName());
			if (mappedAttributeTO == null || mappedAttributeTO.getAttribute() == null) {
				RQAttributeTO attributeTO = RequirementsMeta.FACTORY.createRQAttributeTO();
				attributeTO.setNameInTool(mma.getToolName());
				// Default mandatory mappings are always critical and carry no default value,
				// unlike the mappings converted from stored SOs.
				attributeTO.setCritical(true);
				attributeTO.setType(mma.getType());
				attributeTO.setVisibleExam(mma.isExamVisible());
				attributeTO.setVisibleTool(mma.isToolVisible());

				RQFixedAttributeTO fixedAttributeTO = getFixedAttributeTO(tcField);
				fixedAttributeTO.setAttribute(attributeTO);
				mappedAttributes.put(tcField.getName(), fixedAttributeTO);
			}
		}
	}

	/**
	 * Recurses up the inheritance chain: the first call passes false and every ancestor passes
	 * true. Because an inherited attribute is set only once, the nearest ancestor's mapping wins
	 * over those of more distant ones.
	 */
	private void getMappedAttributes(XmSynchronizationConfigurationPO syncConfigPO, boolean isInherited, Map<String, RQMappedAttributeTO> mappedAttributes) {
		RQAttributeMappingsSO attrMappingsSO = SOGetterSetter.getAttributeMappingsSO(new FullNameModelAPIFetcher(modelAPI, syncConfigPO), syncConfigPO);
		convertAttibuteMappings(attrMappingsSO, isInherited, mappedAttributes);

		// also add all mappings from top elements parent sync config
		Map<Long, IElement> parentSyncConfigs = modelAPI.findElementsRelatedFrom(IdUtilPO.asPOList0(syncConfigPO), RelationKind.SYNC_CONFIG_INHERITANCE.getSingleton(),
				ElementKind.SYNCHRONIZATION_CONFIGURATION.getSingleton(), true);

		// is there a parent sync Config
		if (!parentSyncConfigs.isEmpty()) {
			// Only the first parent returned is followed, and it is read-checked before its detail
			// is used.
			Map.Entry<Long, IElement> entry = parentSyncConfigs.entrySet().iterator().next();
			AuthModelHolder.getAuthModel().checkReadable(IdUtil.asPOList0(entry.getKey()));
			XmSynchronizationConfigurationPO parentConfigPO = (XmSynchronizationConfigurationPO) entry.getValue().getDetail();
			getMappedAttributes(parentConfigPO, true, mappedAttributes);
		}
	}

	/**
	 * Works in two passes: it first collects the PO ids of all mappings for a single visibility
	 * lookup, then converts each mapping.
	 */
	private void convertAttibuteMappings(RQAttributeMappingsSO attrMappingsSO, boolean isInherited, Map<String, RQMappedAttributeTO> mappedAttributes) {
		// collect the tag definitions visibility
		Set<Long> poIds = new HashSet<>();
		for (RQAttributeMappingSO attrMappingSO : attrMappingsSO.getMappings()) {
			String examId = attrMappingSO.getExamId();
			if (IdUtil.isPOId(examId)) {
				poIds.add(IdUtil.asPO(examId));
			}
		}
		AuthModelHolder.getAuthModel().collectVisibilities(poIds, null);

		// convert the attribute mapping
		for (RQAttributeMappingSO attrMappingSO : attrMappingsSO.getMappings()) {
			RQMappedAttributeTO mappedAttr = findOrCreateMappedAttribute(attrMappingSO, mappedAttributes);

			RQAttributeTO attributeTO = convertAttributeMapping(attrMappingSO);

			// Example: if the configuration maps attribute A and its parent maps A and B, then A
			// ends up with an own and an inherited attribute, and B with only an inherited one. A
			// parent mapping for a mandatory field is ignored.
			if (isInherited) {
				if (mappedAttr.getInheritedAttribute() == null && MandatoryMappedAttribute.get(TestCaseField.getByName(mappedAttr.getName())) == null) {
					mappedAttr.setInheritedAttribute(attributeTO);
				}
			} else {
				// Own mappings always overwrite the attribute, so if one configuration holds two
				// mappings with the same key, the later one in the list wins.
				mappedAttr.setAttribute(attributeTO);
			}
		}
	}

	private RQMappedAttributeTO findOrCreateMappedAttribute(RQAttributeMappingSO attrMappingSO, Map<String, RQMappedAttributeTO> mappedAttributes) {
		// The key is the exam id when it is a PO id, otherwise the exam field's name. This matches
		// the two key forms used by getAllMappableAttributes.
		String attrId = IdUtil.isPOId(attrMappingSO.getExamId()) ? attrMappingSO.getExamId() : attrMappingSO.getExamField().getName();
		if (mappedAttributes.containsKey(attrId)) {
			return mappedAttributes.get(attrId);
		} else {
			RQMappedAttributeTO mappedAttr = null;
			if (!IdUtil.isPOId(attrId)) {
				mappedAttr = getFixedAttributeTO(attrMappingSO.getExamField());
			} else {
				// A mapping whose PO id is not among the candidates, for example a tag definition
				// no longer reachable through a stereotype, still gets an entry, loaded with the
				// tag-definition-mapping kinds.
				IElement element = modelAPI.getElementById(IdUtil.asPO(attrId), ElementKindUtil.TSS_ATTRIBUTE_MAPPING_KINDS, false);
				mappedAttr = getDynamicAttributeTO(element);
			}
			mappedAttributes.put(attrId, mappedAttr);
			return mappedAttr;
		}
	}

	private static RQFixedAttributeTO getFixedAttributeTO(TestCaseField tcField) {
		RQFixedAttributeTO fixedAttributeTO = RequirementsMeta.FACTORY.createRQFixedAttributeTO();
		fixedAttributeTO.setField(tcField);
		return fixedAttributeTO;
	}

	/**
	 * Tag definitions become TagDefinitionTOs carrying their tag kind; any other element kind
	 * becomes a plain ModelElementTO.
	 */
	private RQDynamicAttributeTO getDynamicAttributeTO(IElement element) {
		ModelElementTO o;
		if (ElementKind.TAG_DEFINITION.equals(element.getElementKind())) {
			o = BaseMeta.FACTORY.createTagDefinitionTO();
			// The element is fetched again by id so that its version detail can be checked and
			// read.
			IElement tagDef = modelAPI.getElementById(IdUtilElement.asPO(element), ElementKind.TAG_DEFINITION, true);
			if (tagDef.hasVersionDetail()) {
				XmTagDefinitionPO tagDefPO = (XmTagDefinitionPO) tagDef.getDetail();
				((TagDefinitionTO) o).setTagDefType(tagDefPO.getTagKind());
			} else {
				((TagDefinitionTO) o).setTagDefType(TagDefType.STRING);
			}
		} else {
			o = BaseMeta.FACTORY.createModelElementTO();
		}
		fillElementTO(o, element.getElementKind(), element);
		RQDynamicAttributeTO dynamicAttributeTO = RequirementsMeta.FACTORY.createRQDynamicAttributeTO();
		dynamicAttributeTO.setElement(o);
		return dynamicAttributeTO;
	}

	/**
	 * Copies each field of the stored mapping, including the critical flag and the default value,
	 * into a new attribute TO.
	 */
	private static RQAttributeTO convertAttributeMapping(RQAttributeMappingSO attrMappingSO) {
		RQAttributeTO attributeTO = RequirementsMeta.FACTORY.createRQAttributeTO();
		attributeTO.setNameInTool(attrMappingSO.getToolName());
		attributeTO.setCritical(attrMappingSO.isCritical());
		attributeTO.setType(attrMappingSO.getType());
		attributeTO.setVisibleExam(attrMappingSO.isVisibleExam());
		attributeTO.setVisibleTool(attrMappingSO.isVisibleTool());
		attributeTO.setDefaultValue(attrMappingSO.getDefaultValue());
		return attributeTO;
	}

}
