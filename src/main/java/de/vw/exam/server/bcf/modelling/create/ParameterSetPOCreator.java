/*
 * Builds the persistent object for a new parameter set element and the relations that come with
 * it. makeNewPO hands a fresh XmParameterSetPO to the shared element setup, and fillPO stores an
 * empty parameter set structure on it. addRelations extends the inherited relations with links
 * from the new set to each base parameter set and from each listed flow to the new set. clone
 * yields a like creator bound to another session id and model API.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.testdesign.XmParameterSetPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.pm.PMParameterSetSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateParameterSetTO;

import java.util.Collection;
import java.util.List;

public class ParameterSetPOCreator extends
        AbstractPOCreator<XmParameterSetPO, CreateParameterSetTO> {

    protected ParameterSetPOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.PARAMETER_SET);
    }

    @Override
    public ParameterSetPOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new ParameterSetPOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmParameterSetPO makeNewPO(
            IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmParameterSetPO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName,
            XmParameterSetPO po, CreateParameterSetTO createElement) {
        // No field of the transfer object is read here; only an empty parameter set structure is
        // stored on the PO through SOGetterSetter.
        PMParameterSetSO so = EmptySOFactory
                .getEmptyPMParameterSetSO();
        SOGetterSetter.setParameterSetSO(fullName, po, so);
    }

    @Override
    public void addRelations(
            List<XmElementRelationPO> relations,
            XmParameterSetPO po, CreateParameterSetTO createElementTO) {
        super.addRelations(relations, po, createElementTO);
        // Inheritance relations point from the new set to each base id; an id for which
        // createRelation returns null is skipped rather than added.
        for (String basePSId : createElementTO.getBaseParameterSets()) {
            XmElementRelationPO rel = StructureUtil.createRelation(po,
                    RelationKind.PARAMETER_SET_INHERITANCE, basePSId);
            if (rel != null) {
                relations.add(rel);
            }
        }
        // The new set's numeric id is taken once, before the loop, because it is the target of
        // every flow relation below, while each flow id from the transfer object is the source.
        Long poId = IdUtilPO.asPO(po);
        Collection<Long> poIds = IdUtil.xmlAsPOList1(createElementTO
                .getParameterizedFlows());
        for (Long id : poIds) {
            // Built through the model API from two numeric ids, one relation per listed flow.
            XmElementRelationPO rel = modelAPI().createRelation(id,
                    RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET, poId);
            relations.add(rel);
        }
    }
}
