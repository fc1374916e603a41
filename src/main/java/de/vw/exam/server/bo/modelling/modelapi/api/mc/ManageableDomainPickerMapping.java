/*
 * Wraps one mapping of a configuration, either an existing line or one not yet created, and
 * records in three fields the change planned for it. markForCreate, markForDelete and
 * markForUpdate each overwrite all three fields, so the last call decides the plan. After
 * markForUpdate the picker PO is supplied through setNewPicker, which rejects a picker whose id
 * differs from the planned one. pickerMatches compares the current picker and flag with a wanted
 * mapping.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.mc;

import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

/**
 * A direct mapping of a version configuration (one of its lines) together with the change
 * planned for it: create the line, delete it, or let it use another picker.
 */
public class ManageableDomainPickerMapping extends DomainPickerMapping {

	private final XmVersionConfigLinePO mapping;

	/**
	 * null both before any mark call and after markForDelete, so the two states cannot be told
	 * apart here.
	 */
	private Long newPickerPOId;

	/**
	 * Set by markForCreate or setNewPicker; markForUpdate clears it until setNewPicker supplies
	 * the matching PO.
	 */
	private XmVersionPickerPO newPicker;

	private boolean newWritableFlag;

	/**
	 * A mapping that exists as a line of the configuration.
	 *
	 * @param mapping the line
	 * @param picker the picker of the line
	 */
	public ManageableDomainPickerMapping(XmVersionConfigLinePO mapping, XmVersionPickerPO picker) {
		// The configuration id comes from the line's composite id and the writable flag from the
		// line, so only the picker is passed separately.
		super(Long.valueOf(mapping.getId().getConfigId()), picker, mapping.isWritable());
		this.mapping = mapping;
	}

	/**
	 * A mapping without a line yet (see {@link #markForCreate()}).
	 *
	 * @param configPOId the version configuration
	 * @param picker the picker
	 * @param pickerWritable whether the configuration changes the domain through the picker
	 */
	public ManageableDomainPickerMapping(Long configPOId, XmVersionPickerPO picker, boolean pickerWritable) {
		super(configPOId, picker, pickerWritable);
		this.mapping = null;
	}

	/**
	 * @return the line of the mapping, <code>null</code> for a mapping still to create
	 */
	public XmVersionConfigLinePO getMapping() {
		return mapping;
	}

	/**
	 * @return the id of the picker
	 */
	public long getPickerId() {
		// The same id as getPickerPOId, as a primitive read from the picker itself.
		return getPicker().getId();
	}

	/**
	 * Plans to create the line; the new picker is the mapping's own.
	 */
	public void markForCreate() {
		newPickerPOId = getPickerPOId();
		newPicker = getPicker();
		newWritableFlag = isPickerWritable();
	}

	/**
	 * Plans to delete the line.
	 */
	public void markForDelete() {
		newPickerPOId = null;
		newPicker = null;
		newWritableFlag = false;
	}

	/**
	 * Plans to let the line use another picker; the picker itself is set by
	 * {@link #setNewPicker(XmVersionPickerPO)}.
	 *
	 * @param pickerPOId the new picker
	 * @param writable the new writable flag
	 */
	public void markForUpdate(Long pickerPOId, boolean writable) {
		newPickerPOId = pickerPOId;
		newPicker = null;
		newWritableFlag = writable;
	}

	/**
	 * @param target the wanted mapping
	 * @return whether the mapping already uses the wanted picker with the wanted writable flag
	 */
	public boolean pickerMatches(BasicDomainPickerMapping target) {
		// Both must match: a current picker 4 writable against a target picker 4 read-only gives
		// false.
		return getPickerPOId().equals(target.getPickerPOId()) && isPickerWritable() == target.isPickerWritable();
	}

	/**
	 * @return the picker the mapping is to use, <code>null</code> if none is planned
	 */
	public Long getNewPickerPOId() {
		return newPickerPOId;
	}

	/**
	 * @return the picker the mapping is to use (as primitive)
	 */
	public long getNewPickerId() {
		// Throws for a mapping with no plan or a delete plan, rather than failing on unboxing
		// null.
		if (newPickerPOId == null) {
			throw new IllegalStateException("No new picker planned for " + this); //$NON-NLS-1$
		}
		return newPickerPOId.longValue();
	}

	/**
	 * @return the picker the mapping is to use
	 */
	public XmVersionPickerPO getNewPicker() {
		return newPicker;
	}

	/**
	 * @param newPicker the picker the mapping is to use
	 */
	public void setNewPicker(XmVersionPickerPO newPicker) {
		// null is accepted and only clears the PO. The id check applies only when both a picker
		// and a planned id exist, so with no planned id any picker is taken.
		if (newPicker != null && newPickerPOId != null && newPicker.getId() != newPickerPOId.longValue()) {
			throw new IllegalArgumentException("Picker " + newPicker + " is not the planned " + newPickerPOId); //$NON-NLS-1$ //$NON-NLS-2$
		}
		this.newPicker = newPicker;
	}

	/**
	 * @return the writable flag the mapping is to have
	 */
	public boolean getNewWritableFlag() {
		return newWritableFlag;
	}

	/**
	 * @return whether the mapping is to use a latest picker writable (a working state only one
	 *         configuration may change)
	 */
	public boolean newPickerMapsLatest() {
		// False whenever the planned PO is unset, e.g. right after markForUpdate and before
		// setNewPicker, even if the planned id refers to a latest picker.
		return newPicker != null && newWritableFlag && VersionPickerKind.LATEST == newPicker.getPickerKind();
	}
}
