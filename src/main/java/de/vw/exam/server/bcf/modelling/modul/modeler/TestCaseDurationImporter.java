/*
 * Sets the duration of main-flow details from a list of records that name their target either by
 * full name or by test case id. The list-level importDuration sends each record to the matching
 * overload, which looks up the elements and calls setDuration. setDuration prepares each detail
 * once and collects it in a map shared by the whole run, and only after the loop are all collected
 * details persisted in one modifyPOs call. Identifiers that resolve to nothing are gathered and
 * reported as a warning status, with one child per identifier, when the monitor is closed.
 */
package de.vw.exam.server.bcf.modelling.modul.modeler;

import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractMainFlowPO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.ws1.basetypes.Severity;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.types.StatusTO;
import de.vw.exam.shared.ws1.types.TestCaseDurationInfoByFullNameTO;
import de.vw.exam.shared.ws1.types.TestCaseDurationInfoByTestCaseIDTO;
import de.vw.exam.shared.ws1.types.TestCaseDurationInfoTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Imports TestCase durations.
 * 
 */
public class TestCaseDurationImporter {
	private final String sessionId;
	private final IModelAPI modelAPI;
	private final IChangeModelAPI changeModelAPI;
	private final HasModelAPI hasModelAPI;

	public TestCaseDurationImporter(String sessionId, HasChangeModelAPI hasModelAPI) {
		super();
		this.sessionId = sessionId;
		this.hasModelAPI = hasModelAPI;
		modelAPI = hasModelAPI.modelAPI();
		changeModelAPI = hasModelAPI.changeModelAPI();
	}

	public void importDuration(List<TestCaseDurationInfoTO> durations, IJobProgressMonitor monitor) {
		// The monitor is given one unit per record plus two more, and the loop reports one unit
		// for each record.
		monitor.start(durations.size() + 2);

		FindByFullnameAssembler assembler = new FindByFullnameAssembler(sessionId, hasModelAPI);
		// used to collect all flow details that need to be persisted
		Map<Long, IElementVersionPO> posToModify = new HashMap<Long, IElementVersionPO>();
		Set<String> nonExistentElements = new HashSet<String>();
		for (TestCaseDurationInfoTO info: durations) {
			monitor.checkCancel();
			// Any record that is not a full-name record is cast to the test-case-id type.
			if (info instanceof TestCaseDurationInfoByFullNameTO) {
				importDuration((TestCaseDurationInfoByFullNameTO) info, assembler, posToModify, nonExistentElements, monitor);
			} else {
				importDuration((TestCaseDurationInfoByTestCaseIDTO) info, posToModify, nonExistentElements, monitor);
			}
			monitor.worked(1);
		}
		// Cancellation is checked once more before the single write; the per-record loop itself
		// makes no modifyPOs call.
		monitor.checkCancel();
		monitor.beginTask("Persisting changes");
		changeModelAPI.modifyPOs(sessionId, posToModify.values());

		// report if some elements were not found at the end of import
		if (nonExistentElements.size() > 0) {
			StatusTO status = TypesMeta.FACTORY.createStatusTO();
			status.setComponent("Import TestCase Duration");
			status.setMessage("Some elements could not be found. Please refer to the nested messages for a complete" +
					" list of elements that could not be updated.");
			status.setSeverity(Severity.WARNING);

			for (String fullname: nonExistentElements) {
				StatusTO child = createStatus(fullname);
				status.getChildren().add(child);
			}
			// report the list of elements that were not found
			monitor.close(status);
		}
	}

	private static StatusTO createStatus(String fullname) {
		StatusTO status = TypesMeta.FACTORY.createStatusTO();
		status.setComponent("Import TestCase Duration");
		status.setMessage(fullname);
		status.setSeverity(Severity.WARNING);
		return status;
	}

	private void importDuration(TestCaseDurationInfoByFullNameTO info, FindByFullnameAssembler assembler,
			Map<Long, IElementVersionPO> posToModify, Set<String> nonExistentElements, IJobProgressMonitor monitor) {
		String fullname = info.getFullname();
		monitor.beginTask("Set duration for '" + fullname + "'");
		IElement po = assembler.findElementDetailByFullname(fullname, ElementKindUtil.ABSTRACT_MAIN_FLOW_KINDS);
		// An element found without a version is treated the same as one that was not found.
		if (po == null || !po.hasVersion()) {
			nonExistentElements.add(fullname);
		} else {
			setDuration(info.getDuration(), posToModify, po);
		}
	}

	private void importDuration(TestCaseDurationInfoByTestCaseIDTO info, Map<Long, IElementVersionPO> posToModify, Set<String> nonExistentElements, IJobProgressMonitor monitor) {
		String testCaseID = info.getTestCaseID();
		monitor.beginTask("Set duration for '" + testCaseID + "'");
		// A test case id may match several elements; each match gets the same duration, and the id
		// counts as missing only when nothing matches.
		List<IElement> pos = modelAPI.findTestCaseByTestCaseId( Arrays.asList(testCaseID));
		if (pos.isEmpty()) {
			nonExistentElements.add(testCaseID);
		} else {
			for(IElement po : pos) {
				setDuration(info.getDuration(), posToModify, po);
			}
		}
	}

	private void setDuration(String duration, Map<Long, IElementVersionPO> posToModify, IElement po) {
		Long id = IdUtilElement.asPO(po);
		// Keying by element id lets several records that hit one element share a single prepared
		// detail. For records giving "5" and then "7" to the same flow, prepare runs once and the
		// detail is persisted with "7".
		XmAbstractMainFlowPO flowDetail = (XmAbstractMainFlowPO)posToModify.get(id);
		if (flowDetail == null) {
			flowDetail = (XmAbstractMainFlowPO)po.getDetail();
			PreparePOModification.prepare(sessionId, flowDetail);
			posToModify.put( id, flowDetail);
		}
		flowDetail.setDuration(duration);
	}
}
