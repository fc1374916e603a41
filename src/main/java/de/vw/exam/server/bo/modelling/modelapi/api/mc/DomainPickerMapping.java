/*
 * Adds the loaded picker PO to the id-based mapping and derives both the domain id and the picker
 * id from it, so these ids always match the picker given to the constructor.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.mc;

import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;

/**
 * A mapping of a model domain to the version picker a version configuration uses for it, with the
 * picker itself; the domain is the picker's.
 */
public class DomainPickerMapping extends BasicDomainPickerMapping {

	private final XmVersionPickerPO picker;

	/**
	 * @param configPOId the version configuration holding the mapping (for an inherited mapping
	 *            the base configuration it comes from)
	 * @param picker the version picker
	 * @param pickerWritable whether the configuration changes the domain through the picker
	 */
	public DomainPickerMapping(Long configPOId, XmVersionPickerPO picker, boolean pickerWritable) {
		// Domain and picker ids are read from the picker, so a null picker fails here with a
		// NullPointerException before any field is set.
		super(configPOId, picker.getDomainId(), picker.getId(), pickerWritable);
		this.picker = picker;
	}

	/**
	 * @return the version picker
	 */
	public XmVersionPickerPO getPicker() {
		return picker;
	}
}
