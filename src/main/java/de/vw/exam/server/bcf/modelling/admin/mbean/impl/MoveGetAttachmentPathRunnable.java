/*
 * Runs a maintenance step for one model. It reads four ids from parameters, logs in through
 * Maintenance and calls patchCurrentConfigAsAllLatestWriteable. It then moves elements for each id
 * pair that is present and logs out.
 */
package de.vw.exam.server.bcf.modelling.admin.mbean.impl;

import de.vw.exam.server.data.core.sql.DatabaseSchemaRunnable;

public class MoveGetAttachmentPathRunnable extends DatabaseSchemaRunnable {
    
    private final String model;
    private final Maintenance maint;

    public MoveGetAttachmentPathRunnable(String model, Maintenance maint) {
        this.model = model;
        this.maint = maint;
    }
    public void run() {
        String ifId = getParameter("f8d6239e-2a91-43dc-8132-3b87a8987f47");
        String ifMethodId = getParameter("08ab25ad-d42c-4dbc-a265-d3f98c3e5fa5");
        String implId = getParameter("4266a2db-1331-4b78-89ca-0ae3ddd524d2");
        String implMethodId = getParameter("4a628648-56eb-4a7b-861b-7704be985974");
        String sessionAndModelId = maint.loginScheduledImport(model);
        maint.patchCurrentConfigAsAllLatestWriteable(sessionAndModelId);
        // A pair is moved only when both of its parameters are present; otherwise that pair is
        // skipped without error.
        if (ifId != null && ifMethodId != null) {
            maint.moveElementsWithUUIDTo(sessionAndModelId, ifId, ifMethodId);
        }
        if (implId != null && implMethodId != null) {
            maint.moveElementsWithUUIDTo(sessionAndModelId, implId, implMethodId);
        }
        maint.logoutScheduledImport(sessionAndModelId);
    }
}
