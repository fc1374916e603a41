/*
 * Stateless local EJB that carries out model changes for a session. Each call builds a new
 * ModelWriter bound to the injected ModelAPILocal and uses the session's current entity manager
 * for direct persistence work. Most operations let the writer apply all changes and then flush
 * once, so the database writes happen before the call returns. Inconsistency records are removed
 * by bulk JPQL deletes over partitions of element ids, limited to the given configuration and
 * picker ids. Empty inputs return early without any work.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ChangeModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.ElementImpl;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;

/**
 * The change model API bean: stores model changes through the current entity manager of the
 * session.
 */
@Stateless(name = "ChangeModelAPI")
@Local(ChangeModelAPILocal.class)
@EJB(name = "java:global/exam/ChangeModelAPILocal", beanInterface = ChangeModelAPILocal.class, beanName = "ChangeModelAPI")
public class ChangeModelAPI implements ChangeModelAPILocal {

	/**
	 * Looked up by its global JNDI name and handed to every ModelWriter.
	 */
	@EJB(lookup = "java:global/exam/ModelAPILocal")
	private ModelAPILocal modelAPI;

	/**
	 * A new writer per call, so the stateless bean keeps no writer state between calls.
	 */
	private ModelWriter writer(String sessionId) {
		return new ModelWriter(sessionId, modelAPI);
	}

	private static EntityManager em(String sessionId) {
		return ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
	}

	@Override
	public List<IElement> save(String sessionId, SaveContext saveContext) {
		// An empty context returns a new, modifiable empty list and never creates a writer.
		if (saveContext.isEmpty()) {
			return new ArrayList<>();
		}
		// The second argument is true here and false in saveOnImport; that flag is the only
		// difference between the two methods.
		return writer(sessionId).save(saveContext, true);
	}

	@Override
	public List<IElement> saveOnImport(String sessionId, SaveContext saveContext) {
		if (saveContext.isEmpty()) {
			return new ArrayList<>();
		}
		return writer(sessionId).save(saveContext, false);
	}

	@Override
	public void saveThenDelete(String sessionId, SaveContext saveContext, Set<Long> elementIdsToDelete) {
		ModelWriter writer = writer(sessionId);
		// Saving comes first, so the deletion works on the saved state; the saved elements are not
		// returned.
		if (!saveContext.isEmpty()) {
			writer.save(saveContext, true);
		}
		if (elementIdsToDelete != null && !elementIdsToDelete.isEmpty()) {
			// The ids are expanded by withContained and copied into a LinkedHashSet, which drops
			// duplicates but keeps the writer's order; the save context's versioning flag is
			// reused for the deletion.
			writer.deleteVersions(new LinkedHashSet<>(writer.withContained(elementIdsToDelete)),
					saveContext.isIgnoreVersioning());
			em(sessionId).flush();
		}
	}

	@Override
	public void modifyPOs(String sessionId, Collection<? extends IElementVersionPO> pos) {
		ModelWriter writer = writer(sessionId);
		for (IElementVersionPO po : pos) {
			writer.modify(po);
		}
		// One flush after all modifications, instead of one per PO.
		em(sessionId).flush();
	}

	@Override
	public void modifySOs(String sessionId, List<? extends ModifySOData<?>> modifySOData) {
		ModelWriter writer = writer(sessionId);
		for (ModifySOData<?> data : modifySOData) {
			writer.modifySO(data, true);
		}
		em(sessionId).flush();
	}

	@Override
	public IElement modifyAttachmentBlob(String sessionId, XmAttachmentPO attachment, XmSharedReadonlyBlobPO newBlob,
			XmSharedReadonlyBlobPO oldBlob, SaveContext saveContext) {
		EntityManager em = em(sessionId);
		// The new blob is persisted only if no blob with its id is stored yet, so a blob that was
		// found rather than created is not persisted a second time.
		if (newBlob != null && em.find(XmSharedReadonlyBlobPO.class, Long.valueOf(newBlob.getId())) == null) {
			em.persist(newBlob);
		}
		// Adds the attachment to the caller's save context, so the context passed in is changed.
		saveContext.addModifyElement(attachment);
		List<IElement> saved = writer(sessionId).save(saveContext, true);
		// After the save, the old blob is removed only if no attachment refers to it any more, and
		// that removal is flushed at once.
		if (oldBlob != null) {
			XmSharedReadonlyBlobPO stored = em.find(XmSharedReadonlyBlobPO.class, Long.valueOf(oldBlob.getId()));
			if (stored != null && stored.getReferringAttachments().isEmpty()) {
				em.remove(stored);
				em.flush();
			}
		}
		// Returns the saved element whose id equals the attachment's element id; if the save did
		// not return it, a new ElementImpl takes its element and version from the attachment.
		for (IElement element : saved) {
			if (element.getPOId().longValue() == attachment.getElement().getId()) {
				return element;
			}
		}
		return new ElementImpl(attachment);
	}

	@Override
	public void createRelations(String sessionId, List<XmElementRelationPO> relations) {
		ModelWriter writer = writer(sessionId);
		for (XmElementRelationPO relation : relations) {
			writer.createRelation(relation);
		}
		em(sessionId).flush();
	}

	@Override
	public void deleteRelations(String sessionId, List<IdRelation> relationIds) {
		ModelWriter writer = writer(sessionId);
		for (IdRelation id : relationIds) {
			writer.deleteRelation(id);
		}
		em(sessionId).flush();
	}

	@Override
	public void destroyElements(String sessionId, Collection<Long> elementIds) {
		// Null or empty ids skip the writer entirely.
		if (elementIds != null && !elementIds.isEmpty()) {
			writer(sessionId).destroyElements(elementIds);
		}
	}

	@Override
	public void deleteProblems(String sessionId, Collection<Long> elementIds, Collection<Long> configOrPickerIds) {
		// Both an element restriction and a configuration or picker restriction are required; if
		// either is missing nothing is deleted, so the delete never runs unrestricted.
		if (elementIds == null || elementIds.isEmpty() || configOrPickerIds == null || configOrPickerIds.isEmpty()) {
			return;
		}
		EntityManager em = em(sessionId);
		// ModelElement.partition splits the element ids, with one bulk delete per part, while the
		// configuration and picker ids are bound as one whole list in every query.
		for (List<Long> part : ModelElement.partition(elementIds)) {
			em.createQuery("delete from XmModelInconsistencyPO m where m.elementId in (:ids)" //$NON-NLS-1$
					+ " and m.configOrPickerId in (:configs)").setParameter("ids", part) //$NON-NLS-1$ //$NON-NLS-2$
					.setParameter("configs", new ArrayList<>(configOrPickerIds)).executeUpdate(); //$NON-NLS-1$
		}
	}

	@Override
	public void deleteProblemsInCurrentConfig(String sessionId, Collection<Long> elementIds) {
		Set<Long> configOrPickerIds = new LinkedHashSet<>();
		// Scope is the current configuration's id, if there is one, plus the ids of all version
		// pickers of the caller context; an empty scope makes deleteProblems return without
		// deleting anything.
		Long configId = CallerContext.getCurrentModelConfigurationId();
		if (configId != null) {
			configOrPickerIds.add(configId);
		}
		for (VersionPicker picker : CallerContext.getVersionPickers()) {
			configOrPickerIds.add(Long.valueOf(picker.getId()));
		}
		deleteProblems(sessionId, elementIds, configOrPickerIds);
	}
}
