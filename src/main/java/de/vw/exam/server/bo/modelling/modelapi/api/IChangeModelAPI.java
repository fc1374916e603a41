/*
 * Declares the write side of the model API, and every method takes the session id of the caller.
 * Changes are collected in a SaveContext and stored in one call to save or saveOnImport; the
 * refactoring operations of IRefactorModelAPI only build such contexts, which the caller then
 * passes here. The remaining methods each write one kind of change directly, without a context:
 * modified POs or SOs, new or removed relations, destroyed elements and model problems.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;
import de.vw.exam.server.data.design.po.types.IdRelation;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Changing access to the model elements of the current model. All changes are written through the
 * current entity manager of the session; new element versions are picked by the caller's writable
 * version picker of their domain.
 */
public interface IChangeModelAPI {

	/**
	 * Stores everything the context holds: destroyed elements, deleted versions and relations first,
	 * then new elements, modified elements, modified SOs and new relations.
	 *
	 * @return the new, modified and SO-modified elements as stored, in this order
	 */
	List<IElement> save(String sessionId, SaveContext saveContext);

	/**
	 * Like {@link #save(String, SaveContext)} for model imports: new elements keep their UUIDs and
	 * lock versions are not checked.
	 */
	List<IElement> saveOnImport(String sessionId, SaveContext saveContext);

	/**
	 * Saves the context, then deletes the given elements in the current configuration.
	 */
	void saveThenDelete(String sessionId, SaveContext saveContext, Set<Long> elementIdsToDelete);

	/**
	 * Writes the modified POs.
	 */
	void modifyPOs(String sessionId, Collection<? extends IElementVersionPO> pos);

	/**
	 * Writes the modified SOs into their POs, checking the lock versions.
	 */
	void modifySOs(String sessionId, List<? extends ModifySOData<?>> modifySOData);

	/**
	 * Sets the new content blob of the attachment and saves the context with it.
	 *
	 * @param newBlob the blob to store, <code>null</code> if the content is an existing blob
	 * @param oldBlob a blob to remove, may be <code>null</code>
	 * @return the saved attachment
	 */
	IElement modifyAttachmentBlob(String sessionId, XmAttachmentPO attachment, XmSharedReadonlyBlobPO newBlob,
			XmSharedReadonlyBlobPO oldBlob, SaveContext saveContext);

	/**
	 * Stores new relations given as POs. IModelAPI.createRelation builds such a PO from the
	 * visible version of the source element without storing it, so one can be passed here.
	 */
	void createRelations(String sessionId, List<XmElementRelationPO> relations);

	/**
	 * Removes relations by their IdRelation ids, the same id type that IModelAPI.findRelation maps
	 * to the relation POs that exist.
	 */
	void deleteRelations(String sessionId, List<IdRelation> relationIds);

	/**
	 * Removes the elements with all their versions, relations and pickings from the model.
	 */
	void destroyElements(String sessionId, Collection<Long> elementIds);

	/**
	 * Deletes the model problems of the elements for the given configurations or pickers.
	 */
	void deleteProblems(String sessionId, Collection<Long> elementIds, Collection<Long> configOrPickerIds);

	/**
	 * Deletes the model problems of the elements for the current configuration and its pickers.
	 */
	void deleteProblemsInCurrentConfig(String sessionId, Collection<Long> elementIds);
}
