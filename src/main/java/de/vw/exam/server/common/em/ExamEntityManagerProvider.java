/*
 * Builds one Hibernate entity manager factory per configured model, caches it, and gives each
 * thread a current entity manager tied to the container's JTA transaction. getInstance cuts the
 * session part off the id. create checks the model in ExamModelSettings, looks up the data source
 * the container bound for it, and bootstraps Hibernate through UnitInfo with the scanned class
 * names. beginCall and endCall must be paired on one thread with the returned CallScope so the
 * caller's entry comes back. getCurrentEntityManager and closeEntityManager use the same
 * thread-local slot. The static transaction helpers read the registry through OpenEjbJtaPlatform.
 */
package de.vw.exam.server.common.em;

import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.em.IExamEntityManagerProvider;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.SharedCacheMode;
import javax.persistence.ValidationMode;
import javax.persistence.spi.ClassTransformer;
import javax.persistence.spi.PersistenceUnitInfo;
import javax.persistence.spi.PersistenceUnitTransactionType;
import javax.sql.DataSource;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.TransactionSynchronizationRegistry;

import org.hibernate.jpa.HibernatePersistenceProvider;

/**
 * The entity managers of one model: one Hibernate <code>EntityManagerFactory</code> per model of
 * {@link ExamModelSettings}, over the container's JTA data source <code>jdbc/&lt;modelId&gt;</code>,
 * so the entity managers take part in the container's transactions. The JPA classes are those
 * below <code>de.vw.exam.server.data.design.po</code>.
 * <p>
 * Each thread has a current entity manager per model: {@code CreateCurrentEntityManagerInterceptor}
 * opens it when a bean call starts ({@link #beginCall()}) and closes it when the call ends
 * ({@link #endCall(CallScope)}); a nested call on the same thread, with the same model and in the
 * same transaction, uses the caller's entity manager.
 */
public final class ExamEntityManagerProvider implements IExamEntityManagerProvider {

	/** The package whose JPA classes make up the persistence unit. */
	public static final String ENTITY_PACKAGE = "de.vw.exam.server.data.design.po"; //$NON-NLS-1$

	/**
	 * Providers keyed by plain model id; only computeIfAbsent adds entries and none are removed,
	 * so each factory lives as long as the class.
	 */
	private static final Map<String, ExamEntityManagerProvider> INSTANCES = new ConcurrentHashMap<>();

	private static volatile List<String> entityClassNames;

	private final EntityManagerFactory entityManagerFactory;

	/**
	 * Each provider has its own slot, so one thread can hold a current entity manager per model at
	 * the same time.
	 */
	private final ThreadLocal<Current> current = new ThreadLocal<>();

	private ExamEntityManagerProvider(final EntityManagerFactory anEntityManagerFactory) {
		this.entityManagerFactory = anEntityManagerFactory;
	}

	/**
	 * @param modelIdWithSessionId
	 *            a session id with model or a plain model id
	 * @return the provider of the model
	 * @throws IllegalArgumentException
	 *             if the model is not configured
	 */
	public static ExamEntityManagerProvider getInstance(final String modelIdWithSessionId) {
		// All sessions of one model share one provider and one factory, because the id is reduced
		// to the model name first.
		final String modelId = ModelAndSessionId.getModelName(modelIdWithSessionId);
		final ExamEntityManagerProvider existing = INSTANCES.get(modelId);
		if (existing != null) {
			return existing;
		}
		// Serializing on the map means each model's slow factory build runs once; if create
		// throws, computeIfAbsent records nothing and the next call tries again.
		synchronized (INSTANCES) {
			return INSTANCES.computeIfAbsent(modelId, ExamEntityManagerProvider::create);
		}
	}

	/**
	 * @param modelIdWithSessionId
	 *            a session id with model or a plain model id
	 * @return whether the entity manager factory of the model is set up
	 */
	public static boolean hasInstance(final String modelIdWithSessionId) {
		// Only looks and never creates: null gives false, and so does a configured model whose
		// provider has not been requested yet.
		return modelIdWithSessionId != null
				&& INSTANCES.containsKey(ModelAndSessionId.getModelName(modelIdWithSessionId));
	}

	/**
	 * @return the ids of all models configured for this server
	 */
	public static Collection<String> getAllModelIDs() {
		return ExamModelSettings.getAllModelIDs();
	}

	/**
	 * Marks the current container transaction (if any) for rollback.
	 */
	public static void setCurrentTransactionRollbackOnly() {
		final TransactionSynchronizationRegistry registry = OpenEjbJtaPlatform.synchronizationRegistry();
		// Does nothing without a transaction, or once the status is no longer active (marked,
		// committing or ended).
		if (registry.getTransactionKey() != null && registry.getTransactionStatus() == Status.STATUS_ACTIVE) {
			registry.setRollbackOnly();
		}
	}

	/**
	 * Runs the action when the current container transaction has ended, with whether it committed;
	 * at once when there is none (with <code>true</code>) or it is already marked for rollback
	 * (with <code>false</code>).
	 *
	 * @param action receives whether the work of the transaction is committed
	 */
	public static void afterCurrentTransaction(final Consumer<Boolean> action) {
		final TransactionSynchronizationRegistry registry = OpenEjbJtaPlatform.synchronizationRegistry();
		// A missing transaction key is treated as STATUS_NO_TRANSACTION, so the branch below runs
		// the action at once.
		final int status = registry.getTransactionKey() == null ? Status.STATUS_NO_TRANSACTION
				: registry.getTransactionStatus();
		if (status != Status.STATUS_ACTIVE) {
			// Only the three rollback states count as not committed: STATUS_NO_TRANSACTION passes
			// true, STATUS_MARKED_ROLLBACK passes false.
			action.accept(Boolean.valueOf(status != Status.STATUS_MARKED_ROLLBACK && status != Status.STATUS_ROLLING_BACK
					&& status != Status.STATUS_ROLLEDBACK));
			return;
		}
		registry.registerInterposedSynchronization(new Synchronization() {
			@Override
			public void beforeCompletion() {
				// nothing to do before the end
			}

			@Override
			public void afterCompletion(final int endStatus) {
				// Only STATUS_COMMITTED gives true; a rollback or STATUS_UNKNOWN gives false.
				action.accept(Boolean.valueOf(endStatus == Status.STATUS_COMMITTED));
			}
		});
	}

	/**
	 * @return the entity manager factory of the model
	 */
	public EntityManagerFactory getEntityManagerFactory() {
		return this.entityManagerFactory;
	}

	@Override
	public EntityManager createEntityManager() {
		// The entity manager is not made current, so the caller owns it and must close it.
		return this.entityManagerFactory.createEntityManager();
	}

	@Override
	public EntityManager getCurrentEntityManager() {
		Current c = this.current.get();
		// A closed entity manager left in the slot, for instance one its user closed, is replaced
		// as if the slot were empty.
		if (c == null || !c.entityManager.isOpen()) {
			c = new Current(createEntityManager(), transactionKey());
			this.current.set(c);
		}
		if (c.transactionKey == null) {
			// opened outside a transaction: take part in one begun since
			joinIfActive(c);
		}
		return c.entityManager;
	}

	@Override
	public EntityManager findCurrentEntityManager() {
		final Current c = this.current.get();
		// Never opens one, so a thread without a current entity manager gets null.
		return c == null || !c.entityManager.isOpen() ? null : c.entityManager;
	}

	@Override
	public long getCurrentEntityManagerCreationTime() {
		// Fills the slot if needed, so the get below is never null; the time is when the wrapper
		// was created, in epoch milliseconds.
		getCurrentEntityManager();
		return this.current.get().creationTime;
	}

	@Override
	public void closeEntityManager() {
		final Current c = this.current.get();
		// The slot is emptied before close, so it stays empty even if close throws.
		this.current.remove();
		if (c != null && c.entityManager.isOpen()) {
			c.entityManager.close();
		}
	}

	/**
	 * Starts a bean call on this thread: the caller's current entity manager stays current if it is
	 * open and belongs to the same transaction, else a new one becomes current (joined to the
	 * call's transaction, if any).
	 *
	 * @return what {@link #endCall(CallScope)} needs
	 */
	public CallScope beginCall() {
		final Current previous = this.current.get();
		final Object key = transactionKey();
		// Reuse needs an open entity manager and an equal key, and null equals null, so two calls
		// both outside a transaction share one. Example: a caller in transaction T and a callee in
		// T reuse; a callee running in another transaction T2 gets a new entity manager.
		if (previous != null && previous.entityManager.isOpen() && Objects.equals(previous.transactionKey, key)) {
			return new CallScope(previous, false);
		}
		final Current c = new Current(createEntityManager(), key);
		if (key != null) {
			// Joining at once synchronizes the new entity manager with the call's transaction;
			// without a key it can still join later through getCurrentEntityManager.
			c.entityManager.joinTransaction();
		}
		this.current.set(c);
		// previous may be null or closed; endCall puts it back as it was.
		return new CallScope(previous, true);
	}

	/**
	 * Ends a bean call: an entity manager the call opened is closed (a transaction it takes part in
	 * still completes with it) and the caller's becomes current again.
	 *
	 * @param scope
	 *            what {@link #beginCall()} returned
	 */
	public void endCall(final CallScope scope) {
		// A call that reused the caller's entity manager must not close it, because the caller
		// still uses it.
		if (!scope.owner) {
			return;
		}
		final Current c = this.current.get();
		// The caller's entry is restored before close, so the slot never keeps the call's closed
		// entity manager.
		if (scope.previous == null) {
			this.current.remove();
		} else {
			this.current.set(scope.previous);
		}
		// Closes whatever the slot held at the end of the call. That may be one
		// getCurrentEntityManager opened after the call's own was closed, or nothing if
		// closeEntityManager emptied the slot.
		if (c != null && c.entityManager.isOpen()) {
			c.entityManager.close();
		}
	}

	private void joinIfActive(final Current c) {
		final Object key = transactionKey();
		if (key != null) {
			c.entityManager.joinTransaction();
			// Storing the key makes later getCurrentEntityManager calls skip the join and lets
			// beginCall match this entity manager to the transaction.
			c.transactionKey = key;
		}
	}

	/**
	 * Gives the registry's key only while the transaction can still take work (active or marked
	 * for rollback); a transaction that is committing or has ended counts as none, so nothing
	 * joins it.
	 */
	private static Object transactionKey() {
		final TransactionSynchronizationRegistry registry = OpenEjbJtaPlatform.synchronizationRegistry();
		final Object key = registry.getTransactionKey();
		if (key == null) {
			return null;
		}
		try {
			final int status = OpenEjbJtaPlatform.transactionManager().getStatus();
			return status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK ? key : null;
		} catch (final SystemException e) {
			throw new IllegalStateException("Cannot read the transaction status", e); //$NON-NLS-1$
		}
	}

	private static ExamEntityManagerProvider create(final String modelId) {
		// An unknown model fails here, listing the configured ids, so getInstance caches nothing
		// for it.
		if (!ExamModelSettings.isModel(modelId)) {
			throw new IllegalArgumentException("Unknown model '" + modelId + "'; the models are " //$NON-NLS-1$ //$NON-NLS-2$
					+ ExamModelSettings.getAllModelIDs());
		}
		final DataSource dataSource = lookupDataSource(modelId);
		final Map<String, Object> properties = new HashMap<>();
		// Hibernate reaches the container's transaction manager through OpenEjbJtaPlatform and
		// coordinates with JTA, matching the JTA transaction type that UnitInfo reports.
		properties.put("hibernate.transaction.jta.platform", new OpenEjbJtaPlatform()); //$NON-NLS-1$
		properties.put("hibernate.transaction.coordinator_class", "jta"); //$NON-NLS-1$ //$NON-NLS-2$
		// Hibernate never creates or alters the schema. Inserts and updates go in JDBC batches of
		// up to 50, and ordering them by entity lets more statements share a batch.
		properties.put("hibernate.hbm2ddl.auto", "none"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("hibernate.jdbc.batch_size", "50"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("hibernate.order_inserts", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put("hibernate.order_updates", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		// Bootstraps without a persistence.xml: UnitInfo supplies the unit, and only the scanned
		// classes are mapped.
		final EntityManagerFactory emf = new HibernatePersistenceProvider()
				.createContainerEntityManagerFactory(new UnitInfo(modelId, dataSource, entityClassNames()), properties);
		if (emf == null) {
			throw new IllegalStateException("Hibernate created no entity manager factory for model " + modelId); //$NON-NLS-1$
		}
		return new ExamEntityManagerProvider(emf);
	}

	private static DataSource lookupDataSource(final String modelId) {
		final String name = ExamModelSettings.getDataSourceName(modelId);
		try {
			// For example, model m1 is looked up as java:openejb/Resource/jdbc/m1 in the
			// container's own namespace.
			return (DataSource) new InitialContext().lookup("java:openejb/Resource/" + name); //$NON-NLS-1$
		} catch (final NamingException e) {
			throw new IllegalStateException("The container has no data source " + name + " for model " + modelId //$NON-NLS-1$ //$NON-NLS-2$
					+ " (see ExamModelSettings.toContainerProperties())", e); //$NON-NLS-1$
		}
	}

	/**
	 * @return the JPA classes of the persistence unit (entities, mapped superclasses, embeddables)
	 */
	public static List<Class<?>> getEntityClasses() {
		final ClassLoader loader = ExamEntityManagerProvider.class.getClassLoader();
		final List<String> names = entityClassNames();
		final List<Class<?>> result = new java.util.ArrayList<>(names.size());
		for (final String name : names) {
			try {
				// initialize is false, so no static initializers of the entity classes run here.
				result.add(Class.forName(name, false, loader));
			} catch (final ClassNotFoundException e) {
				throw new IllegalStateException("Persistent class " + name + " cannot be loaded", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return result;
	}

	private static List<String> entityClassNames() {
		List<String> result = entityClassNames;
		if (result == null) {
			// Scans with this class's loader, the same one UnitInfo hands to Hibernate, so the
			// names resolve to the classes Hibernate maps.
			result = EntityClassScanner.scan(ENTITY_PACKAGE, ExamEntityManagerProvider.class.getClassLoader());
			entityClassNames = result;
		}
		return result;
	}

	/**
	 * The current entity manager of a thread.
	 */
	private static final class Current {

		final EntityManager entityManager;

		final long creationTime = System.currentTimeMillis();

		/**
		 * Null while the entity manager is outside a transaction; joinIfActive sets it once the
		 * entity manager joins one.
		 */
		Object transactionKey;

		Current(final EntityManager anEntityManager, final Object aTransactionKey) {
			this.entityManager = anEntityManager;
			this.transactionKey = aTransactionKey;
		}
	}

	/**
	 * What a bean call changed in the thread's current entity manager.
	 */
	public static final class CallScope {

		/**
		 * The slot's content before the call, possibly null; endCall restores it.
		 */
		final Current previous;

		final boolean owner;

		CallScope(final Current aPrevious, final boolean isOwner) {
			this.previous = aPrevious;
			this.owner = isOwner;
		}

		/**
		 * @return whether the call opened its own entity manager (and so its transaction is the
		 *         call's own)
		 */
		public boolean isOwner() {
			return this.owner;
		}
	}

	/**
	 * The persistence unit of a model.
	 */
	private static final class UnitInfo implements PersistenceUnitInfo {

		private final String modelId;

		private final DataSource dataSource;

		private final List<String> classNames;

		UnitInfo(final String aModelId, final DataSource aDataSource, final List<String> someClassNames) {
			this.modelId = aModelId;
			this.dataSource = aDataSource;
			this.classNames = someClassNames;
		}

		@Override
		public String getPersistenceUnitName() {
			// One unit per model, for example exam-m1 for model m1.
			return "exam-" + this.modelId; //$NON-NLS-1$
		}

		@Override
		public String getPersistenceProviderClassName() {
			return HibernatePersistenceProvider.class.getName();
		}

		@Override
		public PersistenceUnitTransactionType getTransactionType() {
			return PersistenceUnitTransactionType.JTA;
		}

		@Override
		public DataSource getJtaDataSource() {
			return this.dataSource;
		}

		@Override
		public DataSource getNonJtaDataSource() {
			return null;
		}

		@Override
		public List<String> getMappingFileNames() {
			return Collections.emptyList();
		}

		@Override
		public List<URL> getJarFileUrls() {
			return Collections.emptyList();
		}

		@Override
		public URL getPersistenceUnitRootUrl() {
			return null;
		}

		@Override
		public List<String> getManagedClassNames() {
			return this.classNames;
		}

		@Override
		public boolean excludeUnlistedClasses() {
			// With no root URL, jars or mapping files, the managed classes come only from
			// getManagedClassNames.
			return true;
		}

		@Override
		public SharedCacheMode getSharedCacheMode() {
			return SharedCacheMode.UNSPECIFIED;
		}

		@Override
		public ValidationMode getValidationMode() {
			return ValidationMode.NONE;
		}

		@Override
		public Properties getProperties() {
			return new Properties();
		}

		@Override
		public String getPersistenceXMLSchemaVersion() {
			return "2.1"; //$NON-NLS-1$
		}

		@Override
		public ClassLoader getClassLoader() {
			return ExamEntityManagerProvider.class.getClassLoader();
		}

		@Override
		public void addTransformer(final ClassTransformer transformer) {
			// no byte code enhancement
		}

		@Override
		public ClassLoader getNewTempClassLoader() {
			return null;
		}
	}
}
