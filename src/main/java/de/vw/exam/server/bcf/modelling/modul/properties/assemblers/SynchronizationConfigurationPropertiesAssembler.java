/*
 * Builds the properties-dialog data for a synchronization configuration: lock and element data,
 * generator kind, spec tool name, and the copy and process test sequence templates. The inherited
 * templates come from walking up the chain of parent configurations. addTestSequenceBrowserTO
 * looks up the test sequence related by one relation kind, converts it into a browser element that
 * is added to the result TO, and returns its XML id, or "" when none is related. assembleDetails
 * calls it once for each of the element's own two templates, then again for each parent until both
 * inherited values are filled.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.modeldoc.XmSynchronizationConfigurationPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.SyncConfigDetailsPropertiesTO;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Methode zum lesen der Synchronisationsdaten für den Eigenschaften Dialog der Synchronisationskontigurationen
 * 
 */
public class SynchronizationConfigurationPropertiesAssembler extends PropertiesTOAssembler<SyncConfigDetailsPropertiesTO, XmSynchronizationConfigurationPO> {

	public SynchronizationConfigurationPropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	@Override
	public SyncConfigDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
		SyncConfigDetailsPropertiesTO to = PropertiesMeta.FACTORY.createSyncConfigDetailsPropertiesTO();
		fillLockedObjectTOOnLoad(to, ElementKind.SYNCHRONIZATION_CONFIGURATION, detailsPO, true);

		XmSynchronizationConfigurationPO syncConfigPo = getDetailPO(detailsPO);
		to.setGenerator(syncConfigPo.getGeneratorKind());

		to.setSpecTool(getTestSpecToolName(IdUtilElement.asPO(detailsPO)));

		String copyId = addTestSequenceBrowserTO(to, detailsPO, RelationKind.SYNC_CONFIG_COPIES_TEST_SEQ);
		to.setCopyTemplate(copyId);

		String procId = addTestSequenceBrowserTO(to, detailsPO, RelationKind.SYNC_CONFIG_PROCESSES_TEST_SEQ);
		to.setProcessTemplate(procId);

		// check parents
		IElement parentPO = detailsPO;
		Set<Long> visitedIds = new HashSet<Long>();
		// Seeding the set with the starting element's id stops the walk if the chain loops back to
		// it.
		visitedIds.add(IdUtilElement.asPO(detailsPO));
		// The loop stops once both inherited ids are non-empty. A parent with no template yields
		// "", so that field stays empty and the next parent is tried. Example: config C has parent
		// P1, which has only a copy template, and P1 has parent P2, which has a process template.
		// The first pass fills the copy value from P1; the second pass fills the process value
		// from P2.
		while (parentPO != null && (to.getCopyTemplateInherited().isEmpty() || to.getProcessTemplateInherited().isEmpty())) {
			Map<Long, IElement> parentSyncConfigPOs = modelAPI.findElementsRelatedFrom(IdUtilElement.asPOSet0(parentPO), RelationKind.SYNC_CONFIG_INHERITANCE.getSingleton(), ElementKind.SYNCHRONIZATION_CONFIGURATION.getSingleton(), false);
			if (parentSyncConfigPOs.isEmpty()) {
				break;
			}
			// If several parent configurations are related, only the first entry in the map's
			// iteration order is followed.
			parentPO = parentSyncConfigPOs.values().iterator().next();
			// Set.add returns false for an id already seen. A cycle such as A→B→A therefore ends
			// when A comes up again, rather than looping forever.
			if (!visitedIds.add(IdUtilElement.asPO(parentPO))) {
				break;
			}
			// Each step fills only those inherited values that are still empty from the current parent.
			if (to.getCopyTemplateInherited().isEmpty()) {
				String copyInheritedId = addTestSequenceBrowserTO(to, parentPO, RelationKind.SYNC_CONFIG_COPIES_TEST_SEQ);
				to.setCopyTemplateInherited(copyInheritedId);
			}

			if (to.getProcessTemplateInherited().isEmpty()) {
				String procInheritedId = addTestSequenceBrowserTO(to, parentPO, RelationKind.SYNC_CONFIG_PROCESSES_TEST_SEQ);
				to.setProcessTemplateInherited(procInheritedId);
			}
		}
		return to;
	}

	/**
	 * Returns "" when no test sequence is related by the given relation kind. Otherwise only the
	 * first sequence is used: it is added to the TO through replace, and its id is returned in XML
	 * form.
	 */
	private String addTestSequenceBrowserTO(SyncConfigDetailsPropertiesTO to, IElement po, RelationKind relationKind) {
		Map<Long, IElement> testSequenceMap = modelAPI.findElementsRelatedFrom(IdUtilElement.asPOSet0(po), relationKind.getSingleton(), ElementKind.TEST_SEQUENCE.getSingleton(), false);
		if (testSequenceMap.isEmpty()) {
			return "";
		}

		// Visibilities are collected for every related sequence, even though only one is converted
		// below.
		AuthModelHolder.getAuthModel().collectVisibilities(testSequenceMap.keySet(), testSequenceMap);

		// With several related sequences, the first entry in the map's iteration order becomes the
		// template.
		IElement testSequncePO = testSequenceMap.values().iterator().next();

		BrowserElementTOAssembler browserTOAssambler = new BrowserElementTOAssembler(sessionId, hasModelAPI);
		BrowserElementTO testSeqBrowserTO = browserTOAssambler.assembleBrowserElementTOFromElement(testSequncePO);
		// The browser TO is added to the result as well as referenced by id. A caller gets both
		// the id and the displayable element.
		to.replace(testSeqBrowserTO);
		return IdUtilTO.asXML(testSeqBrowserTO);
	}
}
