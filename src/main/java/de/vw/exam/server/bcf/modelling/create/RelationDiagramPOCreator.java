/*
 * Builds the persistent object for a new relation diagram and copies the request's display options
 * into its diagram structure. makeNewPO sets up a fresh XmRelationDiagramPO through the shared
 * element setup. fillPO starts from an empty diagram structure, takes five display flags from the
 * transfer object and stores the result on the PO. Relations come only from the inherited code,
 * and clone gives a creator for another session and model API.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.modeldoc.XmRelationDiagramPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.rd.RDRelationshipDiagramSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateRelationDiagramTO;

public class RelationDiagramPOCreator extends
        AbstractPOCreator<XmRelationDiagramPO, CreateRelationDiagramTO> {

    protected RelationDiagramPOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.RELATION_DIAGRAM);
    }

    @Override
    public RelationDiagramPOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new RelationDiagramPOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmRelationDiagramPO makeNewPO(
            IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmRelationDiagramPO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName,
            XmRelationDiagramPO po, CreateRelationDiagramTO createElement) {
        // Because the copy starts from the empty structure, any diagram setting not copied below
        // keeps its empty default.
        RDRelationshipDiagramSO so = EmptySOFactory
                .getEmptyRDRelationshipDiagramSO();
        so.setShowClassAttributes(createElement.getShowClassAttributes());
        so.setShowClassOperations(createElement.getShowClassOperations());
        so.setShowElementFullName(createElement.getShowElementFullname());
        so.setShowElementStereotypes(createElement.getShowElementStereotypes());
        so.setShowSignatures(createElement.getShowSignatures());
        // The structure is stored only after all five flags are set, so the PO receives the
        // finished settings.
        SOGetterSetter.setRelationshipDiagramSO(fullName, po, so);
    }
}
