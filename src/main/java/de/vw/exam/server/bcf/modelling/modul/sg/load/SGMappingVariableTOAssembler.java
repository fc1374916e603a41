/*
 * Builds the scripting TO of a mapping variable from its detail PO and, in a second step, looks up
 * its default shortname through a relation of kind MAPPING_VARIABLE_DEFAULT_SHORT_NAME held in the
 * model.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.load;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.mappings.XmMappingVariablePO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.scripting.SGMappingVariableTO;

import java.util.List;

/**
 * SGMappingVariableTOAssembler.
 */
public class SGMappingVariableTOAssembler extends
        SGElementTOAssembler<SGMappingVariableTO, XmMappingVariablePO> {

    /*
     * Constructors
     */

    public SGMappingVariableTOAssembler(String sessionId,
            HasModelAPI hasModelAPI, ElementKind elementKind) {
        super(sessionId, hasModelAPI, elementKind);
    }

    /*
     * Public
     */

    @Override
    public SGMappingVariableTO assemble() {
        final SGMappingVariableTO to = super.assemble();

        final XmMappingVariablePO detailPO = getDetailPO(getElement());

        to.setAttributeType(detailPO.getAttrType());
        to.setBusId(detailPO.getBusId());
        to.setBusTypeDetail(detailPO.getBusTypeDetail());
        to.setPyType(detailPO.getPyType());

        // DefaultShortname
        List<Long> fromIds = IdUtilPO.asPOList0(detailPO);
        // Queries relations of the default-shortname kind starting from this variable's ids, with
        // IdUtil.NULLID_PO passed as the second argument.
        List<XmElementRelationPO> relations = modelAPI.findRelation(fromIds,
                IdUtil.NULLID_PO,
                RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME);
        // With no such relation the default shortname stays unset; with several, only the first in
        // the returned list is used, converted by IdUtilPO.toAsXML.
        if (relations.size() > 0) {
            to.setDefaultShortname(IdUtilPO.toAsXML(relations.get(0)));
        }

        return to;
    }

}
