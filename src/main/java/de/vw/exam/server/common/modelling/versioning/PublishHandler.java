/*
 * Publishes one domain at a time. initForDomain finds the elements whose view differs from the
 * published state and marks them for checking. Each such element's pick is then copied into the
 * published picker's pick, and its old and new versions are logged as a change of the published
 * picker. Finally the picker's last write date and writer are set before one flush.
 */
package de.vw.exam.server.common.modelling.versioning;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.types.IdPickerElementRelation;
import de.vw.exam.server.shared.common.IJobProgressMonitor;

import java.util.Map;
import java.util.Set;

/**
 * Publishes the caller's changes of a model domain: the published state of the branch (latest
 * published picker) takes over the caller's view (latest picker) of the given elements.
 */
public class PublishHandler extends AbstractPublishDiscardHandler {

	/**
	 * @param aSessionId
	 *            session id with model
	 * @param aVersionConfigAPI
	 *            the version configuration API
	 * @param aModelAPI
	 *            the model API
	 * @param aMonitor
	 *            progress of the operation
	 */
	public PublishHandler(final String aSessionId, final IVersionConfigAPI aVersionConfigAPI, final IModelAPI aModelAPI,
			final IJobProgressMonitor aMonitor) {
		super(aSessionId, aVersionConfigAPI, aModelAPI, aMonitor);
	}

	/**
	 * Publishes elements of a model domain. An element that was published by someone else since
	 * the caller's version was made (the published version is newer than the caller's on the same
	 * branch) is published only if <code>overwrite</code> is set.
	 *
	 * @param domainId
	 *            the model domain
	 * @param elementIds
	 *            its elements to publish
	 * @param comment
	 *            publish comment, stored with the published versions
	 * @param overwrite
	 *            whether newer published versions are overwritten
	 */
	public void publishModelDomain(final Long domainId, final Set<Long> elementIds, final String comment,
			final boolean overwrite) {
		initForDomain(domainId, elementIds, true);
		final long publishedPickerId = this.latestPublishedPicker.getId();
		// One timestamp, taken before the loop, serves as the last write date however long
		// publishing takes.
		final long now = System.currentTimeMillis();
		for (final Map.Entry<Long, XmVersionPickedElementPO> entry : this.latestPickedElementsMap.entrySet()) {
			// Only operations with a monitor are checked for cancellation, once per element.
			if (this.monitor != null) {
				this.monitor.checkCancel();
			}
			final Long elementId = entry.getKey();
			final XmVersionPickedElementPO mine = entry.getValue();
			XmVersionPickedElementPO theirs = this.latestPublishedPickedElementsMap.get(elementId);
			// Published version 7 against the caller's version 6 on the same branch means someone
			// published after the caller's version was made; without overwrite the element is left
			// out and not checked. Different branches, or a deleted published pick, never block
			// publishing.
			if (!overwrite && theirs != null && !theirs.isDeleted() && theirs.getBranchId() == mine.getBranchId()
					&& theirs.getVersionId() > mine.getVersionId()) {
				// published meanwhile by someone else
				this.elementIdsToCheck.remove(elementId);
				continue;
			}
			// Both versions are loaded before the published pick is changed, since that pick still
			// names the old version.
			final XmElementVersionPO oldVersion = theirs == null || theirs.isDeleted() ? null
					: this.em.find(XmElementVersionPO.class, theirs.getVersion());
			final XmElementVersionPO newVersion = mine.isDeleted() ? null
					: this.em.find(XmElementVersionPO.class, mine.getVersion());
			if (theirs == null) {
				// An element new to the published state gets a new pick row for the published
				// picker.
				theirs = new XmVersionPickedElementPO();
				theirs.setId(new IdPickerElementRelation(publishedPickerId, elementId.longValue()));
				theirs.setBranchId(mine.getBranchId());
				theirs.setVersionId(mine.getVersionId());
				theirs.setDeleted(mine.isDeleted());
				this.em.persist(theirs);
			} else {
				theirs.setBranchId(mine.getBranchId());
				theirs.setVersionId(mine.getVersionId());
				theirs.setDeleted(mine.isDeleted());
			}
			if (newVersion != null) {
				newVersion.setPublishComment(comment);
			} else {
				// A deleted element has nothing left to check in the published state, so its
				// problems are deleted instead.
				this.elementIdsToCheck.remove(elementId);
				this.elementIdsToDeleteProblemsFor.add(elementId);
			}
			if (oldVersion != null || newVersion != null) {
				this.change.createChangeLogEntry(oldVersion, newVersion, publishedPickerId);
			}
		}
		// The published picker is managed, so the flush below writes its new write data together
		// with the picks.
		this.latestPublishedPicker.setLastWriteDate(now);
		this.latestPublishedPicker.setLastWriteBy(currentUserName());
		this.em.flush();
	}

	private String currentUserName() {
		return new de.vw.exam.server.bo.authorization.impl.AuthChange(this.sessionId).getCurrentUserFullName();
	}
}
