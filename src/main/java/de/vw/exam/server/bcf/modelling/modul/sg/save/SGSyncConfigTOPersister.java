/*
 * Saves a synchronization configuration in two steps. It runs the shared element save, then packs
 * the copy template id, process template id and tool id from the transfer object into a fresh
 * details properties object. That object goes to the inherited propsPersister, which stores the
 * configuration's relations through the model API in the same save context.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.data.design.po.modeldoc.XmSynchronizationConfigurationPO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.SyncConfigDetailsPropertiesTO;
import de.vw.exam.shared.ws1.scripting.SGSynchronizationConfigurationTO;

import java.util.EnumSet;

public class SGSyncConfigTOPersister extends SGElementTOPersister<SGSynchronizationConfigurationTO, XmSynchronizationConfigurationPO> {

    @SuppressWarnings("all")
    public SGSyncConfigTOPersister(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, EnumSet.of(ElementKind.SYNCHRONIZATION_CONFIGURATION));
    }

    @Override
    protected void save(IFullNameFetcher fullName, XmSynchronizationConfigurationPO po, SGSynchronizationConfigurationTO to, SaveContext ctx) {
        super.save(fullName, po, to, ctx);

        // Only these three ids are set on the new properties object, so any other property stays
        // as the factory created it.
        SyncConfigDetailsPropertiesTO propsTO = PropertiesMeta.FACTORY.createSyncConfigDetailsPropertiesTO();

        propsTO.setCopyTemplate(to.getCopyTemplateId());
        propsTO.setProcessTemplate(to.getProcessTemplateId());
        propsTO.setSpecTool(to.getToolId());

        this.propsPersister.saveSyncConfigRelations(propsTO, fullName, modelAPI, ctx);
    }
}
