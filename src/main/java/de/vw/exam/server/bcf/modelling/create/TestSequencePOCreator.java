/*
 * Supplies the test-sequence specifics for creating a new element. makeNewPO wraps a fresh
 * XmTestSequencePO with the given id, and fillPO attaches an empty sequence diagram and the
 * requested default step text. addRelations appends a parameter-set relation for each requested id
 * after the inherited ones. The class mirrors the test-activity creator, differing in the PO type
 * and the diagram kind.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.testdesign.XmTestSequencePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.create.CreateTestSequenceTO;

import java.util.List;

public class TestSequencePOCreator extends
        AbstractPOCreator<XmTestSequencePO, CreateTestSequenceTO> {


    protected TestSequencePOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.TEST_SEQUENCE);
    }

    @Override
    public TestSequencePOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new TestSequencePOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmTestSequencePO makeNewPO(IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmTestSequencePO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName, XmTestSequencePO po,
            CreateTestSequenceTO createElement) {
        // Only the default step text comes from the request; the diagram itself always starts
        // empty.
        final SDSequenceDiagramSO so = EmptySOFactory
                .getEmptySDSequenceDiagramSO();
        SOGetterSetter.setSequenceDiagramSO(fullName, po, so);
        po.setDefaultStepText(createElement.getDefaultStepText());
    }

    @Override
    public void addRelations(List<XmElementRelationPO> relations,
            XmTestSequencePO po, CreateTestSequenceTO createElementTO) {
        // The inherited relations go into the list first. For parameterized-by ids [p1, p2], two
        // FLOW_PARAMETERIZED_BY_PARAMETER_SET relations from this PO follow them, one to p1 and
        // one to p2; an empty list adds nothing more.
        super.addRelations(relations, po, createElementTO);

        for (final String parzById : createElementTO.getParameterizedByIds()) {
            final XmElementRelationPO rel = StructureUtil.createRelation(po,
                    RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET, parzById);
            relations.add(rel);
        }
    }

}
