/*
 * Builds the persistent object for a new system configuration. makeNewPO sets up a fresh
 * XmSystemConfigurationPO, and fillPO stores an empty system configuration structure on it.
 * addRelations adds one inheritance relation per base configuration id, so several bases can be
 * given, unlike the single optional base of a synchronization configuration. clone binds a new
 * creator to another session and model API.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.testlibrary.XmSystemConfigurationPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.common.EmptySOFactory;
import de.vw.exam.server.data.design.so.sc.SCSystemConfigSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.create.CreateSystemConfigurationTO;

import java.util.List;

public class SystemConfigurationPOCreator
        extends
        AbstractPOCreator<XmSystemConfigurationPO, CreateSystemConfigurationTO> {

    protected SystemConfigurationPOCreator(String sessionId,
            IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.SYSTEM_CONFIGURATION);
    }

    @Override
    public SystemConfigurationPOCreator clone(String realSessionId,
            IModelAPI realModelAPI) {
        return new SystemConfigurationPOCreator(realSessionId, realModelAPI);
    }

    @Override
    protected XmSystemConfigurationPO makeNewPO(
            IdObjBranchVersion newId) {
        return makeNewElementPO(newId, new XmSystemConfigurationPO());
    }

    @Override
    protected void fillPO(IFullNameFetcher fullName,
            XmSystemConfigurationPO po,
            CreateSystemConfigurationTO createElement) {
        // No content from the transfer object is copied; every new system configuration starts
        // from this empty structure, stored through setSystemConfigSOs.
        SCSystemConfigSO so = EmptySOFactory
                .getEmptySCSystemConfigSO();
        SOGetterSetter.setSystemConfigSOs(fullName, po, so);
    }

    @Override
    public void addRelations(
            List<XmElementRelationPO> relations,
            XmSystemConfigurationPO po,
            CreateSystemConfigurationTO createElementTO) {
        super.addRelations(relations, po, createElementTO);
        // Each base id adds one SYS_CONFIG_INHERITANCE relation from the new configuration to that
        // base, in the order the ids are listed. For example, two ids give two relations after the
        // inherited ones.
        for (String baseId : createElementTO.getBaseSysConfigIds()) {
            XmElementRelationPO rel = StructureUtil.createRelation(po,
                    RelationKind.SYS_CONFIG_INHERITANCE, baseId);
            relations.add(rel);
        }
    }
}
