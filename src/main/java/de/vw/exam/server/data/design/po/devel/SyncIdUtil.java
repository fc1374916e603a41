/*
 * Reads and writes the synchronization fields that only packages and test cases carry, choosing by
 * the detail's class. The getter answers null for other details, but the setters throw
 * IllegalArgumentException, so writes must be limited to those two kinds. The two convenience
 * getters build on tssGetSyncId and differ only in how they treat a missing id.
 */
package de.vw.exam.server.data.design.po.devel;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;

/**
 * Sync ids of the elements synchronized with a test specification tool ("TSS"): packages and test
 * cases. Other details have none.
 */
public final class SyncIdUtil {

	private SyncIdUtil() {
		// utility
	}

	/** @return the sync id of a package or test case, null for other details or when none is set */
	public static String tssGetSyncId(final XmElementDetailPO detail) {
		if (detail instanceof XmPackagePO) {
			return ((XmPackagePO) detail).getSyncId();
		}
		if (detail instanceof XmAbstractTestCasePO) {
			return ((XmAbstractTestCasePO) detail).getSyncId();
		}
		return null;
	}

	/**
	 * Sets the sync id of a package or test case.
	 *
	 * @throws IllegalArgumentException for other details
	 */
	public static void tssSetSyncId(final XmElementDetailPO detail, final String syncId) {
		if (detail instanceof XmPackagePO) {
			((XmPackagePO) detail).setSyncId(syncId);
		} else if (detail instanceof XmAbstractTestCasePO) {
			((XmAbstractTestCasePO) detail).setSyncId(syncId);
		} else {
			throw new IllegalArgumentException(detail + " cannot be synchronized");
		}
	}

	/**
	 * Sets the external baseline of a package or test case.
	 *
	 * @throws IllegalArgumentException for other details
	 */
	public static void tssSetExternalBaselineId(final XmElementDetailPO detail, final String externalBaselineId) {
		if (detail instanceof XmPackagePO) {
			((XmPackagePO) detail).setExternalBaselineId(externalBaselineId);
		} else if (detail instanceof XmAbstractTestCasePO) {
			((XmAbstractTestCasePO) detail).setExternalBaselineId(externalBaselineId);
		} else {
			throw new IllegalArgumentException(detail + " cannot be synchronized");
		}
	}

	/** @return the sync id, "" when there is none */
	public static String getSyncIdNotNull(final XmElementDetailPO detail) {
		String syncId = tssGetSyncId(detail);
		// Only null is replaced; an empty sync id is returned unchanged.
		return syncId == null ? "" : syncId;
	}

	/** @return the sync id, the element's uuid when there is none */
	public static String getSyncIdOrUuid(final XmElementDetailPO detail) {
		String syncId = tssGetSyncId(detail);
		// Null and empty both fall back to the uuid. For a package whose sync id is "", this
		// returns the uuid, while getSyncIdNotNull returns "". Details of other kinds always get
		// their uuid here.
		return syncId == null || syncId.isEmpty() ? detail.getUuid() : syncId;
	}
}
