/*
 * Stateless facade that loads and saves Groovy scripts for a session, with every call wrapped by
 * the entity-manager, session and logging interceptors. Both loading methods require the open
 * right and build CTOs through GSGroovyScriptCTOAssembler; when the edit right is missing, the
 * writable flag of each CTO is forced to false. loadAll finds scripts through a named query over
 * the caller's picker ids, drops unreadable ones, sorts the rest and skips scripts without a
 * version. save requires the edit right, checks each body, uploads it as attachment content and
 * returns one LockedObjectTO per script.
 */
package de.vw.exam.server.bcf.modelling.modul.gs;

import de.vw.exam.server.api.view.GroovyScriptLocal;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.authorization.InvisibleRefChecker;
import de.vw.exam.server.bcf.modelling.base.BaseChangeModelBCF;
import de.vw.exam.server.bcf.modelling.base.SessionInterceptor;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.AttachmentUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.devel.IdObjBranchVersionComparator;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.generator.base.api.NotifyGeneratorInterceptor;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.log.LogActivityInterceptor;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.groovy.GSGroovyScriptCTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * 
 * Facade (SLSB) for managing groovy Scripts. <br/>
 * As default all methods should require the calling user to be authenticated,
 * but if needed one can use the annotation <tt>@PermitAll</tt>.
 * 
 */
@Stateless
@Local(GroovyScriptLocal.class)
@DeclareRoles("AxisWS")
@RolesAllowed("AxisWS")
@ExamInterceptors({ CreateCurrentEntityManagerInterceptor.class, SessionInterceptor.class,
		LogActivityInterceptor.class })
public class GroovyScriptSessionFacade extends BaseChangeModelBCF implements GroovyScriptLocal {

	@Override
	public List<GSGroovyScriptCTO> load(String sessionId, List<String> scriptId) {
		FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_GROOVY_SCRIPT);
		// The edit right is only queried here, so users without it still get scripts, just
		// read-only.
		boolean isWritable = FunctionalRightsChecker.hasRights(FunctionalRight.EDIT_GROOVY_SCRIPT);
		// Readability of all requested ids is checked up front, before any script is assembled.
		AuthModelHolder.getAuthModel().checkReadable(de.vw.exam.shared.ws1.basetypes.devel.IdUtil.xmlAsPOList0(scriptId));
		List<GSGroovyScriptCTO> result = new ArrayList<GSGroovyScriptCTO>();
		GSGroovyScriptCTOAssembler assembler = new GSGroovyScriptCTOAssembler(sessionId, getHasModelAPI());
		for (String id : scriptId) {
			// Passing false means unversioned scripts are still assembled, so no null check is
			// needed here, unlike in loadAll.
			GSGroovyScriptCTO scriptCTO = assembler.assemble(id, false);
			// The writable value set by the assembler from the lock state is only lowered here,
			// never raised.
			if (!isWritable) {
				scriptCTO.setWritable(false);
			}			
			
			result.add(scriptCTO);
		}
		return result;
	}

	@Override
	public List<GSGroovyScriptCTO> loadAll(String sessionId) {
		FunctionalRightsChecker.checkRights(FunctionalRight.OPEN_GROOVY_SCRIPT);
		boolean hasFuncRightEdit = FunctionalRightsChecker.hasRights(FunctionalRight.EDIT_GROOVY_SCRIPT);
		List<GSGroovyScriptCTO> result = new ArrayList<>();
		Collection<Long> pickerIds = CallerContextExtended.getPickerIdsEnlarged();
		// Without picker ids the named query is not run and an empty list is returned.
		if (pickerIds.isEmpty()) {
			return result;
		}

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pickerId", pickerIds); //$NON-NLS-1$
		List<IdObjBranchVersion> ids = modelAPI.getNamedQueryResult("XmAttachmentPO.getAllScripts", params); //$NON-NLS-1$

		// The returned set is used as an exclusion list: any id contained in it is dropped in the
		// loop below.
		Set<Long> unreadable = AuthModelHolder.getAuthModel().isReadable(IdUtilPO.versionAsPOList0(ids));

		// The result order follows IdObjBranchVersionComparator, not the query order.
		Collections.sort(ids, IdObjBranchVersionComparator.INSTANCE);
		GSGroovyScriptCTOAssembler assembler = new GSGroovyScriptCTOAssembler(sessionId, getHasModelAPI());
		for (IdObjBranchVersion id : ids) {
			// The plain PO id is used both for the unreadable lookup and for assembling.
			Long poId = IdUtilPO.asPO(id);
			if (!unreadable.contains(poId)) {
				GSGroovyScriptCTO scriptCTO = assembler.assemble(poId, true);
				// scripts without version are skipped by the assembler
				if (scriptCTO == null) {
					continue;
				}
				if (!hasFuncRightEdit) {
					scriptCTO.setWritable(false);
				}


				result.add(scriptCTO);
			}
		}

		return result;
	}

	@Override
	@ExamInterceptors(NotifyGeneratorInterceptor.class)
	public List<LockedObjectTO> save(String sessionId, List<GSGroovyScriptCTO> scripts) {
		FunctionalRightsChecker.checkRights(FunctionalRight.EDIT_GROOVY_SCRIPT);
		List<LockedObjectTO> result = new ArrayList<LockedObjectTO>();

		LockedObjectTOAssembler lockedObjectTOAssembler = new LockedObjectTOAssembler(sessionId, getHasModelAPI());
		AttachmentUtil attachmentUtil = new AttachmentUtil(getHasModelAPI());
		
		for (GSGroovyScriptCTO scriptCTO : scripts) {

			Long id = de.vw.exam.shared.ws1.basetypes.devel.IdUtil
					.asPO(scriptCTO.getId());

			String content = scriptCTO.getBody();
			// The body is checked by InvisibleRefChecker before anything is uploaded.
			InvisibleRefChecker.checkSO(sessionId, id, content, modelAPI);

			IElement  scriptElement = modelAPI.getElementById(id, ElementKind.SCRIPT, true);
			XmAttachmentPO scriptPO = (XmAttachmentPO) scriptElement.getDetail();
		    // The uploaded content comes from the client CTO body, not from the stored attachment.
		    IElement modifiedScriptPO = attachmentUtil.uploadAttachment(scriptPO, content, null);	

			// When the upload yields no element, the element loaded before the upload is reported
			// instead.
			IElement resultPO = modifiedScriptPO == null ? scriptElement : modifiedScriptPO;
			// Results are added in the order of the incoming scripts, one per script.
			result.add(lockedObjectTOAssembler.assembleLockedObject(resultPO, resultPO.getElementKind(), true));

		}

		return result;
	}

}
