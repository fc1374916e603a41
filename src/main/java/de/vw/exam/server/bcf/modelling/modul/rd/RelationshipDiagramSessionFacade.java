/*
 * Exposes the relationship diagram operations of a stateless bean whose calls pass through entity
 * manager, session and logging interceptors. Each method first checks a functional right and then
 * hands the work to a new assembler or saver built from the session id and the model API. Loading
 * needs only the open right, but the loaded contexts are then marked read-only against the edit
 * right. Saving also passes through the generator notification interceptor.
 */
package de.vw.exam.server.bcf.modelling.modul.rd;

import de.vw.exam.server.api.view.RelationshipDiagramLocal;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.Direction;
import de.vw.exam.shared.ws1.basetypes.RelationshipKind;
import de.vw.exam.shared.ws1.rd.RDRelationDiagramCTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.List;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(RelationshipDiagramLocal.class)
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class, LogActivityInterceptor.class})
public class RelationshipDiagramSessionFacade extends BaseChangeModelBCF implements RelationshipDiagramLocal {

    @Override
    public List<RefContextTO> getReferredElementTO(String sessionId, List<String> elementIds) {
        // Looking up referred elements serves editing, so it is guarded by the edit right rather
        // than the open right that load uses.
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_RELATION_DIAGRAM);

        RelationshipDiagramCTOAssembler assembler = new RelationshipDiagramCTOAssembler(sessionId, getHasModelAPI());
        return assembler.assembleReferredElements(elementIds, null);
    }

    @Override
    public List<RefContextTO> load(String sessionId, List<String> elementIds) {
        // Only the open right is needed to view a diagram, so a user without the edit right can
        // still load it.
        FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_RELATION_DIAGRAM);

        RelationshipDiagramCTOAssembler assembler = new RelationshipDiagramCTOAssembler(sessionId, getHasModelAPI());
        List<RefContextTO> result = assembler.assembleCTOs(elementIds);
        // The edit right is passed with the result so that read-only state is set by that right,
        // not by the open right checked above.
        LockedObjectTOAssembler.setReadOnly(FunctionalRight.EDIT_RELATION_DIAGRAM, result);
        return result;
    }

    @Override
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    public List<LockedObjectTO> save(String sessionId, List<RDRelationDiagramCTO> dgm) {
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_RELATION_DIAGRAM);

        // A fresh saver is built on every call because it keeps per-diagram state (the local id
        // map and position offsets) that must not be shared between requests.
        SaveRelationshipDiagramSO assembler = new SaveRelationshipDiagramSO(sessionId, getHasModelAPI());
        return assembler.saveSOs(dgm);
    }

    @Override
    public List<RefContextTO> populate(String sessionId, List<RelationshipKind> types, Direction direction,
            List<String> elementIds) {
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_RELATION_DIAGRAM);

        // Populating adds related elements to the diagram, which changes it, so it is guarded by
        // the edit right.
        RelationsCTOAssembler assembler = new RelationsCTOAssembler(sessionId, getHasModelAPI());
        return assembler.assemble(types, direction, elementIds);
    }

}
