/*
 * Creates selection statement elements as attachments of kind SELECTION_STATEMENT with file type
 * selStmt. Besides the inherited relations, addRelations hands the statement's expression to
 * addReferences, which adds ATTACHMENT_REFERS relations. fillPO extends the inherited attachment
 * filling with the file type, and clone gives a new creator for another session and model API.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.types.XmAttachmentKind;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.create.CreateSelectionStatementTO;

import java.util.List;

public class SelectionStatementPOCreator
        extends
        AbstractAttachmentPOCreator<CreateSelectionStatementTO> {

    protected SelectionStatementPOCreator(String sessionId,
            IModelAPI modelAPI) {
        // Passes true to the attachment base where the script creator passes false; the assignment
        // after it fixes the attachment kind.
        super(sessionId, modelAPI, ElementKind.SELECTION_STATEMENT, true);
        attachmentKind = XmAttachmentKind.SELECTION_STATEMENT;
    }

    @Override
    public SelectionStatementPOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new SelectionStatementPOCreator(realSessionId, realModelAPI);
    }

    @Override
    public void addRelations(
            List<XmElementRelationPO> relations, XmAttachmentPO po,
            CreateSelectionStatementTO createElementTO) {
        super.addRelations(relations, po, createElementTO);
        String expression = createElementTO.getExpression();
        // The inherited addReferences works out which elements the expression refers to; the
        // relations it adds come after the base ones in the list.
        addReferences(relations, po, expression, RelationKind.ATTACHMENT_REFERS);
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName, XmAttachmentPO po,
            CreateSelectionStatementTO createElement) {
        super.fillPO(fullName, po, createElement);
        po.setFileType("selStmt");
    }
}
