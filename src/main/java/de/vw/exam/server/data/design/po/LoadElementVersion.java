/*
 * Builds the id of an element's first version on the caller's branch. createNewId asks
 * CallerContext for the version picker of the element's domain, then pairs the element id with
 * that picker's target branch and version 1. The class holds no state, so the one shared instance
 * serves all callers.
 */
package de.vw.exam.server.data.design.po;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;

/**
 * Places new element versions on the branch the caller works on: the target branch of the picker
 * through which the caller's configuration shows the element's model domain.
 */
public final class LoadElementVersion {

	/** Version id of the first version of an element. */
	public static final int FIRST_VERSION_ID = 1;

	private static final LoadElementVersion INSTANCE = new LoadElementVersion();

	private LoadElementVersion() {
		// singleton
	}

	/** @return the instance */
	public static LoadElementVersion get() {
		return INSTANCE;
	}

	/**
	 * @param elementId id of a new element
	 * @param domainId the element's model domain, null outside of domains (non-versioned)
	 * @return the id of the element's first version on the caller's branch of the domain
	 * @throws IllegalStateException when the caller's configuration does not show the domain
	 */
	public IdObjBranchVersion createNewId(final long elementId, final Long domainId) {
		VersionPicker picker = CallerContext.getVersionPickerForDomain(domainId);
		// Without a picker the new version would have no branch, so creation fails here instead of
		// storing a version that lacks one.
		if (picker == null) {
			throw new IllegalStateException("The current configuration shows no picker for domain " + domainId);
		}
		return new IdObjBranchVersion(elementId, picker.getTargetBranchId(), FIRST_VERSION_ID);
	}
}
