/*
 * Saves an admin case. The base persister first runs its lock, identity, description, stereotype
 * and icon handling, and only then is the duration copied onto the record in its database string
 * form.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.testdesign.XmAdminCasePO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGAdminCaseTO;

public class SGAdminCaseTOPersister 
extends SGElementTOPersister<SGAdminCaseTO, XmAdminCasePO>
{
	public SGAdminCaseTOPersister(String sessionId, IModelAPI modelAPI) {
		// Only admin case elements are looked up when the record is loaded.
		super(sessionId, modelAPI, ElementKind.ADMIN_CASE.getSingleton());
	}

	@Override
	protected void save(IFullNameFetcher fullName, XmAdminCasePO po, SGAdminCaseTO to, SaveContext ctx) 
	{
		super.save(fullName, po, to, ctx);
		po.setDuration(getDatabaseString(to.getDuration()));
	}
}
