/*
 * Stateless local bean that hands out per-key entity manager providers held by
 * ExamEntityManagerProvider, keyed by a string that combines a model id and a session id. Every
 * method delegates straight to that class: callers can test whether a provider exists for a key,
 * fetch it, open an entity manager from it, or list all known model ids.
 */
package de.vw.exam.server.bcf.modelling.entitymanager;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.shared.common.em.EntityManagerFactoryInitializerLocal;
import de.vw.exam.server.shared.common.em.IExamEntityManagerProvider;

import java.util.Collection;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;

@Stateless
@Local(EntityManagerFactoryInitializerLocal.class)
@EJB(name = "java:global/exam/EntityManagerFactoryInitializerLocal", beanInterface = EntityManagerFactoryInitializerLocal.class)
public class EntityManagerFactoryInitializer implements
		EntityManagerFactoryInitializerLocal {

	public boolean isInitialized(String modelIdWithSessionId) {
		// Lets callers test for a provider under the key without fetching it.
		return ExamEntityManagerProvider.hasInstance(modelIdWithSessionId);
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public IExamEntityManagerProvider getExamEntityManagerProviderInstance(
			String modelIdWithSessionId) {
		// Runs outside any transaction context, so the lookup is not tied to the caller's
		// transaction.
		return ExamEntityManagerProvider.getInstance(modelIdWithSessionId);
	}

	public EntityManager createEntityManager(String modelIdWithSessionId) {
		// Goes straight to getInstance for the key and opens a new entity manager on whatever
		// provider it returns.
		return ExamEntityManagerProvider.getInstance(modelIdWithSessionId).createEntityManager();
	}

	@Override
	@TransactionAttribute(TransactionAttributeType.SUPPORTS)
	public Collection<String> getAllModelIDs() {
		return ExamEntityManagerProvider.getAllModelIDs();
	}

}
