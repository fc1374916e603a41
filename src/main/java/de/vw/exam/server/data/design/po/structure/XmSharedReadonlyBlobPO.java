/*
 * Maps a stored binary content together with its size, its signature and the attachments that
 * point at it. The bytes are marked for lazy fetching and handed out as a java.sql.Blob. The size
 * is derived from the byte array whenever the content is set.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.sql.rowset.serial.SerialBlob;

/**
 * A binary content (XMSHAREDBLOB) that never changes once stored: attachments and generated code
 * with equal content share one blob, found by the signature (SHA1 column) of the content.
 */
@Entity
@Table(name = "XMSHAREDBLOB")
public class XmSharedReadonlyBlobPO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "ID")
	private long id;

	@Basic(fetch = FetchType.LAZY)
	@Column(name = "CONTENT", columnDefinition = "bytea")
	private byte[] content;

	@Column(name = "CONTENTSIZE", nullable = false)
	private long contentSize;

	@Column(name = "CONTENTSHA1", length = 1000)
	private String contentSha1;

	/**
	 * Inverse side, mapped by the attachments' content field; the list is never null for objects
	 * built here.
	 */
	@OneToMany(mappedBy = "content")
	private List<XmAttachmentPO> referringAttachments = new ArrayList<>();

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	/**
	 * @return the content, null when none is stored
	 * @throws SQLException when the content cannot be wrapped
	 */
	public Blob getContent() throws SQLException {
		// Wraps the stored bytes in a new SerialBlob on every call; null content gives null, not
		// an empty blob.
		return content == null ? null : new SerialBlob(content);
	}

	/** Sets the content and its size. */
	public void setContent(final byte[] content) {
		this.content = content;
		// Keeps contentSize in step with the bytes: 2048 bytes give 2048, and null gives 0. The
		// signature is not touched here.
		this.contentSize = content == null ? 0 : content.length;
	}

	public long getContentSize() {
		return contentSize;
	}

	/** @return the signature of the content */
	public String getContentSha1() {
		return contentSha1;
	}

	public void setContentSha1(final String contentSha1) {
		this.contentSha1 = contentSha1;
	}

	/** @return the attachments whose content this is */
	public List<XmAttachmentPO> getReferringAttachments() {
		return referringAttachments;
	}

	/** The attachment no longer refers to this content. */
	public void removeFromReferringAttachments(final XmAttachmentPO attachment) {
		// Changes only this in-memory list; as the mappedBy side, it does not alter the
		// attachment's stored reference.
		referringAttachments.remove(attachment);
	}
}
