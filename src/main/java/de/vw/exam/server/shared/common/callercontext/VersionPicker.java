/*
 * Immutable value holding one picker's id, branch, domain, kind, write flag and optional name.
 * CallerContext keys its picker maps by getDomainId, so one caller state holds at most one picker
 * per domain, the null domain included.
 */
package de.vw.exam.server.shared.common.callercontext;

import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.io.Serializable;

/**
 * A version picker of the caller's current model configuration: which branch of which model
 * domain the caller sees, of which kind the picker is and whether the caller may change elements
 * through it.
 */
public class VersionPicker implements Serializable {

	/**
	 * Fixed serial version, so the stream identity of the class does not depend on a computed
	 * default.
	 */
	private static final long serialVersionUID = 1L;

	private final long id;

	private final int targetBranchId;

	/**
	 * Null stands for the non-versioned picker, which CallerContext stores under the null key.
	 */
	private final Long domainId;

	private final VersionPickerKind pickerKind;

	/**
	 * Read by CallerContext.isVersionPickerForDomainWritable, where a missing picker also counts
	 * as not writable.
	 */
	private final boolean writable;

	private final String name;

	/**
	 * @param anId
	 *            id of the picker
	 * @param aTargetBranchId
	 *            the branch the picker picks from
	 * @param aDomainId
	 *            the model domain, <code>null</code> for the non-versioned picker
	 * @param aPickerKind
	 *            kind of the picker
	 * @param isWritable
	 *            whether the caller may change elements through the picker
	 */
	public VersionPicker(final long anId, final int aTargetBranchId, final Long aDomainId,
			final VersionPickerKind aPickerKind, final boolean isWritable) {
		// The short constructor leaves the name null, which getName then returns.
		this(anId, aTargetBranchId, aDomainId, aPickerKind, isWritable, null);
	}

	/**
	 * @param anId
	 *            id of the picker
	 * @param aTargetBranchId
	 *            the branch the picker picks from
	 * @param aDomainId
	 *            the model domain, <code>null</code> for the non-versioned picker
	 * @param aPickerKind
	 *            kind of the picker
	 * @param isWritable
	 *            whether the caller may change elements through the picker
	 * @param aName
	 *            name of the picker, may be <code>null</code>
	 */
	public VersionPicker(final long anId, final int aTargetBranchId, final Long aDomainId,
			final VersionPickerKind aPickerKind, final boolean isWritable, final String aName) {
		this.id = anId;
		this.targetBranchId = aTargetBranchId;
		this.domainId = aDomainId;
		this.pickerKind = aPickerKind;
		this.writable = isWritable;
		this.name = aName;
	}

	/**
	 * @return id of the picker
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * @return the branch the picker picks from
	 */
	public int getTargetBranchId() {
		return this.targetBranchId;
	}

	/**
	 * @return the model domain, <code>null</code> for the non-versioned picker
	 */
	public Long getDomainId() {
		return this.domainId;
	}

	/**
	 * @return kind of the picker
	 */
	public VersionPickerKind getPickerKind() {
		return this.pickerKind;
	}

	/**
	 * @return whether the caller may change elements through the picker
	 */
	public boolean isWritable() {
		return this.writable;
	}

	/**
	 * @return name of the picker, <code>null</code> if not known
	 */
	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		// The name is not part of the text, and ", writable" appears only for writable pickers: id
		// 5, branch 2, domain 7, writable gives "VersionPicker[5, branch 2, domain 7, <kind>,
		// writable]", and a null domain prints as "domain null".
		return "VersionPicker[" + this.id + ", branch " + this.targetBranchId + ", domain " + this.domainId + ", " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ this.pickerKind + (this.writable ? ", writable]" : "]"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
