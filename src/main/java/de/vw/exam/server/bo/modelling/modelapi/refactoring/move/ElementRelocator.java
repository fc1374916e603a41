/*
 * Relocates elements under a new parent and records every change in one SaveContext instead of
 * writing it. Each public method first rejects moving an element below itself, then splits the ids
 * by model domain. Elements staying in the new parent's domain get a prepared PO with the new
 * parent id and a free name. The others go through the ElementCopier: its copies are added to the
 * context, and the originals with their contents are listed for deletion. After a copy/delete,
 * referToCopies uses the copier's id map from original to copy to point other elements' relations
 * and serialized references at the copies.
 */
package de.vw.exam.server.bo.modelling.modelapi.refactoring.move;

import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.impl.ModelElement;
import de.vw.exam.server.common.modelling.util.NameCreatorUtil;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.shared.common.FullNameStringFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Moves elements below a new parent. Inside one model domain an element keeps its id and only
 * changes its parent; into another domain it is copied (new ids) and the original is deleted in the
 * current configuration ("copy/delete"). The changes are collected in {@link #saveContext()}.
 */
public class ElementRelocator {

	/**
	 * Session whose model is read; each PO this class changes is prepared for modification with
	 * it.
	 */
	private final String sessionId;
	private final ModelElement me;
	/**
	 * Shared by all calls on this instance, so the changes of several moves collect here until
	 * they are saved.
	 */
	private final SaveContext saveContext = new SaveContext();
	/**
	 * Holds the id map from originals to copies that referToCopies reads after a copy.
	 */
	private final ElementCopier copier;

	/**
	 * The relocator needs neither the caller's rights nor the version configuration access: the
	 * write rights on the changed elements are checked when the context is saved
	 * ({@link de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI#save}).
	 *
	 * @param sessionId session id with model
	 * @param modelElement reading access
	 * @param authAccess rights of the caller (not used)
	 * @param versionConfigAPI version configuration access (not used)
	 * @param skipRightsCheck whether the caller's write rights are not checked (not used)
	 */
	public ElementRelocator(String sessionId, ModelElement modelElement, AuthAccess authAccess,
			IVersionConfigAPI versionConfigAPI, boolean skipRightsCheck) {
		this.sessionId = sessionId;
		this.me = modelElement;
		this.copier = new ElementCopier(sessionId, modelElement);
	}

	/**
	 * @return the changes of the relocations done so far
	 */
	public SaveContext saveContext() {
		return saveContext;
	}

	/**
	 * An unknown element id throws NonExistentElementException instead of giving null, so callers
	 * never handle a missing version.
	 */
	private XmElementVersionPO version(Long id) {
		XmElementVersionPO v = me.findVersion(id);
		if (v == null) {
			throw new NonExistentElementException(id);
		}
		return v;
	}

	/**
	 * @return names for the moved elements, unique among the children of the new parent
	 */
	private Map<Long, String> uniqueNames(XmElementVersionPO newParent, Collection<XmElementVersionPO> moved,
			boolean sourcesLeave) {
		// Names of siblings under the new parent count as taken. Each moved name that clashes is
		// replaced by NameCreatorUtil.calculateFreeName and is then marked taken itself, so two
		// moved elements with the same name also end up different. The result is keyed by element
		// id in the order of moved, and null names stay null.
		Set<String> taken = new HashSet<>();
		Set<Long> movedIds = new HashSet<>();
		if (sourcesLeave) {
			// the moved elements leave their place: their own names are free
			for (XmElementVersionPO v : moved) {
				movedIds.add(Long.valueOf(v.getId().getElementId()));
			}
		}
		for (XmElementVersionPO sibling : me.findPickedVersions(" and v.PARENTID in (:ids)", //$NON-NLS-1$
				java.util.Collections.singleton(Long.valueOf(newParent.getId().getElementId())), null, false)) {
			// Example: moving element A within its current parent with sourcesLeave skips A's own
			// sibling entry, so A keeps its name instead of being renamed against itself.
			if (!movedIds.contains(Long.valueOf(sibling.getId().getElementId())) && sibling.getName() != null) {
				taken.add(sibling.getName());
			}
		}
		Map<Long, String> result = new LinkedHashMap<>();
		for (XmElementVersionPO v : moved) {
			String name = v.getName();
			if (name != null) {
				name = NameCreatorUtil.calculateFreeName(name, taken);
				taken.add(name);
			}
			result.put(Long.valueOf(v.getId().getElementId()), name);
		}
		return result;
	}

	private void checkNotBelowItself(XmElementVersionPO newParent, Collection<Long> ids) {
		Set<Long> moved = new HashSet<>(ids);
		Set<Long> seen = new HashSet<>();
		// Walks up from the new parent itself through getParentId to the root; the move would make
		// a cycle if the new parent or any ancestor is a moved element. Example: moving 5 below 9,
		// where 9's parent is 7 and 7's parent is 5, visits 9, 7, 5 and throws at 5.
		Long id = Long.valueOf(newParent.getId().getElementId());
		// The seen set ends the walk if the parent chain loops back on itself.
		while (id != null && seen.add(id)) {
			if (moved.contains(id)) {
				throw new OperationNotPossibleException(RejectedOperation.SAVE,
						new FullNameStringFetcher(newParent.getName()), "An element cannot be moved below itself"); //$NON-NLS-1$
			}
			id = me.getParentId(id);
		}
	}

	/**
	 * Moves the elements below the parent: within the parent's domain by changing the parent,
	 * else by copy/delete.
	 *
	 * @param copyDelete whether copy/delete is used also within the domain
	 */
	public void move(XmElementVersionPO newParent, List<Long> elementIds, boolean copyDelete,
			IJobProgressMonitor monitor) {
		// Runs before any version is loaded or changed, so a rejected move leaves the save context
		// untouched.
		checkNotBelowItself(newParent, elementIds);
		Long targetDomain = newParent.getElement().getDomainId();
		Set<Long> sameDomain = new java.util.LinkedHashSet<>();
		Set<Long> otherDomain = new java.util.LinkedHashSet<>();
		// Every version is loaded here, so an unknown id throws before anything is added to the
		// save context; with copyDelete set, every id takes the copy/delete path.
		for (Long id : elementIds) {
			XmElementVersionPO v = version(id);
			if (!copyDelete && java.util.Objects.equals(v.getElement().getDomainId(), targetDomain)) {
				sameDomain.add(id);
			} else {
				otherDomain.add(id);
			}
		}
		if (!sameDomain.isEmpty()) {
			List<XmElementVersionPO> moved = new ArrayList<>();
			for (Long id : sameDomain) {
				moved.add(version(id));
			}
			// sourcesLeave is true because these elements leave their old place, so their own
			// current names do not block them.
			Map<Long, String> names = uniqueNames(newParent, moved, true);
			for (XmElementVersionPO v : moved) {
				// Cancellation is checked before each element is changed.
				monitor.checkCancel();
				Long id = Long.valueOf(v.getId().getElementId());
				// The detail PO is changed when the kind has one, otherwise the bare version; it
				// is prepared before the setters run.
				XmElementDetailPO detail = me.loadDetail(v);
				IElementVersionPO po = detail != null ? detail : v;
				PreparePOModification.prepare(sessionId, po);
				po.setParentId(Long.valueOf(newParent.getId().getElementId()));
				po.setName(names.get(id));
				saveContext.addModifyElement(po);
				monitor.worked(1);
			}
		}
		if (!otherDomain.isEmpty()) {
			// keepNames false and deleteSources true: the copies get free names, and the originals
			// are deleted and replaced as reference targets by their copies.
			copyDelete(newParent, otherDomain, false, true, monitor);
		}
	}

	/**
	 * Moves the elements below the parent keeping their ids and UUIDs, also into another domain:
	 * there they (with their contents) get a new version and are deleted in the current
	 * configuration's picker of their old domain.
	 */
	public void moveKeepingIds(XmElementVersionPO newParent, List<Long> elementIds, IJobProgressMonitor monitor) {
		checkNotBelowItself(newParent, elementIds);
		Long targetDomain = newParent.getElement().getDomainId();
		List<Long> sameDomain = new ArrayList<>();
		Set<Long> otherDomain = new java.util.LinkedHashSet<>();
		for (Long id : elementIds) {
			if (java.util.Objects.equals(version(id).getElement().getDomainId(), targetDomain)) {
				sameDomain.add(id);
			} else {
				otherDomain.add(id);
			}
		}
		if (!sameDomain.isEmpty()) {
			// Elements already in the target domain only change their parent, as move does with
			// copyDelete false.
			move(newParent, sameDomain, false, monitor);
		}
		if (!otherDomain.isEmpty()) {
			List<XmElementVersionPO> sources = new ArrayList<>();
			for (Long id : otherDomain) {
				sources.add(version(id));
			}
			// No referToCopies follows here, because the ids stay the same.
			copier.copyKeepingIds(otherDomain, newParent, uniqueNames(newParent, sources, true), saveContext, monitor);
			List<Long> toDelete = new ArrayList<>(otherDomain);
			// Everything the moved elements contain is deleted along with them in the old domain.
			for (IdObjBranchVersion contained : me.findContained(otherDomain)) {
				toDelete.add(Long.valueOf(contained.getElementId()));
			}
			saveContext.addVersionsToDelete(toDelete);
		}
	}

	/**
	 * Copies the elements with their contents below the parent and, if asked, deletes the
	 * originals in the current configuration.
	 *
	 * @param newParent version of the new parent
	 * @param elementIds the elements
	 * @param keepNames whether the copies keep their names even if a sibling has it
	 * @param deleteSources whether the originals (with their contents) are deleted
	 * @param monitor progress
	 */
	public void copyDelete(XmElementVersionPO newParent, Set<Long> elementIds, boolean keepNames,
			boolean deleteSources, IJobProgressMonitor monitor) {
		// The check applies only when the originals are deleted; copying an element below itself
		// while the original stays is allowed.
		if (deleteSources) {
			checkNotBelowItself(newParent, elementIds);
		}
		List<XmElementVersionPO> sources = new ArrayList<>();
		for (Long id : elementIds) {
			sources.add(version(id));
		}
		// When the originals stay, their names remain taken among the new parent's children; for
		// example, a copy of A into A's own parent gets a free name other than A.
		Map<Long, String> names = keepNames ? null : uniqueNames(newParent, sources, deleteSources);
		copier.copy(elementIds, newParent, names, saveContext, monitor);
		if (deleteSources) {
			List<Long> toDelete = new ArrayList<>(elementIds);
			// The delete list holds the elements and everything they contain, and the same list
			// tells referToCopies which ids are gone.
			for (IdObjBranchVersion contained : me.findContained(elementIds)) {
				toDelete.add(Long.valueOf(contained.getElementId()));
			}
			saveContext.addVersionsToDelete(toDelete);
			referToCopies(toDelete);
		}
	}

	/**
	 * Lets the other elements refer to the copies of moved (copied and deleted) elements, as they
	 * go on referring to an element moved within its domain: their relations to the originals go
	 * to the copies, and so do the references in their serialized contents (some relations follow
	 * from them). Referring versions the caller's configuration shows but may not change (another
	 * domain's baseline) keep theirs.
	 */
	private void referToCopies(Collection<Long> movedIds) {
		// Original element id to copy id, as filled by the copier during the preceding copy.
		Map<Long, Long> copies = copier.getIdMap();
		Set<Long> moved = new HashSet<>(movedIds);
		Map<Long, List<XmElementRelationPO>> byReferrer = new LinkedHashMap<>();
		// Of the relations findRelations returns for the moved ids, only those from an element
		// that stays and to an element with a copy are kept, grouped by the referring element.
		for (XmElementRelationPO relation : me.findRelations(null, movedIds, null)) {
			Long from = Long.valueOf(relation.getId().getFromElementId());
			if (!moved.contains(from) && copies.containsKey(Long.valueOf(relation.getId().getToElementId()))) {
				byReferrer.computeIfAbsent(from, k -> new ArrayList<>()).add(relation);
			}
		}
		Map<Long, XmElementVersionPO> versions = me.findVersionsByElementId(byReferrer.keySet(), false);
		for (Map.Entry<Long, List<XmElementRelationPO>> e : byReferrer.entrySet()) {
			XmElementVersionPO version = versions.get(e.getKey());
			VersionPicker picker = version == null ? null
					: CallerContext.getVersionPickerForDomain(version.getElement().getDomainId());
			// Skips referrers without a version, without a picker for their domain, or with a
			// picker that is not writable while the context does not ignore versioning.
			if (picker == null || !picker.isWritable() && !saveContext.isIgnoreVersioning()) {
				continue;
			}
			// A PO already in the save context, such as one whose parent move changed in this run,
			// is reused so both changes land on one object. A newly prepared PO is added only if a
			// reference in it changed.
			IElementVersionPO po = saveContext.getModifyElement(e.getKey());
			boolean prepared = po != null;
			if (po == null) {
				XmElementDetailPO detail = me.loadDetail(version);
				po = detail != null ? detail : version;
				PreparePOModification.prepare(sessionId, po);
			}
			boolean changed = copier.referToCopies(po);
			// The detail's own version object is scanned as well, since references may sit on
			// either.
			if (po instanceof XmElementDetailPO) {
				changed |= copier.referToCopies(((XmElementDetailPO) po).getElementVersion());
			}
			if (changed && !prepared) {
				saveContext.addModifyElement(po);
			}
			// Each relation is replaced rather than updated, since the target id is part of its
			// key. Example: with copies {5=40}, relation (12, b, v, 5, type) is deleted and (12,
			// b, v, 40, type) is added.
			for (XmElementRelationPO relation : e.getValue()) {
				IdRelation id = relation.getId();
				saveContext.addRelationToDelete(relation);
				saveContext.addNewRelation(new XmElementRelationPO(new IdRelation(id.getFromElementId(), id.getFromBranchId(),
						id.getFromVersionId(), copies.get(Long.valueOf(id.getToElementId())).longValue(), id.getRelationType())));
			}
		}
	}
}
