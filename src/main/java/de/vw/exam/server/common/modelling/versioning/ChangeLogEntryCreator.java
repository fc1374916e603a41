/*
 * Collects the change log entries of a versioning operation in a pool bound to the session, the
 * user and the operation time. createChangeLogEntry fills the pool's data for an element version
 * and notes the picker whose view changed. persist hands the pool's entries to the entity manager.
 */
package de.vw.exam.server.common.modelling.versioning;

import de.vw.exam.server.common.cle.ChangeLogEntryData;
import de.vw.exam.server.common.cle.ChangeLogEntryPool;
import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import javax.persistence.EntityManager;

/**
 * Collects the change log entries of a versioning operation (publish, discard, restore): each
 * records how a picker's view of an element changed from one version to another.
 */
public class ChangeLogEntryCreator {

	private final ChangeLogEntryPool pool;

	/**
	 * @param sessionId
	 *            session id with model
	 * @param causingUser
	 *            full name of the user who causes the changes
	 * @param transactionDate
	 *            time of the operation (millis)
	 */
	public ChangeLogEntryCreator(final String sessionId, final String causingUser, final long transactionDate) {
		this.pool = new ChangeLogEntryPool(sessionId, causingUser, transactionDate);
	}

	/**
	 * Records that the picker shows the new version instead of the old one: a new version alone is
	 * a creation, an old version alone a deletion, both a modification.
	 *
	 * @param oldVersion
	 *            the version the picker showed, <code>null</code> if none
	 * @param newVersion
	 *            the version the picker shows now, <code>null</code> if none
	 * @param pickerId
	 *            the picker
	 */
	public void createChangeLogEntry(final XmElementVersionPO oldVersion, final XmElementVersionPO newVersion,
			final long pickerId) {
		// The entry is keyed by the new version, or by the old one for a deletion; with neither
		// there is nothing to log.
		final XmElementVersionPO version = newVersion != null ? newVersion : oldVersion;
		if (version == null) {
			return;
		}
		// Old and new versions give MODIFY, only a new version gives CREATE, and only an old
		// version gives DELETE.
		final XmChangeKind kind = newVersion == null ? XmChangeKind.DELETE
				: oldVersion == null ? XmChangeKind.CREATE : XmChangeKind.MODIFY;
		final ChangeLogEntryData data = this.pool.getChangeLogEntryData(version.getId());
		data.setChangeKind(kind);
		data.setElementKind(version.getElementKind());
		data.setUuid(version.getUuid());
		// The old name is the name the picker showed before; without an old version it is the
		// current name.
		data.setOldName(oldVersion != null ? oldVersion.getName() : version.getName());
		data.setParentId(version.getParentId() == null ? null : IdUtil.asXML(version.getParentId()));
		// The picker id is stored in IdUtil's XML id form, as the parent id is.
		this.pool.addPickerElementInfo(version.getId(), IdUtil.asXML(pickerId));
	}

	/**
	 * Writes the collected entries.
	 *
	 * @param em
	 *            entity manager of the current call
	 */
	public void persist(final EntityManager em) {
		// Entries are only persisted here, not flushed; persistChangeLogEntries flushes
		// afterwards.
		for (final XmChangeLogEntryPO cle : this.pool.getAllChangeLogEntriesToPersist()) {
			em.persist(cle);
		}
	}
}
