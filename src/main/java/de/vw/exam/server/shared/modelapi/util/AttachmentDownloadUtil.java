/*
 * Reads an attachment's stored blob completely into memory and hands it out either as a byte
 * stream or as UTF-8 text. Both public methods go through the private download, so missing content
 * and read failures behave the same for each.
 */
package de.vw.exam.server.shared.modelapi.util;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Reads the content of attachments (files, scripts, expressions stored as attachments).
 */
public class AttachmentDownloadUtil {

	/** the model API */
	protected final IModelAPI modelApi;

	/**
	 * @param aModelApi
	 *            the model API
	 */
	public AttachmentDownloadUtil(final IModelAPI aModelApi) {
		this.modelApi = aModelApi;
	}

	/**
	 * @param attachment
	 *            the attachment
	 * @return its content; empty if it has none
	 */
	public InputStream downloadAsStream(final XmAttachmentPO attachment) {
		return new ByteArrayInputStream(download(attachment));
	}

	/**
	 * @param attachment
	 *            the attachment
	 * @return its content as UTF-8 text; empty if it has none
	 */
	public String downloadAsString(final XmAttachmentPO attachment) {
		// This String constructor replaces byte sequences that are not valid UTF-8 instead of
		// rejecting them.
		return new String(download(attachment), StandardCharsets.UTF_8);
	}

	private static byte[] download(final XmAttachmentPO attachment) {
		final XmSharedReadonlyBlobPO blob = attachment.getContent();
		// A missing blob record, or a record without a blob, yields an empty array, so callers get
		// an empty stream or an empty string, never null.
		if (blob == null) {
			return new byte[0];
		}
		try {
			final Blob content = blob.getContent();
			if (content == null) {
				return new byte[0];
			}
			// try-with-resources closes the blob stream even when reading fails.
			try (InputStream in = content.getBinaryStream()) {
				return in.readAllBytes();
			}
		} catch (final SQLException | IOException e) {
			// SQL and I/O failures both become an unchecked ServerInternalErrorException that
			// names the attachment and keeps the original exception as its cause.
			throw new ServerInternalErrorException("Cannot read the content of the attachment", attachment.getName(), e); //$NON-NLS-1$
		}
	}
}
