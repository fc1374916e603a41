/*
 * Maps an attachment to an entity holding its stored kind code, file type, script group, the
 * element kinds it applies to and a lazily loaded shared content blob. A named query returns the
 * ids of attachments with one stored kind code whose versions are picked, and not deleted, by any
 * of the given pickers. The element kinds are kept in one comma-separated column of enum values
 * and decoded into a fresh set on every read. As with the other details, each setter records the
 * old value before overwriting it.
 */
package de.vw.exam.server.data.design.po.modeldoc;

import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;
import de.vw.exam.server.data.design.po.types.XmAttachmentKind;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Collection;
import java.util.EnumSet;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

/**
 * An attachment (XMELMTATTACHMENT): a file, script or library whose content is a shared blob.
 */
@Entity
@Table(name = "XMELMTATTACHMENT")
@NamedQuery(name = "XmAttachmentPO.getAllScripts", query = "SELECT A.id FROM XmAttachmentPO A, XmVersionPickedElementPO P"
		+ " WHERE P.id.elementId = A.id.elementId AND P.branchId = A.id.branchId AND P.versionId = A.id.versionId"
		+ " AND P.id.pickerId IN (:pickerId) AND P.deleted IS NULL AND A.attachmentTypeImpl = 2")
public class XmAttachmentPO extends XmElementDetailPO {

	/** Feature ids recorded by {@link #getChangedFeatures()}. */
	public static final int F_ATTACHMENT_TYPE = 5, F_FILE_TYPE = 6, F_SCRIPT_GROUP = 7, F_APPLICABLE_TO = 8, F_CONTENT_MAY_CONTAIN_REFERENCES = 9, F_CONTENT = 10;

	@Column(name = "ATTACHMENTTYPE")
	private Short attachmentTypeImpl;

	@Column(name = "FILETYPE", length = 255)
	private String fileType;

	@Column(name = "SCRIPTGROUP", length = 1000)
	private String scriptGroup;

	/**
	 * Comma-separated enum values with no spaces, as written by setApplicableTo; null and the
	 * empty string both mean no kinds.
	 */
	@Column(name = "APPLICABLETO", length = 4000)
	private String applicableToImpl;

	@Column(name = "CONTENTMAYCONTAINREFS", nullable = false)
	private boolean contentMayContainReferences;

	/**
	 * The blob may be shared by many attachments, so the link is many-to-one and is loaded only
	 * when first accessed.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "CONTENTID")
	private XmSharedReadonlyBlobPO content;

	public XmAttachmentKind getAttachmentType() {
		return attachmentTypeImpl == null ? null : XmAttachmentKind.get(attachmentTypeImpl.intValue());
	}

	public void setAttachmentType(final XmAttachmentKind attachmentType) {
		changed(F_ATTACHMENT_TYPE, getAttachmentType());
		this.attachmentTypeImpl = attachmentType == null ? null : Short.valueOf((short) attachmentType.getValue());
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(final String fileType) {
		changed(F_FILE_TYPE, getFileType());
		this.fileType = fileType;
	}

	public String getScriptGroup() {
		return scriptGroup;
	}

	public void setScriptGroup(final String scriptGroup) {
		changed(F_SCRIPT_GROUP, getScriptGroup());
		this.scriptGroup = scriptGroup;
	}

	/** @return the element kinds this applies to, empty if none are stored */
	public EnumSet<ElementKind> getApplicableTo() {
		// Each call builds a new set, so changing the returned set never changes the stored
		// column.
		EnumSet<ElementKind> result = EnumSet.noneOf(ElementKind.class);
		if (applicableToImpl != null && !applicableToImpl.isEmpty()) {
			for (String value : applicableToImpl.split(",")) {
				// A part that is not a decimal integer makes parseInt throw NumberFormatException.
				result.add(ElementKind.get(Integer.parseInt(value)));
			}
		}
		return result;
	}

	/** @param applicableTo the element kinds this applies to, null for none */
	public void setApplicableTo(final Collection<ElementKind> applicableTo) {
		// The old value is recorded as the decoded set, not as the raw column text.
		changed(F_APPLICABLE_TO, getApplicableTo());
		// Null stores SQL NULL, while an empty collection stores the empty string; both read back
		// as an empty set.
		if (applicableTo == null) {
			this.applicableToImpl = null;
			return;
		}
		StringBuilder sb = new StringBuilder();
		// EnumSet.copyOf throws on an empty collection that is not an EnumSet, so an empty input
		// is replaced first. The copy also drops duplicates and orders kinds by declaration, so
		// equal sets always produce the same string.
		for (ElementKind kind : EnumSet.copyOf(applicableTo.isEmpty() ? EnumSet.noneOf(ElementKind.class) : applicableTo)) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(kind.getValue());
		}
		this.applicableToImpl = sb.toString();
	}

	public boolean isContentMayContainReferences() {
		return contentMayContainReferences;
	}

	public void setContentMayContainReferences(final boolean contentMayContainReferences) {
		// The old value passes through autoboxing, so it is recorded as a Boolean.
		changed(F_CONTENT_MAY_CONTAIN_REFERENCES, isContentMayContainReferences());
		this.contentMayContainReferences = contentMayContainReferences;
	}

	public XmSharedReadonlyBlobPO getContent() {
		return content;
	}

	public void setContent(final XmSharedReadonlyBlobPO content) {
		changed(F_CONTENT, getContent());
		this.content = content;
	}
}
