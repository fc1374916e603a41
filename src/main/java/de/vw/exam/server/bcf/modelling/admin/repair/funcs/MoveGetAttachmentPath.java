/*
 * Runs a MoveGetAttachmentPathRunnable once, in the calling thread, for up to four elements
 * identified by fixed UUIDs. checkPreconditions demands an EntityManager and a SessionContext,
 * because repair uses the context to look up ModelAPILocal and Maintenance by JNDI name. repair
 * first clears the model's second-level cache. It then builds the runnable from the model id and
 * the Maintenance bean, passes it the ids of those UUIDs that exist in the model, and runs it.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.funcs;

import de.vw.exam.server.bcf.modelling.admin.mbean.impl.Maintenance;
import de.vw.exam.server.bcf.modelling.admin.mbean.impl.MoveGetAttachmentPathRunnable;
import de.vw.exam.server.bcf.modelling.admin.repair.AbstractRepairModelFunction;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.data.core.hibernate.SecondLevelCacheUtil;
import de.vw.exam.server.data.core.sql.DatabaseSchemaRunnable;
import de.vw.exam.shared.common.util.ExceptUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;

/**
 * Repair function that runs the MoveGetAttachmentPathRunnable for the known
 * method elements found in the model
 * 
 * Preconditions:<br>
 * - EntityManager is not null<br>
 * - SessionContext is not null<br>
 */
public class MoveGetAttachmentPath extends AbstractRepairModelFunction {

    /**
     * Used only for the JNDI lookups in repair; a null value is rejected by checkPreconditions
     * before repair can reach it.
     */
    private SessionContext ctx;

    public MoveGetAttachmentPath(EntityManager em, String modelId, SessionContext ctx) {
        super(modelId, em);
        this.ctx = ctx;
    }

    public String getFunctionName() {
        return "MoveGetAttachmentPath";
    }

    @Override
    public void checkPreconditions() {
        checkHasEntityManager();
        if (ctx == null) {
            throw ExceptUtil
                    .newRuntimeException("Internal error: Cannot execute repair function " + getFunctionName()
                            + " without SessionContext.");
        }
    }

    @Override
    public String repair() {
        SecondLevelCacheUtil.removeAllElements(modelId);
        ModelAPILocal mApi = (ModelAPILocal) ctx.lookup("java:global/exam/ModelAPILocal");
        Maintenance maint = (Maintenance) ctx.lookup("java:global/exam4server/de.vw.exam.server.bcf.modelling/Maintenance");
        MoveGetAttachmentPathRunnable runnable = new MoveGetAttachmentPathRunnable(modelId, maint);
        findAndAddParameter(mApi, runnable, "f8d6239e-2a91-43dc-8132-3b87a8987f47");
        findAndAddParameter(mApi, runnable, "08ab25ad-d42c-4dbc-a265-d3f98c3e5fa5");
        findAndAddParameter(mApi, runnable, "4266a2db-1331-4b78-89ca-0ae3ddd524d2");
        findAndAddParameter(mApi, runnable, "4a628648-56eb-4a7b-861b-7704be985974");
        // run is called directly, so the work finishes on the caller's thread before repair
        // returns null.
        runnable.run();
        return null;
    }

    /**
     * A UUID whose id comes back null is skipped, so the runnable receives between zero and four
     * parameters, each keyed by its UUID with the id in XML form.
     */
    private static void findAndAddParameter(ModelAPILocal mApi, DatabaseSchemaRunnable runnable, String uuid) {
        Long id = mApi.findElementIdByUUID(uuid);
        if (!IdUtil.isNull(id)) {
            runnable.addParameter(uuid, IdUtil.asXML(id));
        }
    }
}
