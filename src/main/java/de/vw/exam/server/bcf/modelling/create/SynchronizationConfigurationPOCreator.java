/*
 * Builds the persistent object for a new synchronization configuration. makeNewPO sets up a fresh
 * XmSynchronizationConfigurationPO, and fillPO copies the generator kind from the request.
 * addRelations links the new configuration to an optional base configuration and to its test
 * specification tool. clone binds a new creator to another session and model API.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.modeldoc.XmSynchronizationConfigurationPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.create.CreateSynchronizationConfigurationTO;

import java.util.List;

public class SynchronizationConfigurationPOCreator
        extends
        AbstractPOCreator<XmSynchronizationConfigurationPO, CreateSynchronizationConfigurationTO> {

    protected SynchronizationConfigurationPOCreator(String sessionId,
            IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.SYNCHRONIZATION_CONFIGURATION);
    }

    @Override
    public SynchronizationConfigurationPOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new SynchronizationConfigurationPOCreator(realSessionId,
                realModelAPI);
    }

    @Override
    protected XmSynchronizationConfigurationPO makeNewPO(
            IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmSynchronizationConfigurationPO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName,
            XmSynchronizationConfigurationPO po,
            CreateSynchronizationConfigurationTO createElement) {
        // The generator is the only field fillPO takes from the transfer object; the base and tool
        // ids are handled in addRelations.
        po.setGeneratorKind(createElement.getGenerator());
    }

    @Override
    public void addRelations(
            List<XmElementRelationPO> relations,
            XmSynchronizationConfigurationPO po,
            CreateSynchronizationConfigurationTO createElementTO) {
        super.addRelations(relations, po, createElementTO);
        // The base configuration is optional: with an empty id no inheritance relation is added,
        // otherwise exactly one, so at most one base is linked.
        if (!StringUtil.isEmpty(createElementTO.getBaseSyncConfigId())) {
            XmElementRelationPO rel = StructureUtil.createRelation(po,
                    RelationKind.SYNC_CONFIG_INHERITANCE, createElementTO
                            .getBaseSyncConfigId());
            relations.add(rel);
        }
        // The tool relation is built unconditionally, whatever the tool id. With a base set, the
        // list grows by two relations beyond the inherited ones, otherwise by one.
        XmElementRelationPO rel = StructureUtil.createRelation(po,
                RelationKind.TEST_SPEC_TOOL_OF_SYNC_CONFIG, createElementTO
                        .getTestSpecToolId());
        relations.add(rel);
    }
}
