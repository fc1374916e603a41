/*
 * Builds the properties transfer object for a relation diagram. A new TO from the shared factory
 * first gets its base, detail and lock fields from the inherited fillLockedObjectTOOnLoad. The
 * diagram's display flags are then copied from the structured object that SOGetterSetter reads
 * from the element's detail record. The class declares no fields of its own.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.modeldoc.XmRelationDiagramPO;
import de.vw.exam.server.data.design.so.rd.RDRelationshipDiagramSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.RelationDiagramDetailsPropertiesTO;

/**
 * Assembler for RelationDiagramDetailsPropertiesTO
 */
public class RelationDiagramPropertiesAssembler extends
		PropertiesTOAssembler<RelationDiagramDetailsPropertiesTO, XmRelationDiagramPO> {
	/**
	 * Constructor
	 * 
	 * @param sessionId
	 *            sessionId
	 * @param hasModelAPI
	 *            hasModelAPI
	 */
	public RelationDiagramPropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	@Override
	public RelationDiagramDetailsPropertiesTO assembleDetails(IFullNameFetcher fullName, IElement detailsPO) {
		RelationDiagramDetailsPropertiesTO to = PropertiesMeta.FACTORY.createRelationDiagramDetailsPropertiesTO();

		// filling baseElement, detailElement, lockedObject
		fillLockedObjectTOOnLoad(to, ElementKind.RELATION_DIAGRAM, detailsPO, true);

		// load detail in SO
		RDRelationshipDiagramSO so = SOGetterSetter.getRelationshipDiagramSO(fullName, getDetailPO(detailsPO));

		// The five display switches are copied one to one, but several getter and setter names
		// differ (getShowElementFullName feeds setShowElementFullnames, getShowSignatures feeds
		// setShowMemberSignatures). A renamed flag therefore has to be matched by hand on both
		// sides.
		to.setShowClassAttributes(so.getShowClassAttributes());
		to.setShowClassOperations(so.getShowClassOperations());
		to.setShowElementFullnames(so.getShowElementFullName());
		to.setShowElementStereotypes(so.getShowElementStereotypes());
		to.setShowMemberSignatures(so.getShowSignatures());

		return to;
	}

}
