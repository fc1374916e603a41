/*
 * Builds RQExamTestCaseTO lists for the test cases under a start package, driven by the mapped
 * attributes of the synchronization configuration the start package refers to. Each public entry
 * point first resolves start package, then configuration, then mapped attributes, and hands them
 * to the inherited assembly, either for the whole start package or only for given sync IDs. The
 * protected overrides supply the steps of that assembly. They load test cases by sync ID and
 * record duplicates, turn each mapped attribute into a per-test-case sync attribute, and build
 * name and ID paths relative to the start package.
 */
package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.modeldoc.XmSynchronizationConfigurationPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.requirements.RQDynamicAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseTO;
import de.vw.exam.shared.ws1.requirements.RQFixedAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQMappedAttributeTO;
import de.vw.exam.shared.ws1.requirements.RQSyncAttributeTO;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles the sync test cases of a start package using the mapped attributes of its SynchronizationConfiguration
 */
public class TssRequirementsTOAssembler extends AbstractRequirementsTOAssembler<RQMappedAttributeTO> {

	/**
	 * Constructor
	 * @param pSessionId the session ID
	 * @param pStartPkg the ID of the start package
	 * @param pModelAPI provider of the model api
	 */
	public TssRequirementsTOAssembler(final String pSessionId, String pStartPkg,
		final HasModelAPI pModelAPI) {
		super(pSessionId, pStartPkg, pModelAPI);
	}

	/**
	 * Assembles the syncTCs from the start package.
	 * @param monitor the progress monitor
	 * @return the sync tc's
	 */
	public List<RQExamTestCaseTO> assembleFromStartPkg(IJobProgressMonitor monitor) {
		// The mapped attributes are read again from the model on every call and are not cached.
		return assembleFromStartPkg(getMappedAttributes(),monitor);
	}
	
	/**
	 * A start package without a related configuration is an error here, unlike in
	 * SyncContextTOAssembler.
	 */
	private Collection<RQMappedAttributeTO> getMappedAttributes() {
		// syncPkgXmlId holds the XML form of the ID, and the model API needs the PO form.
		Long startPkgPoId = IdUtil.asPO(syncPkgXmlId);
		XmElementDetailPO startPkgPO = modelAPI.getElementById(
			startPkgPoId, ElementKindUtil.PACKAGE_VARIANTS, true).getDetail();
		
		// from startPkg to syncConfig
		Map<Long, IElement> syncConfigs = modelAPI.findElementsRelatedFrom(IdUtilPO.asPOList0(startPkgPO),
			RelationKind.PKG_SYNCCONTEXT_REFERS.getSingleton(),
			ElementKind.SYNCHRONIZATION_CONFIGURATION.getSingleton(), true);
		if (syncConfigs.isEmpty()) {
			throw new OperationNotPossibleException(RejectedOperation.COMPARE,
				new FullNameModelAPIFetcher(modelAPI, startPkgPO), "The StartPackage has no SynchronizationConfiguration");
		}
		// Only the first configuration in the map's iteration order is used.
		XmSynchronizationConfigurationPO syncConfigPO = (XmSynchronizationConfigurationPO) syncConfigs.values().iterator().next().getDetail();
		// A fresh AttributeMappingTOAssembler is built on each call with this session and model
		// API provider.
		Collection<RQMappedAttributeTO> mappedAttributes = 
			new AttributeMappingTOAssembler(sessionId, hasModelAPI).assembleMappedAttributes(syncConfigPO);
		return mappedAttributes;
	}

	/**
	 * Resolves the mapped attributes the same way as the start-package variant, then restricts
	 * assembly to the given sync IDs.
	 */
	public List<RQExamTestCaseTO> assembleBySyncIds(List<String> syncIds, IJobProgressMonitor monitor) {
		return assembleBySyncId(syncIds, getMappedAttributes(), monitor);
	}

	@Override
	protected Map<Long, IElement> loadBySyncIds(Collection<String> syncIds, Collection<String> duplicateSyncIds, IJobProgressMonitor monitor) {
		Map<String, List<IElement>> testCaseMap = modelAPI
			.findElementsBySyncId(syncIds, ElementKindUtil.TEST_CASE_KINDS, true);
		Map<Long, IElement> result = new HashMap<Long, IElement>();
		for (Map.Entry<String, List<IElement>> entry : testCaseMap.entrySet()) {
			String syncId = entry.getKey();
			List<IElement> elements = entry.getValue();
			if (elements.size() > 1 && duplicateSyncIds != null) {
				// more than one test case with the same syncID -> syncID not unique
				duplicateSyncIds.add(syncId);
			}
			for (IElement element : elements) {
				result.put(IdUtilElement.asPO(element), element);
			}
		}
		return result;
	}

	@Override
	protected void assembleSyncAttributeTOs(RQExamTestCaseTO testCaseTO, IFullNameFetcher fullName, XmAbstractTestCasePO testCasePO,
		Collection<RQMappedAttributeTO> syncAttrs) {
		// A null mapping leaves the test case without attributes.
		if (syncAttrs == null) {
			return;
		}
		SyncAttributeTOAssembler taoa = new SyncAttributeTOAssembler(sessionId, hasModelAPI);
		for (RQMappedAttributeTO mappedAttr : syncAttrs) {
			RQSyncAttributeTO syncAttributeTO;
			// Fixed attributes are read from the test case itself, and every other mapped
			// attribute is handled as dynamic.
			if (mappedAttr instanceof RQFixedAttributeTO) {
				syncAttributeTO = taoa.assembleTestCaseAttribute(testCasePO, (RQFixedAttributeTO) mappedAttr, fullName);
			} else {
				RQDynamicAttributeTO dynamicAttributeTO = (RQDynamicAttributeTO) mappedAttr;
				ModelElementTO elementTO = dynamicAttributeTO.getElement();
				// The kind of the referenced element picks the assembler, and a placeholder needs
				// neither the test case nor its name.
				if (ElementKind.CLASSIFICATION_DIMENSION == elementTO.getType()) {
					syncAttributeTO = taoa.assembleClassificationDimensionAttribute(testCasePO,
						dynamicAttributeTO, fullName);
				} else if (ElementKind.TAG_DEFINITION == elementTO.getType()) {
					syncAttributeTO = taoa.assembleTagDefinitionAttribute(testCasePO,
						dynamicAttributeTO, fullName);
				} else if (ElementKind.PLACEHOLDER == elementTO.getType()) {
					syncAttributeTO = taoa.assemblePlaceHolderAttribute(dynamicAttributeTO);
				} else {
					// Any other element kind aborts the whole comparison, not just this attribute.
					throw new OperationNotPossibleException(RejectedOperation.COMPARE, fullName,
						String.format("The type %s is not allowed for a mapped attribute", elementTO.getType()));
				}
			}
			// Attributes are appended in the iteration order of the mapping.
			testCaseTO.getAttributes().add(syncAttributeTO);
		}

	}

	@Override
	protected String getNamePath(IElement testCase, String startPkg) {
		String namePath = "";
		IElement elementPO = testCase;
		// It may be the case, that the current startPkg is part of the name path
		while (! IdUtil.asXML(elementPO.getPOId()).equals(startPkg)) {
			elementPO = modelAPI.getElementById(elementPO.getParentId(), ElementKindUtil.PACKAGE_VARIANTS, false);
			String name = elementPO.getName();
			if (namePath.equals("")) {
				namePath = name;
			}
			else {
				namePath = name + "/" + namePath;
			}
		}

		return namePath;
	}
	
	@Override
	protected String getIdPath(XmAbstractTestCasePO testCase, String startPkg) {
		StringBuilder idPath = new StringBuilder();
		// The loop body is empty, and addToIdPath both appends to idPath and returns the parent to
		// test next. The loop stops once the start package's ID is reached.
		for(XmElementDetailPO elementPO = testCase;
			!(IdUtil.asXML(elementPO.getId().getElementId()).equals(startPkg));
			elementPO = addToIdPath(elementPO.getParentId(), idPath));
			
		return idPath.toString();  
	}

}
