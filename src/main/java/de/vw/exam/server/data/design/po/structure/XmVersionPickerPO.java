package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * A version picker (XMVERSIONPICKER): one model domain's view on one branch, i.e. which version of
 * each element of the domain it shows (the picked elements, {@link XmVersionPickedElementPO}). The
 * kind tells the latest (working) state, the latest published state, or a baseline. Its id is the
 * id of its element row.
 */
@Entity
@Table(name = "XMVERSIONPICKER")
public class XmVersionPickerPO implements IWithElementPO, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private long id;

	@OneToOne(fetch = FetchType.EAGER, optional = false)
	@JoinColumn(name = "ID", insertable = false, updatable = false)
	private XmElementPO element;

	/** The first character of the {@link VersionPickerKind} literal. */
	@Column(name = "PICKERKIND", nullable = false, length = 1)
	private char pickerKindImpl;

	@Column(name = "DOMAINID")
	private Long domainId;

	@Column(name = "TARGETBRANCHID", nullable = false)
	private int targetBranchId;

	@Column(name = "THENAME", nullable = false, length = 1000)
	private String name;

	@Column(name = "ROOTPACKAGEID")
	private Long rootPackageId;

	@Column(name = "ISVISIBLE", nullable = false)
	private boolean visible;

	@Column(name = "LASTWRITEDATE", nullable = false)
	private long lastWriteDate;

	@Column(name = "LASTWRITEBY", length = 255)
	private String lastWriteBy;

	@Column(name = "LOCKV", nullable = false)
	private short lockv;

	@Column(name = "DESCRSER", columnDefinition = "text")
	private String descriptionSerialized;

	@Column(name = "DESCRSHA1", length = 1000)
	private String descriptionSha1;

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	@Override
	public XmElementPO getElement() {
		return element;
	}

	public void setElement(final XmElementPO element) {
		this.element = element;
	}

	/** @return the uuid of the picker's element */
	public String getUuid() {
		return element == null ? null : element.getUuid();
	}

	/** @return the element kind of the picker's element */
	public ElementKind getElementKind() {
		return element == null ? null : element.getElementKind();
	}

	public char getPickerKindImpl() {
		return pickerKindImpl;
	}

	public void setPickerKindImpl(final char pickerKindImpl) {
		this.pickerKindImpl = pickerKindImpl;
	}

	public VersionPickerKind getPickerKind() {
		return VersionPickerKind.get(String.valueOf(pickerKindImpl));
	}

	public void setPickerKind(final VersionPickerKind pickerKind) {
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

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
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

	public long getLastWriteDate() {
		return lastWriteDate;
	}

	public void setLastWriteDate(final long lastWriteDate) {
		this.lastWriteDate = lastWriteDate;
	}

	public String getLastWriteBy() {
		return lastWriteBy;
	}

	public void setLastWriteBy(final String lastWriteBy) {
		this.lastWriteBy = lastWriteBy;
	}

	public short getLockv() {
		return lockv;
	}

	public void setLockv(final short lockv) {
		this.lockv = lockv;
	}

	public String getDescriptionSerialized() {
		return descriptionSerialized;
	}

	public void setDescriptionSerialized(final String descriptionSerialized) {
		this.descriptionSerialized = descriptionSerialized;
	}

	public String getDescriptionSha1() {
		return descriptionSha1;
	}

	public void setDescriptionSha1(final String descriptionSha1) {
		this.descriptionSha1 = descriptionSha1;
	}

	@Override
	public String toString() {
		return "XmVersionPickerPO(I" + id + ", " + pickerKindImpl + ", " + name + ")";
	}
}
