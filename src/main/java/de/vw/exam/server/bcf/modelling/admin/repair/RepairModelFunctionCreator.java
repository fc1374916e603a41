/*
 * Builds the lookup from lower-case repair names to factories for the model-level repair
 * functions, extending the basic creator's table. Each constructor argument is captured by the
 * lambdas, so every call to a supplier creates a new function bound to the same model, entity
 * manager and, for one of them, the session context. With the no-argument constructor all of these
 * are null.
 */
package de.vw.exam.server.bcf.modelling.admin.repair;

import de.vw.exam.server.bcf.modelling.admin.repair.funcs.InsertBusMappingInitCalls;
import de.vw.exam.server.bcf.modelling.admin.repair.funcs.InsertBusMappingToSysConfigs;
import de.vw.exam.server.bcf.modelling.admin.repair.funcs.InsertRepXTestToSysConfigs;
import de.vw.exam.server.bcf.modelling.admin.repair.funcs.MoveGetAttachmentPath;
import de.vw.exam.server.bcf.modelling.admin.repair.funcs.PrepareInitialLatestConfig;
import de.vw.exam.server.bcf.modelling.admin.repair.funcs.RepairModelPBLinks;
import de.vw.exam.server.bcf.modelling.admin.repair.funcs.RepairTestCompositionsInHistory;
import de.vw.exam.server.bcf.modelling.admin.repair.movedomains.MoveAcrossDomains;
import de.vw.exam.server.data.design.po.schema.repair.BasicRepairModelFunctionCreator;
import de.vw.exam.server.data.design.po.schema.repair.IRepairModelFunction;

import java.util.function.Supplier;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;

import org.eclipse.jdt.annotation.Nullable;

/**
 * <p>The 
 * <b>Factory for Repair Functions</b></p>
 *
 */
public class RepairModelFunctionCreator  extends BasicRepairModelFunctionCreator {

    /**
     * Only handed to MoveGetAttachmentPath; the other functions do not receive it.
     */
    private final SessionContext ctx;
    
    /**
     * Leaves model, entity manager, context and schema null, so each function built from this
     * instance receives null arguments.
     */
    public RepairModelFunctionCreator() {
        this(null, null, null, null);
    }
    public RepairModelFunctionCreator(@Nullable String modelId, @Nullable EntityManager em, 
        @Nullable SessionContext ctx, @Nullable String schema) {
        // The base constructor takes the schema first and then modelId and em, an order that
        // differs from this constructor's parameters.
        super(schema, modelId, em);
        this.ctx = ctx;

        // Keys are all lower case; lookups have to use the same spelling. A put with a key the
        // base creator already registered replaces that entry. The cast fixes the lambda's target
        // type to the map's value type.
        suppliers.put("prepareinitiallatestconfig", (Supplier<IRepairModelFunction>) () -> new PrepareInitialLatestConfig(em, modelId));
        suppliers.put("repairmodelpblinks", (Supplier<IRepairModelFunction>) () -> new RepairModelPBLinks(em, modelId));
        suppliers.put("moveacrossdomains", (Supplier<IRepairModelFunction>) () -> new MoveAcrossDomains(em, modelId));
        suppliers.put("movegetattachmentpath", (Supplier<IRepairModelFunction>) () -> new MoveGetAttachmentPath(em, modelId, ctx));
        suppliers.put("insertbusmappinginitcalls", (Supplier<IRepairModelFunction>) () -> new InsertBusMappingInitCalls(em, modelId));
        // This constructor takes modelId before em, unlike its neighbours.
        suppliers.put("insertbusmappingtosysconfigs", (Supplier<IRepairModelFunction>) () -> new InsertBusMappingToSysConfigs(modelId, em));
        suppliers.put("insertrepxtesttosysconfigs", (Supplier<IRepairModelFunction>) () -> new InsertRepXTestToSysConfigs(em, modelId));
        suppliers.put("repairtestcompositionsinhistory", (Supplier<IRepairModelFunction>) () -> new RepairTestCompositionsInHistory(em, modelId));
        
    }
}
