/*
 * Saves a class operation implementation. After the base handling, it checks that the requested
 * implementation type maps to the kind already stored, then copies a non-empty default step text
 * onto the operation record.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.devel.ImplementedAsKindMapper;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.util.XmImplementedAsKindMismatchException;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.scripting.SGClassOperationTO;

/**
 * Persister class for SG class operations
 */
public class SGClassOperationTOPersister 
extends SGElementTOPersister<SGClassOperationTO, XmOperationPO>
{
	public SGClassOperationTOPersister(String sessionId, IModelAPI modelAPI) {
		super(sessionId, modelAPI, ElementKind.OPERATION_IMPLEMENTATION.getSingleton());
	}

	@Override
	protected void save(IFullNameFetcher fullName, XmOperationPO po, SGClassOperationTO to, SaveContext ctx) 
	{
		super.save(fullName, po, to, ctx);
		
		// Check that the ImplementedAsKind is unchanged
		XmImplementedAsKind toKind = ImplementedAsKindMapper.map2ImplementedAsKind(to.getImplementationType());
		XmImplementedAsKind poKind = po.getImplementedAs();
		if(poKind != toKind) {
			throw new XmImplementedAsKindMismatchException(fullName, poKind, toKind);
		}
		
		String defaultStepText = to.getDefaultStepText();
		// An empty text leaves the stored default step text as it is, so a save cannot clear it.
		if(!defaultStepText.isEmpty()) {
			po.setDefaultStepText(defaultStepText);
		}
	}
}
