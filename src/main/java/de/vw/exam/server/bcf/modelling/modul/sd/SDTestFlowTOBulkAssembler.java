package de.vw.exam.server.bcf.modelling.modul.sd;

import de.vw.exam.server.bcf.modelling.toassembler.bulk.TOBulkAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractFlowPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.sd.SDTestFlowTO;
import de.vw.exam.shared.ws1.sd.SequenceDiagramMeta;

import org.eclipse.emf.ecore.EClass;

public class SDTestFlowTOBulkAssembler extends TOBulkAssembler<SDTestFlowTO> {

	public SDTestFlowTOBulkAssembler(String sessionId, HasModelAPI hasModelAPI, TOBulkAssembler<?> master) {
		// The kind set TEST_FLOW_KINDS limits this assembler to test-flow elements. It is
		// registered under its own class for sibling lookup.
		super(sessionId, hasModelAPI,
				ElementKindUtil.TEST_FLOW_KINDS, true, SDTestFlowTOBulkAssembler.class, master);
	}

	/**
	 * Finds or creates an {@link SDTestFlowTOBulkAssembler} sibling for
	 * assembling any IBo01ElementTO that is associated with a
	 * {@link IModelAPI} element that represents a test flow. If no master is
	 * given or it has no such sibling, a new {@link SDTestFlowTOBulkAssembler}
	 * is created with the given arguments.
	 * 
	 * @param master
	 * @param sessionId
	 *            the current session UUID
	 * @param hasModelAPI
	 *            ()->m() returns the {@link IModelAPI} in use.
	 * @return an {@link SDTestFlowTOBulkAssembler} with bound references to the
	 *         session uuid and model
	 */
	public static SDTestFlowTOBulkAssembler getAsSiblingOf(
			TOBulkAssembler<?> master, String sessionId, HasModelAPI hasModelAPI) {
		// With a null master no lookup happens and a new assembler is always created.
		SDTestFlowTOBulkAssembler slave = null == master ? null
				: master
						.getSibling(SDTestFlowTOBulkAssembler.class);

		if (null == slave) {
			slave = new SDTestFlowTOBulkAssembler(sessionId, hasModelAPI, master);
		}

		return slave;
	}

	@Override
	public SDTestFlowTO createTO(EClass eClass) {
		// eClass is ignored, so every TO created here is an SDTestFlowTO.
		return SequenceDiagramMeta.FACTORY.createSDTestFlowTO();
	}

	@Override
	protected void fillTO(SDTestFlowTO testFlowTO, IFullNameFetcher fullName, IElement element) {
		if(element.hasVersionDetail()) {
			// The cast assumes every detail of a test-flow kind is an XmAbstractFlowPO. Any other
			// type throws ClassCastException.
			XmAbstractFlowPO flowPO = (XmAbstractFlowPO) element.getDetail();
			testFlowTO.setDefaultDocumentStepInReport(flowPO.isDefaultDocumentStepInReport());
			testFlowTO.setDefaultStepText(flowPO.getDefaultStepText());
		}
		
		// Runs whether or not a version detail exists.
		fillElementTO(testFlowTO, element.getElementKind(), element);
	}
	
}
