/*
 * Holds the server's jobs in memory in one singleton with bean-managed concurrency. addJob gives
 * each job a new id from a counter, getJob finds it, setInitialized marks it, and removeJob drops
 * both entries. The collections are concurrent, so no container lock is taken and calls from many
 * threads run at once. Nothing is persisted.
 */
package de.vw.exam.server.common.modelling.jobhandling;

import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJob;
import de.vw.exam.server.bo.modelling.modelapi.api.job.ExamJobHandlerLocal;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * Keeps the asynchronous jobs of the server (model import and export, publish, search, ...): a job
 * is registered before its work starts, its work reports through a progress monitor, and the
 * clients read its progress and result, cancel or resume it by its id (see the job facade).
 */
@Singleton
@LocalBean
@Local(ExamJobHandlerLocal.class)
@EJB(name = "java:global/exam/ExamJobHandlerLocal", beanInterface = ExamJobHandlerLocal.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class ExamJobHandler implements ExamJobHandlerLocal {

	/**
	 * Ids start at 1 and rise by one per job; they are not reused.
	 */
	private final AtomicInteger lastId = new AtomicInteger();

	private final Map<Integer, ExamJob> jobs = new ConcurrentHashMap<>();

	/**
	 * Kept apart from jobs, so a job can be registered before it is marked initialized.
	 */
	private final Set<Integer> initialized = ConcurrentHashMap.newKeySet();

	@Override
	public int addJob(final ExamJob job) {
		if (job == null) {
			throw new IllegalArgumentException("No job given"); //$NON-NLS-1$
		}
		// The atomic increment gives threads that add jobs at the same time different ids.
		final int id = this.lastId.incrementAndGet();
		this.jobs.put(Integer.valueOf(id), job);
		return id;
	}

	@Override
	public ExamJob getJob(final int jobId) {
		// Null for an unknown or removed id.
		return this.jobs.get(Integer.valueOf(jobId));
	}

	/**
	 * @return whether the job's work has started reporting (or ended)
	 */
	public boolean isInitialized(final int jobId) {
		return this.initialized.contains(Integer.valueOf(jobId));
	}

	@Override
	public void setInitialized(final int jobId) {
		// Marks only registered jobs, so a late call for a removed job leaves no stale entry.
		if (this.jobs.containsKey(Integer.valueOf(jobId))) {
			this.initialized.add(Integer.valueOf(jobId));
		}
	}

	/**
	 * Forgets the job.
	 */
	public void removeJob(final int jobId) {
		// Both entries are dropped; an unknown id changes nothing.
		this.jobs.remove(Integer.valueOf(jobId));
		this.initialized.remove(Integer.valueOf(jobId));
	}
}
