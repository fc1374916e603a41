/*
 * Stateless EJB that serves the local sequence-diagram view: each public method checks a
 * functional right, builds assemblers bound to the session id and the inherited model API, and
 * returns their transfer objects. Loading needs the open right, while saving and every lookup need
 * the edit right. The id-based lookups share one pattern: register each id with a bulk assembler,
 * assemble everything in one pass, and check the ids' visibility through the authorization model.
 * Three class-level interceptors wrap every call, and save adds one more of its own.
 */
package de.vw.exam.server.bcf.modelling.modul.sd;

import de.vw.exam.server.api.view.SequenceDiagramLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.sd.SDClassTO;
import de.vw.exam.shared.ws1.sd.SDOperationTO;
import de.vw.exam.shared.ws1.sd.SDSequenceDiagramCTO;
import de.vw.exam.shared.ws1.sd.SDTestFlowTO;
import de.vw.exam.shared.ws1.sd.SequenceDiagramPackage;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * SessionFacade for the SequenceDiagram.
 *
 */
@Stateless
@Local({ SequenceDiagramLocal.class })
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class, LogActivityInterceptor.class })
public class SequenceDiagramSessionFacade extends BaseChangeModelBCF implements SequenceDiagramLocal {

	/**
	 * The JNDI reference to the API to get information for version configurations.
	 */
	@EJB(lookup = "java:global/exam/VersionConfigAPILocal")
	private VersionConfigAPILocal vcAPI;

	// Assembles the requested diagram versions, also using the version-config API, then passes the
	// result with the edit right to LockedObjectTOAssembler.setReadOnly, so opening and editing
	// are governed by separate rights.
	@Override
	public List<RefContextTO> load(final String sessionId, final List<ElementVersionIdTO> toIds) {
		FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_SEQUENCE_DIAGRAM);
		final SequenceDiagramCTOAssembler assembler = new SequenceDiagramCTOAssembler(sessionId, getHasModelAPI(), this.vcAPI);
		final List<RefContextTO> result = assembler.assemble(toIds);
		LockedObjectTOAssembler.setReadOnly(FunctionalRight.EDIT_SEQUENCE_DIAGRAM, result);
		return result;
	}

	// Hands the diagrams to SaveSequenceDiagramSO and returns its locked-object list; on top of
	// the class-level interceptors, this call also runs NotifyGeneratorInterceptor.
	@Override
	@ExamInterceptors(NotifyGeneratorInterceptor.class)
	public List<LockedObjectTO> save(final String sessionId, final List<SDSequenceDiagramCTO> dgm) {
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_SEQUENCE_DIAGRAM);
		final SaveSequenceDiagramSO assembler = new SaveSequenceDiagramSO(sessionId, getHasModelAPI());
		return assembler.saveSOs(dgm);
	}

	// Passes the class ids to SequenceClassOperationsAssembler and returns its reference contexts
	// unchanged.
	@Override
	public List<RefContextTO> getClassOperations(final String sessionId, final List<String> classTOIds) {
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_SEQUENCE_DIAGRAM);
		final SequenceClassOperationsAssembler assembler = new SequenceClassOperationsAssembler(sessionId, getHasModelAPI());
		return assembler.assemble(classTOIds);
	}

	// Builds one reference context for all given operation ids and pools their classes, their
	// arguments and the operations themselves.
	@Override
	public RefContextTO getOperation(final String sessionId, final List<String> opId) {
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_SEQUENCE_DIAGRAM);
		// The class assembler is created with a null sibling, and the operation assembler is
		// linked to it as sibling; only operation ids are registered below, yet the class
		// assembler is still assembled for the pool.
		final SDClassTOBulkAssembler classTOAssembler = SDClassTOBulkAssembler.getAsSiblingOf(null, sessionId, this.getHasModelAPI());
		final SDOperationTOBulkAssembler<SDOperationTO> operationTOAssembler =
			SDOperationTOBulkAssembler.getAsSiblingOf(classTOAssembler, sessionId, this.getHasModelAPI());
		for (final String id : opId) {
			operationTOAssembler.getOrCreateTO(id, SequenceDiagramPackage.Literals.SD_OPERATION_TO);
		}
		// Unlike getClass and getTestFlow, this method checks visibility of the requested ids
		// before anything is assembled; operations are then assembled before classes.
		AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOList0(opId));
		final Collection<SDOperationTO> operationTOs = operationTOAssembler.assembleAll();
		final Collection<SDClassTO> classTOs = classTOAssembler.assembleAll();
		// Pool order is all classes, then each operation's arguments in operation order, then the
		// operations.
		final RefContextTO refContextTO = AnyEditorMeta.FACTORY.createRefContextTO();
		refContextTO.getContainedElementsPool().addAll(classTOs);
		for (final SDOperationTO operationTO : operationTOs) {
			refContextTO.getContainedElementsPool().addAll(operationTO.getArguments());
		}
		refContextTO.getContainedElementsPool().addAll(operationTOs);
		return refContextTO;
	}

	// Single-id variant: SDClassWithOpAssembler gets a fresh class assembler and builds the whole
	// reference context for opId itself.
	@Override
	public RefContextTO getOperationWithClasses(final String sessionId, final String opId) {
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_SEQUENCE_DIAGRAM);
		final SDClassTOBulkAssembler classTOAssembler = SDClassTOBulkAssembler.getAsSiblingOf(null, sessionId, this.getHasModelAPI());
		final SDClassWithOpAssembler operationTOAssembler = new SDClassWithOpAssembler(sessionId, getHasModelAPI(), classTOAssembler);
		final RefContextTO refContextTO = operationTOAssembler.assemble(opId);
		return refContextTO;
	}

	// Registers each class id, assembles all of them in one pass, checks visibility of the ids
	// after assembly, and returns a new ArrayList copy of the assembled collection.
	@Override
	public List<SDClassTO> getClass(final String sessionId, final List<String> classId) {
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_SEQUENCE_DIAGRAM);

		final SDClassTOBulkAssembler assembler = SDClassTOBulkAssembler.getAsSiblingOf(null, sessionId, this.getHasModelAPI());

		for (final String id : classId) {
			assembler.getOrCreateTO(id, SequenceDiagramPackage.Literals.SD_CLASS_TO);
		}
		final Collection<SDClassTO> collection = assembler.assembleAll();
		AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOList0(classId));
		return new ArrayList<>(collection);
	}

	// Test-flow counterpart of getClass that uses the test-flow literal: register, assemble, check
	// visibility, then copy into a new list.
	@Override
	public List<SDTestFlowTO> getTestFlow(final String sessionId, final List<String> testFlowIds) {
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_SEQUENCE_DIAGRAM);

		final SDTestFlowTOBulkAssembler assembler = SDTestFlowTOBulkAssembler.getAsSiblingOf(null, sessionId, this.getHasModelAPI());

		for (final String id : testFlowIds) {
			assembler.getOrCreateTO(id, SequenceDiagramPackage.Literals.SD_TEST_FLOW_TO);
		}
		final Collection<SDTestFlowTO> collection = assembler.assembleAll();
		AuthModelHolder.getAuthModel().checkVisible(IdUtil.xmlAsPOList0(testFlowIds));

		return new ArrayList<>(collection);
	}
}
