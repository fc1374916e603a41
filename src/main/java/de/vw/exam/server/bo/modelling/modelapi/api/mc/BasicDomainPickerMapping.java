/*
 * Immutable ids plus a writable flag telling which picker a configuration uses for a domain.
 * Subclasses add the loaded picker and planned changes, while comparisons such as
 * ManageableDomainPickerMapping.pickerMatches work on these values alone.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.mc;

/**
 * Which version picker a version configuration uses for a model domain, by ids only.
 */
public class BasicDomainPickerMapping {

	private final Long configPOId;
	private final Long domainPOId;
	/**
	 * Primitive, unlike the other ids, so a mapping always carries a picker id, while the domain
	 * may be null.
	 */
	private final long pickerPOId;
	private final boolean pickerWritable;

	/**
	 * @param configPOId the version configuration
	 * @param domainPOId the model domain, <code>null</code> for the non versioned picker
	 * @param pickerPOId the version picker
	 * @param pickerWritable whether the configuration changes the domain through the picker
	 */
	public BasicDomainPickerMapping(Long configPOId, Long domainPOId, long pickerPOId, boolean pickerWritable) {
		this.configPOId = configPOId;
		this.domainPOId = domainPOId;
		this.pickerPOId = pickerPOId;
		this.pickerWritable = pickerWritable;
	}

	/**
	 * @return the version configuration
	 */
	public Long getConfigPOId() {
		return configPOId;
	}

	/**
	 * @return the model domain, <code>null</code> for the non versioned picker
	 */
	public Long getDomainPOId() {
		return domainPOId;
	}

	/**
	 * @return the version picker
	 */
	public Long getPickerPOId() {
		// Boxed anew on each call, so results are compared with equals, as pickerMatches does, not
		// with ==.
		return Long.valueOf(pickerPOId);
	}

	/**
	 * @return whether the configuration changes the domain through the picker
	 */
	public boolean isPickerWritable() {
		return pickerWritable;
	}

	@Override
	public String toString() {
		// getSimpleName gives the subclass name; ", writable" appears only when the flag is set,
		// e.g. "(config 1, domain 2, picker 3, writable)".
		return getClass().getSimpleName() + "(config " + configPOId + ", domain " + domainPOId + ", picker "
				+ pickerPOId + (pickerWritable ? ", writable)" : ")");
	}
}
