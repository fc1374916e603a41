/*
 * Builds the properties transfer object for a sequence diagram. The inherited
 * fillLockedObjectTOOnLoad fills the base, detail and lock fields for the SEQUENCE_DIAGRAM kind.
 * Three lifeline display flags are then copied from the structured object that SOGetterSetter
 * reads from the element's detail record.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.SequenceDiagramDetailsPropertiesTO;

/**
 * Assembler for SequenceDiagramDetailsPropertiesTO
 */
public class SequenceDiagramPropertiesAssembler extends
		PropertiesTOAssembler<SequenceDiagramDetailsPropertiesTO, XmElementDetailPO> {
	/**
	 * Constructor
	 * 
	 * @param sessionId
	 *            sessionId
	 * @param hasModelAPI
	 *            hasModelAPI
	 */
	public SequenceDiagramPropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	@Override
	public SequenceDiagramDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
		SequenceDiagramDetailsPropertiesTO to = PropertiesMeta.FACTORY.createSequenceDiagramDetailsPropertiesTO();

		// filling baseElement, detailElement, lockedObject
		fillLockedObjectTOOnLoad(to, ElementKind.SEQUENCE_DIAGRAM, detailsPO, true);

		// load detail in SO
		SDSequenceDiagramSO so = SOGetterSetter.getSequenceDiagramSO(fullName, getDetailPO(detailsPO));

		// The detail type here is the generic element detail record, so the diagram-specific
		// lifeline settings come only from the structured object. All three values are copied
		// unchanged.
		to.setShowLifelineFullnames(so.getShowLifelineFullnames());
		to.setShowLifelineStereotypes(so.getShowLifelineStereotypes());
		to.setShowLifelineTwoRows(so.getShowLifelineTwoRows());

		return to;
	}

}
