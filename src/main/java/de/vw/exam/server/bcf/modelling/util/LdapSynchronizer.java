/*
 * Refreshes the stored user records of every model from LDAP once a day. doWork runs from a
 * container timer, gets all model ids and calls updateUserData for each one through the EJB proxy,
 * so each model is processed in its own new transaction. updateUserData loads all users of that
 * model and looks up their names in one batch. Found users get first name, last name, mail,
 * department and company copied and are marked active; the others are marked as not in LDAP.
 */
package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.bcf.modelling.modul.au.LDAPAccess;
import de.vw.exam.server.bo.authorization.api.AdditionalUserProps;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.dao.authorization.XmAuthUserPODao;
import de.vw.exam.server.data.design.po.types.XmUserState;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.em.EntityManagerFactoryInitializerLocal;
import de.vw.exam.server.shared.common.log.ExamLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Schedule;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.Timer;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;

@Stateless
public class LdapSynchronizer {

    private static ExamLogger logger = ExamLogger.getLogger(LdapSynchronizer.class);

    @EJB(lookup = "java:global/exam/EntityManagerFactoryInitializerLocal")
    private EntityManagerFactoryInitializerLocal entityManagerFactoryInitializer;
    @Resource
    private SessionContext sc;

    /**
     * A non-persistent automatic timer that fires daily at 23:00, so runs missed while the server
     * is down are not replayed.
     */
    @Schedule(hour = "23", persistent = false)
    public void doWork(final Timer timer) {
        // When LDAP is disabled, the timer is cancelled so the job stops firing, instead of just
        // returning each night.
        if (!ExamServerSharedConstants.USE_LDAP) {
            timer.cancel();
            return;
        }
        final Collection<String> allModelIDs = entityManagerFactoryInitializer.getAllModelIDs();
        for (final String modelId : allModelIDs) {
            // call method via proxy object to start new transaction
            sc.getBusinessObject(LdapSynchronizer.class).updateUserData(modelId);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
    public void updateUserData(final String modelId) {
        final LDAPAccess ldapAccess = new LDAPAccess();
        try {

            // The entity manager is obtained for the given model id, so only that model's users
            // are read and changed.
            final EntityManager em = entityManagerFactoryInitializer.getExamEntityManagerProviderInstance(modelId)
                    .getCurrentEntityManager();
            final List<XmAuthUserPO> allUserPOs = new XmAuthUserPODao().getAll(em);
            final List<String> userNames = new ArrayList<>();
            for (final XmAuthUserPO userPO : allUserPOs) {
                userNames.add(userPO.getName());
            }
            final Map<String, AdditionalUserProps> userPropsMap = ldapAccess.lookupUser(userNames);
            // Users whose name is missing from the result map are not deleted, only flagged
            // NOT_IN_LDAP, and their other fields keep their previous values.
            for (final XmAuthUserPO userPO : allUserPOs) {
                final AdditionalUserProps userProps = userPropsMap.get(userPO.getName());
                if (userProps != null) {
                    userPO.setForeName(userProps.getFirstname());
                    userPO.setLastName(userProps.getLastname());
                    userPO.setEmail(userProps.getMail());
                    userPO.setDepartment(userProps.getDepartment());
                    userPO.setCompany(userProps.getCompany());
                    userPO.setState(XmUserState.ACTIVE);
                } else {
                    userPO.setState(XmUserState.NOT_IN_LDAP);
                }
            }
        } catch (final Exception e) {
            // Any exception, including a failed LDAP lookup, is only logged and not rethrown, so
            // doWork continues with the next model.
            logger.warn(LogCode.ERR_MODUL_LDAP_ACCESS, e, "Es ist ein Fehler beim Zugriff auf den LDAP Server aufgetreten.");
        }
    }
}
