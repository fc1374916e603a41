/*
 * A stateless EJB that offers load and save for event mappings, limited to the AxisWS role and
 * wrapped by entity-manager, session and activity-logging interceptors. Each call checks a
 * functional right first, then delegates to an assembler built from the session id and the model
 * API.
 */
package de.vw.exam.server.bcf.modelling.modul.em;

import de.vw.exam.server.api.view.EventMappingLocal;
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
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.evtmapping.EMEventMappingCTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.List;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Service facade to the eventmapping view.
 */
@Stateless
@Local(EventMappingLocal.class)
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class, LogActivityInterceptor.class })
public class EventMappingSessionFacade extends BaseChangeModelBCF implements EventMappingLocal{

    // Loading needs only OPEN_EVENT_MAPPING. The edit right is handed to setReadOnly afterwards,
    // on the assembled result, so the two rights are applied independently.
    @Override
    public List<RefContextTO> load(String sessionId, List<String> eventMappingId) {
        FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_EVENT_MAPPING);

        EventMappingRefContextTOAssembler assembler = new EventMappingRefContextTOAssembler(sessionId, getHasModelAPI());
        // xmlAsPOList0 turns the XML ids into PO ids before the assembler's own read check.
        List<RefContextTO> result = assembler.assemble(IdUtil.xmlAsPOList0(eventMappingId));
        LockedObjectTOAssembler.setReadOnly(FunctionalRight.EDIT_EVENT_MAPPING, result);

        return result;
    }

    // Saving needs EDIT_EVENT_MAPPING and adds NotifyGeneratorInterceptor to this method's
    // interceptor chain.
    @Override
    @ExamInterceptors(NotifyGeneratorInterceptor.class)
    public List<LockedObjectTO> save(String sessionId, List<EMEventMappingCTO> eventMappings) {
        FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_EVENT_MAPPING);

        SaveEventMappingSO assembler = new SaveEventMappingSO(sessionId, getHasModelAPI());
        return assembler.saveSOs(eventMappings);
    }

}
