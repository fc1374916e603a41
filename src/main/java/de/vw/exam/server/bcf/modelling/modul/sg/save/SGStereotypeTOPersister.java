/*
 * Saves a scripting stereotype onto its persistent stereotype after the shared element save has
 * run. The save is refused unless the stereotype is assignable by users. The transfer object may
 * not alter which tag definitions belong to the stereotype: its list is checked against the
 * TAG_DEFINITION_OF_STEREOTYPE relations the model API returns. It may only restate the tag
 * definitions the model already holds.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bcf.modelling.util.StereotypeUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.scripting.SGStereotypeTO;

import java.util.List;

public class SGStereotypeTOPersister extends SGElementTOPersister<SGStereotypeTO, XmStereotypePO> {

    @SuppressWarnings("all")
    public SGStereotypeTOPersister(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.STEREOTYPE.getSingleton());
    }

    @Override
    protected void save(IFullNameFetcher fullName, XmStereotypePO po, SGStereotypeTO to, SaveContext ctx) {
        // The base save runs before any check below, so a rejection here is raised after the
        // shared element fields have been handled.
        super.save(fullName, po, to, ctx);

        if (!StereotypeUtil.isAssignableByUser(po)) {
            throw new IllegalOperationException(RejectedOperation.SAVE, fullName);
        }

        // An empty list skips the comparison entirely, so a transfer object without tag
        // definitions passes even if the model links some to this stereotype.
        if (to.getTagDefinitions().isEmpty()) {
            return;
        }

        // The stereotype is in the second position and the null id in the first; the id that
        // IdUtilPO.fromAsXML takes from each relation is then looked up in the transfer object's
        // list.
        List<XmElementRelationPO> relations = modelAPI.findRelation(IdUtil.NULLID_PO, IdUtilPO.asPO(po), RelationKind.TAG_DEFINITION_OF_STEREOTYPE);

        // Equal counts plus every model id contained means both lists hold the same ids. For
        // example, model A,B against transfer A,C has equal size, but B is missing, so the save is
        // rejected.
        if (relations.size() != to.getTagDefinitions().size()) {
            throw new IllegalParameterException(RejectedOperation.SAVE, "TagDefinition List change", fullName);
        }

        for (XmElementRelationPO relation : relations) {
            if (!to.getTagDefinitions().contains(IdUtilPO.fromAsXML(relation))) {
                throw new IllegalParameterException(RejectedOperation.SAVE, "TagDefinition List change", fullName);
            }
        }
    }
}
