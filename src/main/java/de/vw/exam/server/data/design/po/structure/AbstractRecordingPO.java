/*
 * Records feature changes and maintains derived signature columns for the persistent classes that
 * extend it. After startRecording, each subclass setter calls changed with the feature id and
 * current value, so the first change of each feature is kept along with its value before any
 * change. Separately, a subclass is marked with an invalid signature, and the JPA write hook then
 * calls the subclass's updateSha1 once before insert or update. None of this state is persisted.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.signature.SignatureGenerator;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Transient;

/**
 * Base of the element versions and details: records the ids (and the old values) of the features
 * that are changed while recording, and calculates the signatures (SHA1 columns) of the serialized columns before
 * writing when they were marked invalid.
 */
@MappedSuperclass
public abstract class AbstractRecordingPO {

	@Transient
	private boolean recording;

	@Transient
	private BitSet changedFeatures = new BitSet();

	@Transient
	private Map<Integer, Object> oldValues = new HashMap<>();

	@Transient
	private boolean invalidSha1;

	/** Starts recording the changed features; forgets those recorded before. */
	public void startRecording() {
		recording = true;
		// New objects replace the old ones instead of being cleared, so a set or map handed out
		// earlier keeps its contents.
		changedFeatures = new BitSet();
		oldValues = new HashMap<>();
	}

	public boolean isRecording() {
		return recording;
	}

	public BitSet getChangedFeatures() {
		return changedFeatures;
	}

	public void setInvalidSha1(final boolean invalidSha1) {
		this.invalidSha1 = invalidSha1;
	}

	/**
	 * @return the value the feature had when recording started, if it was changed since (else
	 *         null)
	 */
	public Object getOldValue(final int featureId) {
		return oldValues.get(featureId);
	}

	/** Records a change of the feature, and its value before the first change, when recording. */
	protected void changed(final int featureId, final Object oldValue) {
		// Only the first change is kept, so setting a feature from 1 to 2 to 3 records 1 as its
		// old value.
		if (recording && !changedFeatures.get(featureId)) {
			changedFeatures.set(featureId);
			oldValues.put(featureId, oldValue);
		}
	}

	/** @return the signature to store beside the serialized text, null for null */
	protected static String signatureOf(final String serialized) {
		// Null stays null and is never passed to the generator.
		return serialized == null ? null : SignatureGenerator.signatureOf(serialized);
	}

	/** Recalculates the signatures of the serialized columns. */
	protected abstract void updateSha1();

	@PrePersist
	@PreUpdate
	void beforeWrite() {
		// The flag is cleared after recalculating, so later writes skip the work until it is
		// marked invalid again.
		if (invalidSha1) {
			updateSha1();
			invalidSha1 = false;
		}
	}
}
