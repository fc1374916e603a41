/*
 * Supplies the test-activity specifics for creating a new element. makeNewPO wraps a fresh
 * XmTestActivityPO with the given id, and fillPO gives it an empty activity diagram and the
 * requested default step text. addRelations adds one parameter-set relation for each requested id
 * on top of the inherited relations, and clone yields the same creator bound to another session
 * and model API.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.testdesign.XmTestActivityPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.ad.ADActivityDiagramSO;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.create.CreateTestActivityTO;

import java.util.List;

public class TestActivityPOCreator extends
        AbstractPOCreator<XmTestActivityPO, CreateTestActivityTO> {


    protected TestActivityPOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.TEST_ACTIVITY);
    }

    /**
     * Returns a new instance rather than copying state, so only the two arguments carry over; the
     * element kind is fixed by the constructor.
     */
    @Override
    public TestActivityPOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new TestActivityPOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmTestActivityPO makeNewPO(IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmTestActivityPO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName, XmTestActivityPO po,
            CreateTestActivityTO createElement) {
        // The diagram always starts empty; only the default step text is taken from the request.
        final ADActivityDiagramSO so = EmptySOFactory
                .getEmptyADActivityDiagramSO();
        SOGetterSetter.setActivityDiagramSO(fullName, po, so);
        po.setDefaultStepText(createElement.getDefaultStepText());
    }

    @Override
    public void addRelations(List<XmElementRelationPO> relations,
            XmTestActivityPO po, CreateTestActivityTO createElementTO) {
        // Inherited relations are added first, so the parameter-set relations follow them in the
        // list.
        super.addRelations(relations, po, createElementTO);

        for (String parzById : createElementTO.getParameterizedByIds()) {
            relations.add(StructureUtil.createRelation(po,
                    RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET, parzById));
        }
    }
}
