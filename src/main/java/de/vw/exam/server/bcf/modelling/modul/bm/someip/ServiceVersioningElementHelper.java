package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.util.IdGeneratorUtil;
import de.vw.exam.server.data.core.idgenerator.RandomIDGenerator;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.shared.common.em.IExamEntityManagerProvider;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * Base class for non-modeling-element helper such as creating tags.
 *
 */
public abstract class ServiceVersioningElementHelper {

    /** the API logger */
    protected ApiSessionLogger asl;
    /** the session ID */
    protected final String sessionId;
    /** the model API */
    protected final IModelAPI mApi;
    /** the version configuration API */
    protected final IVersionConfigAPI vcApi;
    /** logger */
    protected final ExamLogger log;

    /**
     * constructor
     * 
     * @param asl the API logger
     */
    public ServiceVersioningElementHelper(ApiSessionLogger asl) {
        this.asl = asl;

        // These values are copied once here. Assigning a new asl later does not update them.
        sessionId = asl.getSessionId();
        mApi = asl.getModelApi();
        vcApi = asl.getVersionConfApi();
        log = asl.getLogger();
    }

    /**
     * create a XmElementPO and assign a new ID and UUID
     * 
     * @param elementKind the requested element kind
     * @return the element
     */
    protected XmElementPO createElementPO(ElementKind elementKind) {
        // The ID comes from the session's generator for XmElementPO. The UUID is random and has no
        // link to the ID.
        long elementId = IdGeneratorUtil.generateNextId(asl.getSessionId(), XmElementPO.class);
        String uuid = RandomIDGenerator.get().randomUUID();

        // The PO is only built in memory. Nothing in this method stores it.
        XmElementPO elem = new XmElementPO();
        elem.setId(elementId);
        elem.setUuid(uuid);
        elem.setElementKind(elementKind);
        return elem;
    }

    /**
     * @return current user name
     */
    protected static String getCurrentUser() {
        return AuthModelHolder.getAuthModel().getAuthAccess().getCurrentUserFullName();
    }

    /**
     * @return the time stamp to use to create a PO
     */
    protected long getTimeStamp() {

        IExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(asl.getSessionId());
        long time = provider.getCurrentEntityManagerCreationTime();
        // Zero means there is no creation time for the entity manager, so the wall clock is used.
        // Otherwise every PO created under one entity manager gets the same time stamp.
        if ( time == 0 )
            time = System.currentTimeMillis();
        return time;
    }

}
