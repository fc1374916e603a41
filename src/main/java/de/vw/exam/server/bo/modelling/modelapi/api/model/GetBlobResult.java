/*
 * Immutable pair returned by a blob lookup: the shared read-only blob, and whether it was newly
 * created rather than found among stored blobs.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.model;

import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;

/**
 * A shared blob found or created for some content.
 */
public class GetBlobResult {

	private final XmSharedReadonlyBlobPO sharedReadOnlyBlob;
	private final boolean newBlob;

	/**
	 * @param sharedReadOnlyBlob the blob holding the content
	 * @param newBlob whether the blob was created (not yet stored) rather than found
	 */
	public GetBlobResult(XmSharedReadonlyBlobPO sharedReadOnlyBlob, boolean newBlob) {
		this.sharedReadOnlyBlob = sharedReadOnlyBlob;
		this.newBlob = newBlob;
	}

	public XmSharedReadonlyBlobPO getSharedReadOnlyBlob() {
		return sharedReadOnlyBlob;
	}

	public boolean isNewBlob() {
		return newBlob;
	}
}
