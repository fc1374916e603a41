/*
 * Builds the persistent object for a new parameter table element. makeNewPO sets up a fresh
 * XmParameterTablePO through the shared element code, and fillPO stores an empty parameter table
 * structure on it without reading the transfer object. addRelations adds an inheritance relation
 * from the new table to each base table id, after the relations the base class adds. clone gives a
 * new creator for another session id and model API.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.testdesign.XmParameterTablePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.create.CreateParameterTableTO;

import java.util.List;

public class ParameterTablePOCreator extends
        AbstractPOCreator<XmParameterTablePO, CreateParameterTableTO> {

    protected ParameterTablePOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.PARAMETER_TABLE);
    }

    @Override
    public ParameterTablePOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new ParameterTablePOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmParameterTablePO makeNewPO(
            IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmParameterTablePO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName,
            XmParameterTablePO po, CreateParameterTableTO createElement) {
        // Every new table starts from the same empty structure; the fields of the transfer object
        // are not consulted.
        SOGetterSetter.setParameterTableSO(fullName, po, EmptySOFactory
                .getEmptyPTParameterTableSO());
    }

    @Override
    public void addRelations(
            List<XmElementRelationPO> relations,
            XmParameterTablePO po, CreateParameterTableTO createElementTO) {
        super.addRelations(relations, po, createElementTO);
        // Each base id yields at most one PARAMETER_TABLE_INHERITANCE relation with the new table
        // as source, and a null result from createRelation leaves that id out. For example, two
        // base ids give zero to two relations, which follow the inherited ones in the list.
        for (String basePTId : createElementTO.getBaseTableIds()) {
            XmElementRelationPO rel = StructureUtil.createRelation(po,
                    RelationKind.PARAMETER_TABLE_INHERITANCE, basePTId);
            if (rel != null) {
                relations.add(rel);
            }
        }
    }
}
