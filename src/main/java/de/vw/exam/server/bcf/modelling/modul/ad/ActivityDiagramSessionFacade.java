package de.vw.exam.server.bcf.modelling.modul.ad;

import de.vw.exam.server.api.view.ActivityDiagramLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.ws1.ad.ADActivityDiagramCTO;
import de.vw.exam.shared.ws1.ad.ADTestFlowTO;
import de.vw.exam.shared.ws1.ad.ActivityDiagramPackage;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * SessionFacade for activity diagrams.
 *
 */
@Stateless
@Local(ActivityDiagramLocal.class)
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors({
	CreateCurrentEntityManagerInterceptor.class,
	SessionInterceptor.class,
	LogActivityInterceptor.class
})
public class ActivityDiagramSessionFacade extends BaseChangeModelBCF implements ActivityDiagramLocal {
	/**
	 * load CTOs for given list of activity Diagrams.
	 *
	 *
	 * @param sessionId
	 *            ID of the SWBenutzer
	 * @param elementId
	 *            the EXAMElement_ID aufzusteuernden list of activity Diagram
	 * @return the TOs represent the content of Diagram for client Model, that can be viewed by the given
	 *         SWBenutzer
	 *
	 *
	 */
	@Override
	public List<RefContextTO> load(String sessionId, List<String> elementId) {
		FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_ACTIVITY_DIAGRAM);
		// Read access to every requested element is checked before any assembler work is done.
		AuthModelHolder.getAuthModel().checkReadable(IdUtil.xmlAsPOList0(elementId));
		ActivityDiagramCTOAssembler assembler = new ActivityDiagramCTOAssembler(sessionId, getHasModelAPI());
		List<RefContextTO> refCTOs = assembler.assemble(elementId);
		// Read-only marking of the returned TOs is tied to the edit right, not the open right
		// checked above.
		LockedObjectTOAssembler.setReadOnly(FunctionalRight.EDIT_ACTIVITY_DIAGRAM, refCTOs);
		return refCTOs;
	}

	/**
	 * save activity Diagram content changes.
	 *
	 * @param dgm
	 *            the CTOs representing the changed activity diagrams for client model
	 * @return a list of LockedObjectTO Objects representing the locking and modification state of the just
	 *         updated objects
	 *
	 */
	@ExamInterceptors(NotifyGeneratorInterceptor.class)
	@Override
	public List<LockedObjectTO> save(String sessionId, List<ADActivityDiagramCTO> dgm) {
		// Only the edit right is checked here. The read right checked in load is not checked on
		// this path.
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_ACTIVITY_DIAGRAM);
		SaveActivityDiagramSO saveSO = new SaveActivityDiagramSO(sessionId, getHasModelAPI());
		List<LockedObjectTO> result = saveSO.saveSOs(dgm);
		return result;
	}

	/**
	 *
	 * getOperationWithClass.
	 *
	 *
	 * @param classId
	 * @param opId
	 * @return RefContextTO
	 */
	@Override
	public RefContextTO getOperationWithClass(String sessionId, String classId, String opId) {
		// Resolving an operation with its class requires the edit right, not the open right used
		// by load.
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_ACTIVITY_DIAGRAM);
		ADOperationWithClassCTOAssembler assembler = new ADOperationWithClassCTOAssembler(sessionId, getHasModelAPI());
		return assembler.assemble(classId, opId);
	}

	/**
	 *
	 * getTestFlow.
	 *
	 *
	 * @param flowIds
	 * @return list of ADTestFlowTO
	 */
	@Override
	public List<ADTestFlowTO> getTestFlow(String sessionId, List<String> flowIds) {
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_ACTIVITY_DIAGRAM);
		// One bulk assembler collects all ids first, so assembleAll builds every requested test
		// flow in a single pass.
		ADTestFlowTOBulkAssembler testflowTOBulkAssembler = ADTestFlowTOBulkAssembler.getAsSiblingOf(
			null,
			sessionId,
			getHasModelAPI());
		for (String id : flowIds) {
			testflowTOBulkAssembler.getOrCreateTO(id, ActivityDiagramPackage.Literals.AD_TEST_FLOW_TO);
		}
		Collection<ADTestFlowTO> assembleAll = testflowTOBulkAssembler.assembleAll();
		// The visibility check runs only after every requested test flow has been registered and
		// assembled, and before the list is built.
		AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOSet0(flowIds));
		return new ArrayList<ADTestFlowTO>(assembleAll);
	}
}
