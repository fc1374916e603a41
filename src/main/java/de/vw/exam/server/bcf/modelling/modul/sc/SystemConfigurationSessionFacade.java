/*
 * Stateless local EJB that loads and saves system configurations and lists the candidate classes
 * for an interface. It is restricted to the AxisWS role and wrapped by the entity-manager, session
 * and activity-logging interceptors. Each method first checks a functional right and then
 * delegates: load and the class lookup go to SystemConfigCTOAssembler, save goes to
 * SaveSystemConfigSO.
 */
package de.vw.exam.server.bcf.modelling.modul.sc;

import de.vw.exam.server.api.view.SystemConfigurationLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.sysconfig.SCAssignmentTO;
import de.vw.exam.shared.ws1.sysconfig.SCImplementationClassTO;
import de.vw.exam.shared.ws1.sysconfig.SCSystemConfigurationCTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local(SystemConfigurationLocal.class)
@DeclareRoles("AxisWS")
@RolesAllowed({ "AxisWS" })
@ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class,
		SessionInterceptor.class, LogActivityInterceptor.class })
public class SystemConfigurationSessionFacade
	extends BaseChangeModelBCF
	implements SystemConfigurationLocal 
{
	@Override
	public List<SCSystemConfigurationCTO> load(String sessionId,
			List<String> sysconfigId) {
		// The open right is checked before any model access.
		FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_SYSTEM_CONFIGURATION);
		
		SystemConfigCTOAssembler assembler = new SystemConfigCTOAssembler(sessionId, getHasModelAPI());
		List<SCSystemConfigurationCTO> result = assembler.assemble(IdUtil.xmlAsPOList0(sysconfigId));
        // Users without the edit right still get the CTOs, but every one is marked read-only.
        if(!FunctionalRightsChecker.hasRights(FunctionalRight.EDIT_SYSTEM_CONFIGURATION)){
            for(LockedObjectTO elmt : result){
                elmt.setWritable(false);
            }
        }
		return result;
	}

	@Override
	@ExamInterceptors({ NotifyGeneratorInterceptor.class })
	public LockedObjectTO save(String sessionId, String id,
			List<SCAssignmentTO> assignments, Integer givenLockVersion) {
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_SYSTEM_CONFIGURATION);
		
		// The client sends only the assignments, so they are wrapped with the ID and lock version
		// into one CTO; a null lock version becomes 0.
		List<FakeSystemConfigCTO> ctos = Collections.singletonList(
		    new FakeSystemConfigCTO(id, givenLockVersion, assignments));
		final SaveSystemConfigSO assembler = new SaveSystemConfigSO(sessionId, getHasModelAPI());
        // One CTO goes in, so the first saved result is returned.
        return (LockedObjectTO) assembler.saveSOs(ctos).get(0);
	}

		
	@Override
	public List<SCImplementationClassTO> getClassesForInterface(String sessionId,
			String interfaceId) {
		FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_SYSTEM_CONFIGURATION);

        final Set<Long> poIds = IdUtil.asPOSet0(interfaceId);
        // The interface itself must be visible before its implementations are looked up.
        AuthModelHolder.getAuthModel().checkVisible(poIds);

		// Finds the implementation classes linked to the interface through the
		// interface-implementation relation.
		final Map<Long, IElement> implementations = modelAPI.findElementsRelatedTo(IdUtil.asPOSet0(interfaceId), RelationKind.INTERFACE_IMPLEMENTATION.getSingleton(), ElementKind.IMPLEMENTATION_CLASS.getSingleton(), false);
		
		SystemConfigCTOAssembler assembler = new SystemConfigCTOAssembler(sessionId, getHasModelAPI());
        // Only the classes visible to the user are returned.
        return assembler.assembleVisibleImplementations(implementations);
	}
}
