/*
 * Immutable carrier for one SO write: the element id, the new SO and the lock version it was read
 * with. SaveContext collects these, and the getters hand the values on unchanged.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.change;

import org.eclipse.emf.ecore.EObject;

/**
 * A serialized object to be written into the PO of an element, with the lock version the caller
 * read: the SO is only written if the PO still has this lock version.
 *
 * @param <S> type of the SO
 */
public class ModifySOData<S extends EObject> {

	private final Long poId;
	private final S so;
	/**
	 * A primitive int, so a lock version is always present, whereas the boxed poId accepts null.
	 */
	private final int lockVersion;

	/**
	 * @param poId element id
	 * @param so the new SO
	 * @param lockVersion lock version the SO was read with
	 */
	public ModifySOData(Long poId, S so, int lockVersion) {
		this.poId = poId;
		this.so = so;
		this.lockVersion = lockVersion;
	}

	public Long getPOId() {
		return poId;
	}

	public S getSO() {
		return so;
	}

	public int getLockVersion() {
		return lockVersion;
	}
}
