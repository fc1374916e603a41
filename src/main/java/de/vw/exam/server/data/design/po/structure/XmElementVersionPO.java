/*
 * Maps one element version row and implements the recording scheme the details rely on: each
 * setter of a tracked column first passes its feature id and old value to changed, then assigns.
 * The element row comes in through a read-only join on ELEMENTID and supplies uuid, domain and the
 * shared lock counter. updateSha1 signs the serialized stereotype values and description, and a
 * detail's setInvalidSha1 reaches this object too. The named query relatedTo finds the versions
 * from which a relation of a given kind points to a given element.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.Confidentiality;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * One version of an element on a branch (XMELMTVERSION): name, parent, kind and the attributes
 * every element kind has. The kind specific attributes are in a detail ({@link XmElementDetailPO})
 * with the same key.
 */
@Entity
@Table(name = "XMELMTVERSION")
@NamedQuery(name = "XmElementVersionPO.relatedTo", query = "SELECT V FROM XmElementVersionPO V, XmElementRelationPO R"
		+ " WHERE R.id.fromElementId = V.id.elementId AND R.id.fromBranchId = V.id.branchId"
		+ " AND R.id.fromVersionId = V.id.versionId AND R.id.toElementId = :toId"
		+ " AND R.id.relationTypeImpl = :relationKind")
public class XmElementVersionPO extends AbstractRecordingPO implements IElementVersionPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_ELEMENT_KIND = 3, F_NAME = 4, F_LAST_WRITE_DATE = 5, F_LAST_WRITE_BY = 6,
			F_CONFLICTED = 7, F_GENERIC = 8, F_DEPRECATED = 9, F_CONFIDENTIALITY = 10, F_STEREO_VALUES = 11,
			F_DESCRIPTION = 12, F_PARENT = 13, F_PUBLISH_COMMENT = 14, F_ICON_STEREOTYPE = 15;

	/**
	 * Element, branch and version id; its element part is the only writer of ELEMENTID, since the
	 * element join is read only.
	 */
	@EmbeddedId
	private IdObjBranchVersion id;

	/**
	 * Many versions share one element row. PERSIST and MERGE cascade, so saving a new version also
	 * saves a new element set on it. setElement does not change id, so both must name the same
	 * element.
	 */
	@ManyToOne(fetch = FetchType.EAGER, optional = false, cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name = "ELEMENTID", insertable = false, updatable = false)
	private XmElementPO element;

	@Column(name = "PARENTID")
	private Long parentId;

	/**
	 * The version row's own copy of the kind, separate from XmElementPO's column; setElementKind
	 * here changes only this copy.
	 */
	@Column(name = "ELEMENTKIND", nullable = false)
	private short elementKindImpl;

	@Column(name = "THENAME", length = 1000)
	private String name;

	@Column(name = "LASTWRITEDATE", nullable = false)
	private long lastWriteDate;

	@Column(name = "LASTWRITEBY", length = 255)
	private String lastWriteBy;

	@Column(name = "ISCONFLICTED", nullable = false)
	private boolean conflicted;

	@Column(name = "ISGENERIC", nullable = false)
	private boolean generic;

	@Column(name = "ISDEPRECATED", nullable = false)
	private boolean deprecated;

	@Column(name = "CONFIDENTIALITY", nullable = false)
	private short confidentialityImpl;

	@Column(name = "STEREOVALSER", columnDefinition = "text")
	private String stereoValSerialized;

	@Column(name = "STEREOVALSHA1", length = 1000)
	private String stereoValSha1;

	@Column(name = "DESCRSER", columnDefinition = "text")
	private String descriptionSerialized;

	@Column(name = "DESCRSHA1", length = 1000)
	private String descriptionSha1;

	@Column(name = "PUBLISHCOMMENT", length = 4000)
	private String publishComment;

	@Column(name = "ICONSTEREOTYPEID")
	private Long iconStereotypeId;

	@Override
	public IdObjBranchVersion getId() {
		return id;
	}

	public void setId(final IdObjBranchVersion id) {
		this.id = id;
	}

	@Override
	public XmElementVersionPO getElementVersion() {
		return this;
	}

	@Override
	public XmElementPO getElement() {
		return element;
	}

	public void setElement(final XmElementPO element) {
		this.element = element;
	}

	@Override
	public Long getDomainId() {
		return element == null ? null : element.getDomainId();
	}

	@Override
	public String getUuid() {
		return element == null ? null : element.getUuid();
	}

	@Override
	public Long getParentId() {
		return parentId;
	}

	@Override
	public void setParentId(final Long parentId) {
		// Old value first, then assignment: changed must receive the value being replaced, and
		// swapping the two lines would pass the new value as the old one.
		changed(F_PARENT, this.parentId);
		this.parentId = parentId;
	}

	@Override
	public ElementKind getElementKind() {
		return ElementKind.get(elementKindImpl);
	}

	@Override
	public void setElementKind(final ElementKind elementKind) {
		// The old kind is passed as the ElementKind enum, not as the stored short.
		changed(F_ELEMENT_KIND, getElementKind());
		this.elementKindImpl = (short) elementKind.getValue();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(final String name) {
		changed(F_NAME, this.name);
		this.name = name;
	}

	@Override
	public long getLastWriteDate() {
		return lastWriteDate;
	}

	@Override
	public void setLastWriteDate(final long lastWriteDate) {
		changed(F_LAST_WRITE_DATE, this.lastWriteDate);
		this.lastWriteDate = lastWriteDate;
	}

	@Override
	public String getLastWriteBy() {
		return lastWriteBy;
	}

	@Override
	public void setLastWriteBy(final String lastWriteBy) {
		changed(F_LAST_WRITE_BY, this.lastWriteBy);
		this.lastWriteBy = lastWriteBy;
	}

	/** The lock counter is the element's. */
	@Override
	public short getLockv() {
		// The counter lives in the element row, so all versions of one element share it; without
		// an element the result is 0.
		return element == null ? 0 : element.getLockv();
	}

	@Override
	public void setLockv(final short lockv) {
		// Writes the element row, records no feature and needs the element to be set.
		element.setLockv(lockv);
	}

	@Override
	public boolean isConflicted() {
		return conflicted;
	}

	@Override
	public void setConflicted(final boolean conflicted) {
		changed(F_CONFLICTED, this.conflicted);
		this.conflicted = conflicted;
	}

	@Override
	public boolean isGeneric() {
		return generic;
	}

	@Override
	public void setGeneric(final boolean generic) {
		changed(F_GENERIC, this.generic);
		this.generic = generic;
	}

	@Override
	public boolean isDeprecated() {
		return deprecated;
	}

	@Override
	public void setDeprecated(final boolean deprecated) {
		changed(F_DEPRECATED, this.deprecated);
		this.deprecated = deprecated;
	}

	@Override
	public Confidentiality getConfidentiality() {
		return Confidentiality.get(confidentialityImpl);
	}

	@Override
	public void setConfidentiality(final Confidentiality confidentiality) {
		// Same pattern as the kind: the old value is the Confidentiality enum decoded from the
		// stored short, and the cast back keeps only 16 bits.
		changed(F_CONFIDENTIALITY, getConfidentiality());
		this.confidentialityImpl = (short) confidentiality.getValue();
	}

	@Override
	public String getStereoValSerialized() {
		return stereoValSerialized;
	}

	@Override
	public void setStereoValSerialized(final String stereoValSerialized) {
		changed(F_STEREO_VALUES, this.stereoValSerialized);
		this.stereoValSerialized = stereoValSerialized;
	}

	@Override
	public String getStereoValSha1() {
		return stereoValSha1;
	}

	@Override
	public void setStereoValSha1(final String stereoValSha1) {
		// No feature id here, because signatures are derived data that updateSha1 overwrites from
		// stereoValSerialized.
		this.stereoValSha1 = stereoValSha1;
	}

	@Override
	public String getDescriptionSerialized() {
		return descriptionSerialized;
	}

	@Override
	public void setDescriptionSerialized(final String descriptionSerialized) {
		changed(F_DESCRIPTION, this.descriptionSerialized);
		this.descriptionSerialized = descriptionSerialized;
	}

	@Override
	public String getDescriptionSha1() {
		return descriptionSha1;
	}

	@Override
	public void setDescriptionSha1(final String descriptionSha1) {
		this.descriptionSha1 = descriptionSha1;
	}

	public String getPublishComment() {
		return publishComment;
	}

	public void setPublishComment(final String publishComment) {
		// Only the version has a publish comment, so IElementVersionPO does not expose it and a
		// detail cannot forward it.
		changed(F_PUBLISH_COMMENT, this.publishComment);
		this.publishComment = publishComment;
	}

	@Override
	public Long getIconStereotypeId() {
		return iconStereotypeId;
	}

	@Override
	public void setIconStereotypeId(final Long iconStereotypeId) {
		changed(F_ICON_STEREOTYPE, this.iconStereotypeId);
		this.iconStereotypeId = iconStereotypeId;
	}

	@Override
	protected void updateSha1() {
		// Recomputes both signatures from their serialized columns with signatureOf; XmPackagePO
		// signs its own column in its own updateSha1.
		stereoValSha1 = signatureOf(stereoValSerialized);
		descriptionSha1 = signatureOf(descriptionSerialized);
	}

	@Override
	public String toString() {
		// Shows the key and name and does not need the element.
		return "XmElementVersionPO(" + id + ", " + name + ")";
	}
}
