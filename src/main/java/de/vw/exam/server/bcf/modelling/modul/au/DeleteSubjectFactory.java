package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;

/**
 * Factory which gets an adapter to delete users, groups or circles of the authorization.
 */
public final class DeleteSubjectFactory {
    
    /**
     * No public constructor.
     */
    private DeleteSubjectFactory() {
        // intended private
    }
    
    /**
     * Get the correct adapter for the given Subject.
     * @param sessionId the session id
     * @param modelAPI the model api
     * @param versionConfigAPI the version configuration api
     * @param subject to delete
     * @param authChange The AuthorityChange
     * @return the correct adapter for the Subject
     */
    public static AbstractDeleteSubjectAdapter<? extends XmAuthUserGroupOrCirclePO> getAdapter(String sessionId,
        IModelAPI modelAPI, IVersionConfigAPI versionConfigAPI, XmAuthUserGroupOrCirclePO subject,
        AuthChange authChange) {
        // Stays null when the subject is none of the three kinds. With assertions enabled that
        // case throws AssertionError instead, so callers must expect null otherwise.
        AbstractDeleteSubjectAdapter<? extends XmAuthUserGroupOrCirclePO> result = null;
        // The first matching kind wins, so a subject reporting several kinds gets the user adapter
        // before the group or circle one.
        if (subject.isUser()) {
                result = new DeleteUserAdapter(sessionId, modelAPI, versionConfigAPI, authChange);
        } else if (subject.isUserGroup()) {
            result = new DeleteGroupAdapter(sessionId, modelAPI, versionConfigAPI, authChange);
        } else if (subject.isUserCircle()) {
            result = new DeleteCircleAdapter(sessionId, modelAPI, versionConfigAPI, authChange);
        } else {
            assert false : "Illegal  XmAuthUserGroupOrCirclePO type for: " + UserUtil.getFullName(subject);
        }
        return result;
    }   
}
