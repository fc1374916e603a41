/*
 * Stateless local session bean, limited to the AxisWS role, that serves four composition calls.
 * Each call first checks a functional right, then creates a new assembler or saver bound to the
 * session id and model API and returns its result. Every call passes the entity-manager, session
 * and activity-log interceptors, and save also passes the generator-notify interceptor.
 */
package de.vw.exam.server.bcf.modelling.modul.cp;

import de.vw.exam.server.api.view.ComposerLocal;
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
import de.vw.exam.shared.ws1.composition.CPPackageTO;
import de.vw.exam.shared.ws1.composition.CPParameterContainerTO;
import de.vw.exam.shared.ws1.composition.CPTestCaseCompositionCTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.List;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless
@Local( ComposerLocal.class )
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class,
    LogActivityInterceptor.class })
public class ComposerSessionFacade extends BaseChangeModelBCF implements ComposerLocal {

  @Override
  public List<RefContextTO> load(String sessionId, List<String> abstractCase) {
    // Reading needs only OPEN_COMPOSITION; the EDIT_COMPOSITION right is applied after assembly by
    // setting read-only on the results.
    FunctionalRightsChecker.checkRights( FunctionalRight.OPEN_COMPOSITION );

    TestCaseCompositionCTOAssembler assembler = new TestCaseCompositionCTOAssembler( sessionId, getHasModelAPI() );
    List<RefContextTO> result = assembler.assemble( abstractCase );
    
    // set readOnly with individual rights
    LockedObjectTOAssembler.setReadOnly( FunctionalRight.EDIT_COMPOSITION, result );

    return result;
  }

  @Override
  @ExamInterceptors(NotifyGeneratorInterceptor.class)
  public List<LockedObjectTO> save(String sessionId, List<CPTestCaseCompositionCTO> compositionCTOs) {
    // Saving needs EDIT_COMPOSITION, checked before any conversion or model access.
    FunctionalRightsChecker.checkRights( FunctionalRight.EDIT_COMPOSITION );

    SaveTestCaseCompositionSO assembler = new SaveTestCaseCompositionSO( sessionId, getHasModelAPI() );
    return assembler.saveSOs( compositionCTOs );
  }

  @Override
  public List<CPPackageTO> getPossibleParameterSets(String sessionId, String testFlow) {
    // Listing selectable parameter sets counts as reading and needs only OPEN_COMPOSITION.
    FunctionalRightsChecker.checkRights( FunctionalRight.OPEN_COMPOSITION );

    CPPackageTOAssembler assembler = new CPPackageTOAssembler( sessionId, getHasModelAPI() );

    return assembler.assemble( testFlow );
  }

  @Override
  public List<CPParameterContainerTO> getParameterSetDetails(String sessionId, String parameterSet) {
    FunctionalRightsChecker.checkRights( FunctionalRight.OPEN_COMPOSITION );

    // A new assembler per call is needed here because it collects ids in instance fields that are
    // never cleared.
    CPParameterContainerTOAssembler assembler = new CPParameterContainerTOAssembler( sessionId, getHasModelAPI() );

    return assembler.assemble( parameterSet );
  }

}
