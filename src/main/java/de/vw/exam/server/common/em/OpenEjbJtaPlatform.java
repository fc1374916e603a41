/*
 * Supplies Hibernate's JTA platform hooks from the components the container registers in its
 * system instance. The same transaction manager and synchronization registry are exposed as
 * package helpers for ExamEntityManagerProvider's transaction checks. Both helpers throw
 * IllegalStateException instead of returning null when the component is missing.
 */
package de.vw.exam.server.common.em;

import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.UserTransaction;

import org.apache.openejb.loader.SystemInstance;
import org.hibernate.engine.transaction.jta.platform.internal.AbstractJtaPlatform;

/**
 * Lets Hibernate take part in the transactions of the OpenEJB container the module runs in: the
 * container's transaction manager (and user transaction) come from OpenEJB's system instance.
 */
public class OpenEjbJtaPlatform extends AbstractJtaPlatform {

	private static final long serialVersionUID = 1L;

	@Override
	protected TransactionManager locateTransactionManager() {
		// Uses the helper below, so Hibernate and the provider see the same transaction manager.
		return transactionManager();
	}

	@Override
	protected UserTransaction locateUserTransaction() {
		final UserTransaction result = SystemInstance.get().getComponent(UserTransaction.class);
		if (result != null) {
			return result;
		}
		// Falls back to the standard JNDI name, through Hibernate's JNDI service, when the system
		// instance has no user transaction.
		return (UserTransaction) jndiService().locate("java:comp/UserTransaction"); //$NON-NLS-1$
	}

	/**
	 * @return the container's transaction manager
	 */
	static TransactionManager transactionManager() {
		final TransactionManager result = SystemInstance.get().getComponent(TransactionManager.class);
		if (result == null) {
			throw new IllegalStateException("No OpenEJB transaction manager; the module runs outside its container"); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * @return the container's transaction synchronization registry
	 */
	static TransactionSynchronizationRegistry synchronizationRegistry() {
		final TransactionSynchronizationRegistry result = SystemInstance.get()
				.getComponent(TransactionSynchronizationRegistry.class);
		if (result == null) {
			throw new IllegalStateException("No OpenEJB transaction synchronization registry"); //$NON-NLS-1$
		}
		return result;
	}
}
