/*
 * Saves an operation argument, which is stored inside the operation data of its parent operation's
 * record rather than in a record of its own. The base checks stop before description and tag
 * handling for arguments. The argument is then found by id in the operation data, its default,
 * type and mechanism fields and its description are overwritten, and the whole operation data is
 * stored back on the record.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocMeta;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementType;
import de.vw.exam.shared.ws1.scripting.SGArgumentTO;
import de.vw.exam.shared.ws1.types.DescriptionTO;

import java.util.Set;

public class SGArgumentTOPersister 
extends SGElementTOPersister<SGArgumentTO, XmElementDetailPO>
{
	public SGArgumentTOPersister(String sessionId, IModelAPI modelAPI, Set<ElementKind> elementKinds) {
		super(sessionId, modelAPI, elementKinds);
	}

	@Override
	protected void save(IFullNameFetcher fullName, XmElementDetailPO po, SGArgumentTO to, SaveContext ctx) 
	{
		super.save(fullName, po, to, ctx);
		// Artificial operation arguments cannot be saved, and this rejection comes only after the
		// base checks.
		if(ElementType.getFromId(to.getId()) == ElementType.ARTIFICIAL_OPERATION_ARGUMENT) {
			throw new IllegalOperationException(RejectedOperation.SAVE, fullName);
		}

		OpOperationSO operationSO = SOGetterSetter.getOperationSO(fullName, po);
		OpArgumentSO argumentSO = SOGetterSetter.findArgumentSOBy(operationSO, to.getId());
		// An id not found among the operation's arguments aborts before anything is changed.
		if(argumentSO == null) {
			throw new NonExistentElementException(to.getId(), ElementKind.ARGUMENT);
		}
		
		argumentSO.setDefaultLiteral(to.getDefaultLiteralId());
		argumentSO.setDefaultValue(to.getDefaultValue());
		argumentSO.setPyType(to.getPyType());
		argumentSO.setEnumType(to.getEnumId());
		argumentSO.setMechanism(to.getMechanism());
		
		// A missing description in the request keeps the stored one. When a description is
		// present, all three parts replace the old values, and a description is created if the
		// argument had none.
		if(to.getDescription() != null) {
			DocSO doc = argumentSO.getDescription();
			if(doc == null) {
				doc = DocMeta.FACTORY.createDocSO();
			}

			DescriptionTO toDescr = to.getDescription();
			DescriptionUtil.setBeschreibung(doc, toDescr.getBeschreibung());
			DescriptionUtil.setDescription(doc, toDescr.getDescription());
			doc.setHistory(toDescr.getHistory());
			argumentSO.setDescription(doc);
		}
		
		// Changes made to argumentSO reach the record only through this write-back of the
		// operation data.
		SOGetterSetter.setOperationSO(fullName, po, operationSO);
	}
}
