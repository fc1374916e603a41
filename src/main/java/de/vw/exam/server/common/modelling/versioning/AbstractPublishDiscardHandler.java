/*
 * Common setup for publish and discard. initForDomain is called once per domain. It resolves the
 * caller's writable picker and the latest published picker of its target branch, and loads both
 * pickers' picks of the given elements. It keeps only the picks that differ, in two maps that
 * replace those of the previous domain. The subclass then walks latestPickedElementsMap. Published
 * pickers are collected across all domains for getLatestPublishedPicker.
 */
package de.vw.exam.server.common.modelling.versioning;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Base of publish and discard: both compare the caller's view (latest picker) of a model domain
 * with the published state of its branch (latest published picker), element by element.
 */
public abstract class AbstractPublishDiscardHandler extends AbstractHandler {

	/** the caller's writable picker of the current domain */
	protected VersionPicker latestPicker;

	/** the latest published picker of the current domain's branch */
	protected XmVersionPickerPO latestPublishedPicker;

	/** element id -> its pick by the latest published picker (modified elements only) */
	protected Map<Long, XmVersionPickedElementPO> latestPublishedPickedElementsMap = new HashMap<>();

	/** the latest published pickers of all domains handled */
	private final Map<Long, XmVersionPickerPO> latestPublishedPickers = new LinkedHashMap<>();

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
	protected AbstractPublishDiscardHandler(final String aSessionId, final IVersionConfigAPI aVersionConfigAPI,
			final IModelAPI aModelAPI, final IJobProgressMonitor aMonitor) {
		super(aSessionId, aVersionConfigAPI, aModelAPI, aMonitor);
	}

	/**
	 * @return the latest published pickers of all domains handled
	 */
	public Collection<XmVersionPickerPO> getLatestPublishedPicker() {
		// Returns a copy in first-seen order, so callers cannot change the collected pickers.
		return new ArrayList<>(this.latestPublishedPickers.values());
	}

	/**
	 * Prepares a model domain: the pickers, and the picks of those given elements that differ
	 * between the caller's view and the published state ({@link #latestPickedElementsMap},
	 * {@link #latestPublishedPickedElementsMap}).
	 *
	 * @param domainId
	 *            the model domain
	 * @param elementIds
	 *            elements of the domain to handle
	 * @param addToCheck
	 *            whether the modified elements are to be checked again
	 * @return the modified elements
	 */
	protected Collection<Long> initForDomain(final Long domainId, final Collection<Long> elementIds,
			final boolean addToCheck) {
		// Both picker fields are overwritten per domain, so they describe only the domain prepared
		// last.
		this.latestPicker = CallerContext.getVersionPickerForDomain(domainId);
		if (this.latestPicker == null || !this.latestPicker.isWritable()) {
			// A domain without a picker, or with a read-only one, cannot be published or
			// discarded.
			throw new OperationNotPossibleException(RejectedOperation.SAVE, String.valueOf(domainId),
					"The model domain is not writable in the current model configuration"); //$NON-NLS-1$
		}
		this.latestPublishedPicker = this.versionConfigAPI.getVersionPicker(this.sessionId,
				this.latestPicker.getTargetBranchId(), VersionPickerKind.LATEST_PUBLISHED);
		// Keyed by picker id, so domains that share a branch list its published picker once.
		this.latestPublishedPickers.put(Long.valueOf(this.latestPublishedPicker.getId()), this.latestPublishedPicker);
		final Map<Long, XmVersionPickedElementPO> latest = this.versionConfigAPI
				.findVersionPickedElementsMap(this.sessionId, elementIds, Long.valueOf(this.latestPicker.getId()), true);
		final Map<Long, XmVersionPickedElementPO> published = this.versionConfigAPI.findVersionPickedElementsMap(
				this.sessionId, elementIds, Long.valueOf(this.latestPublishedPicker.getId()), true);
		// Fresh maps per domain; elementIdsToCheck, by contrast, accumulates over all domains.
		this.latestPickedElementsMap = new LinkedHashMap<>();
		this.latestPublishedPickedElementsMap = new LinkedHashMap<>();
		final List<Long> modified = new ArrayList<>();
		// Only elements the latest picker picks are looked at; an element picked only by the
		// published picker is never reported as modified.
		for (final Map.Entry<Long, XmVersionPickedElementPO> entry : latest.entrySet()) {
			final XmVersionPickedElementPO mine = entry.getValue();
			final XmVersionPickedElementPO theirs = published.get(entry.getKey());
			// Without a published pick, an element counts as modified unless the caller deleted
			// it. With one, it counts unless branch, version and deleted flag are all equal:
			// published branch 2 version 3 against the caller's branch 2 version 4 is modified.
			if (theirs == null ? mine.isDeleted() : samePick(mine, theirs)) {
				// unchanged, or created and deleted again before it was published
				continue;
			}
			modified.add(entry.getKey());
			this.latestPickedElementsMap.put(entry.getKey(), mine);
			// An element new since publishing has no published pick, so the second map lacks its
			// key.
			if (theirs != null) {
				this.latestPublishedPickedElementsMap.put(entry.getKey(), theirs);
			}
			if (addToCheck) {
				this.elementIdsToCheck.add(entry.getKey());
			}
		}
		return modified;
	}

	private static boolean samePick(final XmVersionPickedElementPO a, final XmVersionPickedElementPO b) {
		// Branch and version identify the element version; the deleted flag tells a deletion apart
		// from a pick of the same version.
		return a.getBranchId() == b.getBranchId() && a.getVersionId() == b.getVersionId()
				&& a.isDeleted() == b.isDeleted() && Objects.equals(a.getId().getElementId(), b.getId().getElementId());
	}
}
