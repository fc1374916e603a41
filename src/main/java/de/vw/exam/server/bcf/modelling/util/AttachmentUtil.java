/*
 * Stores new content for an attachment and updates its outgoing ATTACHMENT_REFERS relations in the
 * same save. Both public upload overloads turn their input (a stream, or a string encoded as
 * UTF-8) into a shared read-only blob through the model API's find-or-create call. They then pass
 * it to a private step that swaps the attachment's content, detaches the attachment from a
 * previous blob it no longer uses, and persists through the change model API. Reads go through the
 * inherited modelApi and writes through changeModelApi, and both come from the same
 * HasChangeModelAPI holder.
 */
package de.vw.exam.server.bcf.modelling.util;

import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.GetBlobResult;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.core.signature.ZipStreamReplacingSignaturesOfPythonFiles;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;
import de.vw.exam.server.data.design.signature.SignatureGenerator;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.modelapi.util.AttachmentDownloadUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AttachmentUtil extends AttachmentDownloadUtil {

	// -----------------------------------------------------------

	protected IChangeModelAPI changeModelApi;

	// -----------------------------------------------------------

	public AttachmentUtil(HasChangeModelAPI hasChangeModelAPI) {
		// The superclass receives the read API; the change API is kept in this class for the write
		// calls in the private uploadAttachment.
		super(hasChangeModelAPI.modelAPI());
		changeModelApi = hasChangeModelAPI.changeModelAPI();
	}

	// -----------------------------------------------------------

	public IElement uploadAttachment(XmAttachmentPO attachment, InputStream is, Collection<Long> referencedPOIds) throws IOException {
		InputStream blobStream = is;
		// Only LIB_MODULE attachments have their stream wrapped so that signatures of Python files
		// in the zip are replaced; all other kinds are stored as received.
		if (attachment.getElementKind() == ElementKind.LIB_MODULE) {
			try {
				blobStream = new ZipStreamReplacingSignaturesOfPythonFiles(is, SignatureGenerator.getDefault());
			} catch (GeneralSecurityException e) {
				// The checked security failure is rethrown as IOException with its cause, so this
				// overload declares a single exception type.
				throw new IOException("Cannot use default SignatureGenerator: " + e.getMessage(), e);
			}
		}
		// The result may be an existing blob rather than a new one; the private step below relies
		// on isNewBlob and on blob ids to tell these cases apart.
		GetBlobResult newBlob = modelApi.findOrCreateXmSharedReadonlyBlobPO(blobStream, new FullNameModelAPIFetcher(modelApi, attachment));
		return uploadAttachment(attachment, newBlob, referencedPOIds);
	}

	public IElement uploadAttachment(XmAttachmentPO attachment, String content, Collection<Long> referencedPOIds) {
		GetBlobResult newBlob = modelApi.findOrCreateXmSharedReadonlyBlobPO(content, StandardCharsets.UTF_8,
				new FullNameModelAPIFetcher(modelApi, attachment));
		return uploadAttachment(attachment, newBlob, referencedPOIds);
	}

	/**
	 * Takes the relation diff, prepares the attachment for modification, points it at the new blob
	 * and then saves; returns null when the content stays on the same blob.
	 */
	private IElement uploadAttachment(XmAttachmentPO attachment, GetBlobResult newBlob, Collection<Long> referencedPOIds) {
		String sessionId = CallerContext.getSessionIdWithModel();
		XmSharedReadonlyBlobPO oldBlob = attachment.getContent();

		// The relation diff is computed from the attachment's stored ATTACHMENT_REFERS relations
		// and is saved on both branches below, whether or not the blob changed.
		SaveContext relationsToModify = getRelationsToModify(IdUtilPO.asPO(attachment), referencedPOIds);
		PreparePOModification.prepare(sessionId, attachment);

		attachment.setContent(newBlob.getSharedReadOnlyBlob());

		// The old blob is null when the attachment had no content before. Otherwise this
		// attachment is removed from its referrers when the content moves to a different blob.
		if (oldBlob != null && newBlob.getSharedReadOnlyBlob().getId() != oldBlob.getId()) {
			oldBlob.removeFromReferringAttachments(attachment);
		}

		IElement modifiedAttachment = null;

		// A different blob, or no previous content, goes through modifyAttachmentBlob together
		// with the relation changes; the same blob id only saves the relation changes.
		if (oldBlob == null || newBlob.getSharedReadOnlyBlob().getId() != oldBlob.getId()) {
			XmSharedReadonlyBlobPO newBlobPO = null;
			XmSharedReadonlyBlobPO oldBlobPO = oldBlob;
			// newBlobPO is passed only when the blob was just created; a reused existing blob is
			// passed as null. The old blob is always passed, and it is null for an attachment that
			// had no content.
			if (newBlob.isNewBlob()) {
				newBlobPO = newBlob.getSharedReadOnlyBlob();
			}

			modifiedAttachment = changeModelApi.modifyAttachmentBlob(sessionId, attachment, newBlobPO, oldBlobPO, relationsToModify);
		} else {
			changeModelApi.save(sessionId, relationsToModify);
		}

		return modifiedAttachment;
	}

	/**
	 * Diffs wanted targets against existing relations. Example: existing targets {1,2} and wanted
	 * {2,3} keep the relation to 2, delete the one to 1 and create one to 3. With null input
	 * nothing is wanted, so every existing relation is deleted, and duplicate ids collapse in the
	 * set.
	 */
	private SaveContext getRelationsToModify(Long attachId, Collection<Long> poIdsToRefer) {
		SaveContext saveContext = new SaveContext();
		Set<Long> poIdsToCreate = (poIdsToRefer != null) ? new HashSet<>(poIdsToRefer) : new HashSet<>();

		RelationKind attachRefers = RelationKind.ATTACHMENT_REFERS;
		// The query uses NULLID_PO as the target; each relation's actual target is read in the
		// loop below.
		List<XmElementRelationPO> existing = modelApi.findRelation(attachId, IdUtil.NULLID_PO, attachRefers);

		List<XmElementRelationPO> relationsToDelete = new ArrayList<>(existing.size());
		for (XmElementRelationPO relation : existing) {
			Long referredPOId = IdUtilPO.toAsPO(relation);
			// remove returns true for a target that is still wanted: that relation is kept and the
			// id leaves the create set, so only new targets remain after the loop.
			if (!poIdsToCreate.remove(referredPOId)) {
				relationsToDelete.add(relation);
			}
		}

		for (Long poId : poIdsToCreate) {
			XmElementRelationPO createRelation = modelApi.createRelation(attachId, attachRefers, poId);
			saveContext.addNewRelation(createRelation);
		}

		saveContext.addRelationsToDelete(relationsToDelete);
		return saveContext;
	}

	/**
	 * Size of the blob the attachment points to, or 0 when it has no content.
	 */
	public static long getDatabaseSizeOfAttachment(XmAttachmentPO attachmentPO) {
		long fileSize = 0;
		XmSharedReadonlyBlobPO blob = attachmentPO.getContent();
		if (blob != null) {
			fileSize = blob.getContentSize();
		}
		return fileSize;
	}

	// -----------------------------------------------------------
}
