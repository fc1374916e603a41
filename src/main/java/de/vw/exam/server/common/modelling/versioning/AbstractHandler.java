/*
 * Shared state and steps of the versioning handlers. The constructor takes the entity manager of
 * the session's current call and builds one change log collector for the whole operation.
 * Subclasses fill latestPickedElementsMap, elementIdsToCheck and elementIdsToDeleteProblemsFor
 * while they change picks and record log entries. checkElements then moves the elements that
 * vanished from the view out of the check set and into the delete list. persistChangeLogEntries
 * writes the collected entries.
 */
package de.vw.exam.server.common.modelling.versioning;

import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * Base of the versioning operations (publish, discard, restore, comparisons) on the pickers of the
 * caller's model configuration: what they change in the picks of the pickers, the change log
 * entries they write, the elements whose problems must be checked again or deleted.
 */
public abstract class AbstractHandler {

	/** session id with model */
	protected final String sessionId;

	/** the version configuration API */
	protected final IVersionConfigAPI versionConfigAPI;

	/** the model API */
	protected final IModelAPI modelAPI;

	/** progress of the operation; <code>null</code> for operations that only read */
	protected final IJobProgressMonitor monitor;

	/** entity manager of the current call */
	protected final EntityManager em;

	/** the change log entries of the operation */
	protected final ChangeLogEntryCreator change;

	/** whether the user was asked already whether to go on */
	protected boolean userAlreadyAsked;

	/** element id -> its pick by the caller's (latest) picker */
	protected Map<Long, XmVersionPickedElementPO> latestPickedElementsMap = new HashMap<>();

	/** elements whose problems must be checked again */
	protected final Set<Long> elementIdsToCheck = new LinkedHashSet<>();

	/** elements whose problems must be deleted (they are gone from the view) */
	protected final List<Long> elementIdsToDeleteProblemsFor = new ArrayList<>();

	/**
	 * @param aSessionId
	 *            session id with model
	 * @param aVersionConfigAPI
	 *            the version configuration API
	 * @param aModelAPI
	 *            the model API
	 * @param aMonitor
	 *            progress of the operation, may be <code>null</code> for operations that only read
	 */
	protected AbstractHandler(final String aSessionId, final IVersionConfigAPI aVersionConfigAPI,
			final IModelAPI aModelAPI, final IJobProgressMonitor aMonitor) {
		this.sessionId = aSessionId;
		this.versionConfigAPI = aVersionConfigAPI;
		this.modelAPI = aModelAPI;
		this.monitor = aMonitor;
		final ExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(aSessionId);
		this.em = provider.getCurrentEntityManager();
		// The entity manager's creation time serves as the transaction date, so all entries of one
		// operation carry the same time.
		this.change = new ChangeLogEntryCreator(aSessionId, new AuthChange(aSessionId).getCurrentUserFullName(),
				provider.getCurrentEntityManagerCreationTime());
	}

	/**
	 * @return elements whose problems must be checked again
	 */
	public Set<Long> getElementIdsToCheck() {
		return this.elementIdsToCheck;
	}

	/**
	 * @return elements whose problems must be deleted
	 */
	public List<Long> getElementIdsToDeleteProblemsFor() {
		return this.elementIdsToDeleteProblemsFor;
	}

	/**
	 * @param picked
	 *            a pick
	 * @return whether another picker picks the same version
	 */
	protected boolean isPickedMultipleTimes(final XmVersionPickedElementPO picked) {
		// Pending pick changes must reach the database before the native count query in
		// isPickedByOthers can see them.
		this.em.flush();
		return PreparePOModification.isPickedByOthers(this.em, picked.getVersion(), picked.getId().getPickerId());
	}

	/**
	 * Checks the elements collected for checking: those that no longer exist in the view they are
	 * checked in (deleted or not picked) cannot have problems any more, so they are moved to the
	 * elements whose problems are deleted; the others stay, to be checked again by the generator
	 * through the change log entries.
	 *
	 * @param inCurrentConfig
	 *            check in the caller's pickers (else in the published state of their branches)
	 */
	public void checkElements(final boolean inCurrentConfig) {
		// The early return also keeps domainsOf from running an in query with an empty list.
		if (this.elementIdsToCheck.isEmpty()) {
			return;
		}
		this.em.flush();
		// Elements without a stored domain are missing from this map, so they stay in the check
		// set untouched.
		final Map<Long, Long> domains = domainsOf(this.elementIdsToCheck);
		final Map<Long, Long> pickerOfDomain = new HashMap<>();
		for (final Long domainId : new LinkedHashSet<>(domains.values())) {
			// Domains the caller has no picker for are skipped, and their elements stay in the
			// check set.
			final VersionPicker picker = CallerContext.getVersionPickerForDomain(domainId);
			if (picker == null) {
				continue;
			}
			if (inCurrentConfig) {
				pickerOfDomain.put(domainId, Long.valueOf(picker.getId()));
			} else {
				pickerOfDomain.put(domainId, Long.valueOf(this.versionConfigAPI
						.getVersionPicker(this.sessionId, picker.getTargetBranchId(),
								de.vw.exam.shared.ws1.basetypes.VersionPickerKind.LATEST_PUBLISHED)
						.getId()));
			}
		}
		for (final Map.Entry<Long, Long> entry : pickerOfDomain.entrySet()) {
			final List<Long> ids = new ArrayList<>();
			// Each domain scans the whole map for its elements, so the work grows with domains
			// times elements.
			for (final Map.Entry<Long, Long> element : domains.entrySet()) {
				if (entry.getKey().equals(element.getValue())) {
					ids.add(element.getKey());
				}
			}
			final Map<Long, XmVersionPickedElementPO> picks = this.versionConfigAPI
					.findVersionPickedElementsMap(this.sessionId, ids, entry.getValue(), true);
			for (final Long id : ids) {
				final XmVersionPickedElementPO pick = picks.get(id);
				// An element without a pick, or with a deleted pick, is gone from that view:
				// element 7, deleted in the checked picker, leaves the check set and joins the
				// delete list.
				if (pick == null || pick.isDeleted()) {
					this.elementIdsToCheck.remove(id);
					// The contains check keeps the list free of duplicates when an element reaches
					// it a second time.
					if (!this.elementIdsToDeleteProblemsFor.contains(id)) {
						this.elementIdsToDeleteProblemsFor.add(id);
					}
				}
			}
		}
	}

	/**
	 * Writes the change log entries of the operation.
	 */
	public void persistChangeLogEntries() {
		this.change.persist(this.em);
		// Flushing here makes insert failures of the entries surface within this call.
		this.em.flush();
	}

	private Map<Long, Long> domainsOf(final Collection<Long> elementIds) {
		final Map<Long, Long> result = new HashMap<>();
		// Rows with a null domain are dropped; each remaining id maps to its one domain.
		@SuppressWarnings("unchecked")
		final List<Object[]> rows = this.em
				.createQuery("select E.id, E.domainId from XmElementPO E where E.id in :ids") //$NON-NLS-1$
				.setParameter("ids", elementIds).getResultList(); //$NON-NLS-1$
		for (final Object[] row : rows) {
			if (row[1] != null) {
				result.put((Long) row[0], (Long) row[1]);
			}
		}
		return result;
	}
}
