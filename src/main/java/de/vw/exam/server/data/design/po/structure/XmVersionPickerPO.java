/*
 * Maps a version picker row onto the shared version-control base class, with its kind, domain,
 * target branch, optional root package and visibility. As with configurations, the kind is stored
 * as one character and translated through VersionPickerKind on every get and set. The
 * picked-element rows refer to a picker by its id; this class holds no link to them.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A version picker (XMVERSIONPICKER): one model domain's view on one branch, i.e. which version of
 * each element of the domain it shows (the picked elements, {@link XmVersionPickedElementPO}). The
 * kind tells the latest (working) state, the latest published state, or a baseline. Its id is the
 * id of its element row.
 */
@Entity
@Table(name = "XMVERSIONPICKER")
public class XmVersionPickerPO extends XmAbstractVersionControlPO {

	private static final long serialVersionUID = 1L;

	/** The first character of the {@link VersionPickerKind} literal. */
	@Column(name = "PICKERKIND", nullable = false, length = 1)
	private char pickerKindImpl;

	@Column(name = "DOMAINID")
	private Long domainId;

	/**
	 * A non-null int, unlike the nullable Long domain and root package ids, so every picker stores
	 * a target branch; an unset value stays 0.
	 */
	@Column(name = "TARGETBRANCHID", nullable = false)
	private int targetBranchId;

	@Column(name = "ROOTPACKAGEID")
	private Long rootPackageId;

	@Column(name = "ISVISIBLE", nullable = false)
	private boolean visible;

	public VersionPickerKind getPickerKind() {
		return VersionPickerKind.get(String.valueOf(pickerKindImpl));
	}

	public void setPickerKind(final VersionPickerKind pickerKind) {
		// A null kind throws NullPointerException here.
		this.pickerKindImpl = pickerKind.getLiteral().charAt(0);
	}

	public Long getDomainId() {
		return domainId;
	}

	public void setDomainId(final Long domainId) {
		this.domainId = domainId;
	}

	public int getTargetBranchId() {
		return targetBranchId;
	}

	public void setTargetBranchId(final int targetBranchId) {
		this.targetBranchId = targetBranchId;
	}

	public Long getRootPackageId() {
		return rootPackageId;
	}

	public void setRootPackageId(final Long rootPackageId) {
		this.rootPackageId = rootPackageId;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	@Override
	public String toString() {
		// Prints the stored character rather than the enum.
		return "XmVersionPickerPO(I" + getId() + ", " + pickerKindImpl + ", " + getName() + ")";
	}
}
