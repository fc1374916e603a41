/*
 * A serializable value holding model id, configuration id and start time. Its equality and hash
 * code cover all three fields, so it works as a set element.
 */
package de.vw.exam.server.generator.base.api.jmx;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Objects;

/**
 * A RebuildAll that is scheduled for a model configuration.
 */
public class ModelConfigRebuildAllInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String modelId;

	private final Long configurationID;

	private final Calendar startTime;

	/**
	 * @param aModelId
	 *            the model
	 * @param aConfigurationID
	 *            id of the model configuration
	 * @param aStartTime
	 *            when the RebuildAll starts
	 */
	public ModelConfigRebuildAllInfo(final String aModelId, final Long aConfigurationID, final Calendar aStartTime) {
		this.modelId = aModelId;
		this.configurationID = aConfigurationID;
		this.startTime = aStartTime;
	}

	/**
	 * @return the model
	 */
	public String getModelId() {
		return this.modelId;
	}

	/**
	 * @return id of the model configuration
	 */
	public Long getConfigurationID() {
		return this.configurationID;
	}

	/**
	 * @return when the RebuildAll starts
	 */
	public Calendar getStartTime() {
		return this.startTime;
	}

	@Override
	public boolean equals(final Object obj) {
		// instanceof makes a null argument unequal and admits subclasses. Each field is compared
		// null-safe, and Calendar.equals compares both the instant and the calendar's settings, so
		// the same instant in two time zones is not equal.
		if (!(obj instanceof ModelConfigRebuildAllInfo)) {
			return false;
		}
		final ModelConfigRebuildAllInfo other = (ModelConfigRebuildAllInfo) obj;
		return Objects.equals(this.modelId, other.modelId) && Objects.equals(this.configurationID, other.configurationID)
				&& Objects.equals(this.startTime, other.startTime);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.modelId, this.configurationID, this.startTime);
	}
}
