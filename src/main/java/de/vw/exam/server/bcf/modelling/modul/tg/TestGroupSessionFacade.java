/*
 * Stateless EJB entry point for saving, fetching and loading test groups, limited to the AxisWS
 * role and wrapped by the entity manager, session and activity log interceptors. Each method
 * checks a functional right first and then hands the work to a newly created assembler. Because of
 * that, the per-instance caches of TestGroupRefContextTOAssembler start empty on every call.
 */
package de.vw.exam.server.bcf.modelling.modul.tg;

import de.vw.exam.server.api.view.TestGroupLocal;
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
import de.vw.exam.shared.ws1.testgroup.TGTestGroupCTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.List;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * session facade for test groups. the actual implementation is encapsulated in smaller classes.
 */
@Stateless
@Local(value = { TestGroupLocal.class })
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors({CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class, LogActivityInterceptor.class})
public class TestGroupSessionFacade extends BaseChangeModelBCF implements TestGroupLocal {

	@Override
	@ExamInterceptors(NotifyGeneratorInterceptor.class)
	public List<LockedObjectTO> save(String sessionId, List<TGTestGroupCTO> groups) {
		// Saving requires the edit right and also passes through NotifyGeneratorInterceptor;
		// SaveTestGroupSO does the work and returns the locked objects.
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_TEST_GROUP);
		
		SaveTestGroupSO assembler = new SaveTestGroupSO(sessionId, getHasModelAPI());
		return assembler.saveSOs(groups);
	}

	@Override
	public RefContextTO getTestGroup(String sessionId, List<String> testgroupIds) {
		// Building called-group TOs for the given ids requires the edit right rather than the open
		// right; XML ids are converted to PO ids before assembling.
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_TEST_GROUP);
		
		TestGroupRefContextTOAssembler assembler = new TestGroupRefContextTOAssembler(sessionId,
			getHasModelAPI());
		return assembler.assembleForGetTestGroup(IdUtil.xmlAsPOList0(testgroupIds));
	}

	@Override
	public List<RefContextTO> load(String sessionId, List<String> groupId) {
		// Loading requires only the open right, so a user without the edit right can still load
		// groups.
		FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_TEST_GROUP);

		TestGroupRefContextTOAssembler assembler = new TestGroupRefContextTOAssembler(sessionId, getHasModelAPI());
		List<RefContextTO> result = assembler.assembleForLoad(IdUtil.xmlAsPOList0(groupId));

		// set read only depending on the test group edit right
		LockedObjectTOAssembler.setReadOnly(FunctionalRight.EDIT_TEST_GROUP, result);
		
		// The list comes from assembleForLoad and holds one context per group the model API
		// returned.
		return result;
	}

}
