/*
 * Fills sequence-diagram operation TOs, SDOperationTO or a subtype, from model elements. Every
 * operation gets its declaring class TO through getClassTO on the parent id. For an element with a
 * version it also gets the default report-step settings from its detail PO and one argument TO per
 * template argument, and an SDOperationDetailTO with a PO id also gets its German and English
 * descriptions. getAsSiblingOf reuses the instance the master already holds, so one master keeps a
 * single operation assembler.
 */
package de.vw.exam.server.bcf.modelling.modul.sd;

import de.vw.exam.server.bcf.modelling.toassembler.bulk.OperationTOBulkAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationDeclarationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.sd.SDArgumentTO;
import de.vw.exam.shared.ws1.sd.SDClassTO;
import de.vw.exam.shared.ws1.sd.SDOperationDetailTO;
import de.vw.exam.shared.ws1.sd.SDOperationTO;
import de.vw.exam.shared.ws1.sd.SequenceDiagramMeta;
import de.vw.exam.shared.ws1.sd.SequenceDiagramPackage;

/**
 * The argument, class TO and class assembler types are fixed to the sequence-diagram ones; only
 * the operation TO type T varies.
 */
public class SDOperationTOBulkAssembler<T extends SDOperationTO> extends
		OperationTOBulkAssembler<T, SDArgumentTO, SDClassTO, SDClassTOBulkAssembler>
{

	public SDOperationTOBulkAssembler(String sessionId, HasModelAPI hasModelAPI,
			SDClassTOBulkAssembler classTOAssembler) {
		super(sessionId, hasModelAPI, SDOperationTOBulkAssembler.class, 
				classTOAssembler, SequenceDiagramMeta.FACTORY);
	}

	/**
	 * Finds or creates an {@link SDOperationTOBulkAssembler} as sibling for
	 * assembling any IBo01ElementTO that is associated with any
	 * {@link IModelAPI} element that represents an Operation. If no master is
	 * given or it has no such sibling, a new
	 * {@link SDOperationTOBulkAssembler} is created with the given arguments.
	 * 
	 * @param master
	 * @param sessionId
	 *            the current session UUID
	 * @param hasModelAPI
	 *            ()->m() returns the {@link IModelAPI} in use.
	 * @return an {@link SDOperationTOBulkAssembler} with bound references to
	 *         the session uuid and model
	 */
	public static <T extends SDOperationTO> SDOperationTOBulkAssembler<T> getAsSiblingOf(
			SDClassTOBulkAssembler master, String sessionId, HasModelAPI hasModelAPI) {
		// The master serves two roles: it is searched for an existing sibling and, if none is
		// found, it is passed in as the new assembler's class TO assembler. With a null master,
		// the class assembler is null as well.
		SDOperationTOBulkAssembler<T> slave = null == master ? null
				: master.getSibling(SDOperationTOBulkAssembler.class);
		if (null == slave) {
			slave = new SDOperationTOBulkAssembler<>(sessionId, hasModelAPI,
					master);
		}
		return slave;
	}

	
	@Override
	protected void fillTO(T operationTO, IFullNameFetcher fullName, IElement element) {
		// The template is built before the version check but is read only for the arguments inside
		// it.
		OperationTemplate opTemplate = getOperationTemplate(operationTO, fullName, element);
		
		// The class is set whether or not the element has a version.
		operationTO.setClazz((SDClassTO) getClassTO(element.getParentId(), SequenceDiagramPackage.Literals.SD_CLASS_TO));
		
		if(element.hasVersion()) {
			XmElementDetailPO po = element.getDetail();

			// Descriptions are filled only for detail TOs whose id is a PO id; other TOs, and TOs
			// with other ids, skip this block.
			if(operationTO instanceof SDOperationDetailTO && IdUtil.isPOId(operationTO.getId())) {
				SDOperationDetailTO operationDetailTO = (SDOperationDetailTO) operationTO;
				
				DocSO docSO = SOGetterSetter.getDocSO(fullName, po);
				// Beschreibung and description are both taken from the same DocSO, with this
				// assembler passed to DescriptionUtil.
				operationDetailTO.setBeschreibung(DescriptionUtil.getBeschreibung(docSO, this));
				operationDetailTO.setDescription(DescriptionUtil.getDescription(docSO, this) );
			}
						
			// Both PO types carry the same two report settings; a detail of any other type leaves
			// them unchanged.
			if(po instanceof XmOperationDeclarationPO) {
				XmOperationDeclarationPO opPO = (XmOperationDeclarationPO) po;
				operationTO.setDefaultDocumentStepInReport(opPO.isDefaultDocumentStepInReport());
				operationTO.setDefaultStepText(opPO.getDefaultStepText());
			}
			else if(po instanceof XmOperationPO) {
				XmOperationPO opPO = (XmOperationPO) po;
				operationTO.setDefaultDocumentStepInReport(opPO.isDefaultDocumentStepInReport());
				operationTO.setDefaultStepText(opPO.getDefaultStepText());
			}
						
			// Argument TOs are appended in the template's argument order.
			for (OpArgumentSO argTemplate : opTemplate.getArguments()) {
				SDArgumentTO argumentTO = (SDArgumentTO) createFilledArgumentTO(opTemplate, argTemplate, SequenceDiagramPackage.Literals.SD_ARGUMENT_TO);
					operationTO.getArguments().add(argumentTO);
			}
			
		}
	}
	
}
