/*
 * Accumulates the changes of one operation in insertion-ordered maps and sets, so they can later
 * be stored together. Elements are keyed by their PO id and relations by their IdRelation, so a
 * repeated add replaces the earlier entry rather than duplicating it. The add methods keep the
 * buckets consistent with each other: modifying a new element keeps it new, and creating and
 * deleting the same relation cancel out. newIds records the xml ids of new elements and arguments
 * in order. add merges another context into this one, bucket by bucket, through the same rules.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.change;

import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the changes of one operation, to be stored together by
 * {@link de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI#save(String, SaveContext)}:
 * new elements, modified elements and SOs, new relations and relations to delete, element versions
 * to delete (in the current configuration) and elements to destroy (in the whole model).
 */
public class SaveContext {

	/**
	 * Keyed by the PO id from IdUtilPO.asPO; the LinkedHashMap keeps the order in which elements
	 * were first added, which newIds mirrors.
	 */
	private final Map<Long, IElementVersionPO> newElements = new LinkedHashMap<>();
	private final Map<Long, IElementVersionPO> modifyElements = new LinkedHashMap<>();
	/**
	 * Kept apart from the other element maps; addConvertElement checks neither of them, so a
	 * converted PO may also sit in newElements or modifyElements.
	 */
	private final Map<Long, IElementVersionPO> convertElements = new LinkedHashMap<>();
	/**
	 * A list, not a keyed map: two writes to the same PO both stay, each with its own lock
	 * version.
	 */
	private final List<ModifySOData<?>> modifySOData = new ArrayList<>();
	private final Map<IdRelation, XmElementRelationPO> newRelations = new LinkedHashMap<>();
	private final Map<IdRelation, XmElementRelationPO> relationsToDelete = new LinkedHashMap<>();
	private final Set<Long> versionsToDelete = new LinkedHashSet<>();
	private final Set<Long> elementsToDestroy = new LinkedHashSet<>();
	/**
	 * A list rather than a set; addNewElement appends only on the first put of an id, but
	 * addArgumentId appends without any duplicate check.
	 */
	private final List<String> newIds = new ArrayList<>();
	/**
	 * Sticky: once set by setIgnoreVersioning or merged in by add, nothing clears it.
	 */
	private boolean ignoreVersioning;

	/**
	 * Adds everything the other context holds.
	 */
	public void add(SaveContext other) {
		// Goes through the add methods rather than putAll, so new ids are recorded and relations
		// cancel against this context's opposite entries. The id loop below then skips ids already
		// recorded here.
		addNewElements(other.newElements.values());
		// Runs after the new elements, so an element new in either context stays new; for example,
		// other modifying id 5 while this has 5 as new updates newElements.
		addModifyElements(other.modifyElements.values());
		for (IElementVersionPO po : other.convertElements.values()) {
			addConvertElement(po);
		}
		// SO writes are appended as they are, so entries equal to this context's own stay twice.
		modifySOData.addAll(other.modifySOData);
		addNewRelations(other.newRelations.values());
		addRelationsToDelete(other.relationsToDelete.values());
		versionsToDelete.addAll(other.versionsToDelete);
		elementsToDestroy.addAll(other.elementsToDestroy);
		// A linear contains check per id, so each of the other context's argument ids appears at
		// most once after the merge.
		for (String id : other.newIds) {
			if (!newIds.contains(id)) {
				newIds.add(id);
			}
		}
		// OR keeps the flag if either context had it set.
		ignoreVersioning |= other.ignoreVersioning;
	}

	// ---------------------------------------------------------------------------------------------
	// elements

	/**
	 * Adds a new element (its version or detail PO, with the element PO set).
	 */
	public void addNewElement(IElementVersionPO po) {
		// put returns null only on the first add of this id, so repeated adds replace the PO but
		// record the xml id once.
		Long id = IdUtilPO.asPO(po);
		if (newElements.put(id, po) == null) {
			newIds.add(IdUtil.asXML(id));
		}
	}

	public void addNewElements(Collection<? extends IElementVersionPO> pos) {
		for (IElementVersionPO po : pos) {
			addNewElement(po);
		}
	}

	/**
	 * Adds a modified element; a new element of the context stays new.
	 */
	public void addModifyElement(IElementVersionPO po) {
		Long id = IdUtilPO.asPO(po);
		// An element already new here is updated inside newElements, so getUnmodifiableNewElements
		// still reports it and getUnmodifiableModifyElements does not. For example,
		// addNewElement(A, id 7) then addModifyElement(B, id 7) leaves newElements {7→B} and
		// modifyElements empty.
		if (newElements.containsKey(id)) {
			newElements.put(id, po);
		} else {
			modifyElements.put(id, po);
		}
	}

	public void addModifyElements(Collection<? extends IElementVersionPO> pos) {
		for (IElementVersionPO po : pos) {
			addModifyElement(po);
		}
	}

	/**
	 * @return the modified (or new) PO of the element, <code>null</code> if it is not in the context
	 */
	public IElementVersionPO getModifyElement(Long id) {
		// modifyElements wins; an id is in both maps only if it was modified before being added as
		// new.
		IElementVersionPO po = modifyElements.get(id);
		return po != null ? po : newElements.get(id);
	}

	/**
	 * Adds an element whose PO changed its class (refactoring conversion); it replaces the old PO of
	 * the element when saved.
	 */
	public void addConvertElement(IElementVersionPO po) {
		convertElements.put(IdUtilPO.asPO(po), po);
	}

	public List<IElementVersionPO> getUnmodifiableNewElements() {
		// Copies the values into a new list, so the result does not follow later adds, unlike the
		// view-based getters.
		return Collections.unmodifiableList(new ArrayList<>(newElements.values()));
	}

	public Collection<IElementVersionPO> getUnmodifiableModifyElements() {
		// A read-only view that reflects later adds to this context.
		return Collections.unmodifiableCollection(modifyElements.values());
	}

	public Collection<IElementVersionPO> getUnmodifiableConvertElements() {
		return Collections.unmodifiableCollection(convertElements.values());
	}

	/**
	 * Records the id of a new sub object (an operation argument) created with the context.
	 */
	public void addArgumentId(String argumentId) {
		// No duplicate check here, unlike addNewElement.
		newIds.add(argumentId);
	}

	/**
	 * @return xml ids of the new elements and arguments, in the order they were added
	 */
	public List<String> getUnmodifiableNewIds() {
		return Collections.unmodifiableList(newIds);
	}

	// ---------------------------------------------------------------------------------------------
	// SOs

	public void addModifySOData(ModifySOData<?> data) {
		modifySOData.add(data);
	}

	public List<ModifySOData<?>> getUnmodifiableModifySOData() {
		return Collections.unmodifiableList(modifySOData);
	}

	// ---------------------------------------------------------------------------------------------
	// relations

	/**
	 * @param relation the relation to create, <code>null</code> adds nothing (callers pass the
	 *            relation they found already stored as null)
	 */
	public void addNewRelation(XmElementRelationPO relation) {
		if (relation == null) {
			return;
		}
		IdRelation id = relation.getId();
		// creating a relation that is to be deleted in the same context keeps it
		if (relationsToDelete.remove(id) == null) {
			newRelations.put(id, relation);
		}
	}

	public void addNewRelations(Collection<XmElementRelationPO> relations) {
		for (XmElementRelationPO relation : relations) {
			addNewRelation(relation);
		}
	}

	public Collection<XmElementRelationPO> getUnmodifiableNewRelations() {
		return Collections.unmodifiableCollection(newRelations.values());
	}

	/**
	 * @param relation the relation to delete, <code>null</code> (none found) deletes nothing
	 */
	public void addRelationToDelete(XmElementRelationPO relation) {
		if (relation == null) {
			return;
		}
		IdRelation id = relation.getId();
		// Deleting a relation created in this context drops the creation instead of recording a
		// delete; addNewRelation(r) followed by addRelationToDelete(r) leaves r's id in neither
		// map.
		if (newRelations.remove(id) == null) {
			relationsToDelete.put(id, relation);
		}
	}

	public void addRelationsToDelete(Collection<XmElementRelationPO> relations) {
		for (XmElementRelationPO relation : relations) {
			addRelationToDelete(relation);
		}
	}

	public Collection<IdRelation> getUnmodifiableRelationsToDelete() {
		// Only the ids are exposed, as a read-only view of the key set.
		return Collections.unmodifiableSet(relationsToDelete.keySet());
	}

	// ---------------------------------------------------------------------------------------------
	// deletion

	/**
	 * Deletes the element in the current configuration (its picked version is marked deleted).
	 */
	public void addVersionToDelete(Long elementId) {
		versionsToDelete.add(elementId);
	}

	public void addVersionsToDelete(Collection<Long> elementIds) {
		versionsToDelete.addAll(elementIds);
	}

	/**
	 * @return ids of the elements deleted in the current configuration (modifiable)
	 */
	public Set<Long> getVersionsToDelete() {
		// Returns the set itself, so callers may add or remove ids directly.
		return versionsToDelete;
	}

	/**
	 * Removes the element with all versions from the model.
	 */
	public void addElementToDestroy(Long elementId) {
		elementsToDestroy.add(elementId);
	}

	public Collection<Long> getElementsToDestroy() {
		return Collections.unmodifiableSet(elementsToDestroy);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * Modified elements are written in place, even if their version is not writable otherwise (for
	 * administrative repairs).
	 */
	public void setIgnoreVersioning() {
		this.ignoreVersioning = true;
	}

	public boolean isIgnoreVersioning() {
		return ignoreVersioning;
	}

	/**
	 * @return whether the context holds no change
	 */
	public boolean isEmpty() {
		// newIds and ignoreVersioning are not considered, so a context holding only argument ids
		// counts as empty.
		return newElements.isEmpty() && modifyElements.isEmpty() && convertElements.isEmpty()
				&& modifySOData.isEmpty() && newRelations.isEmpty() && relationsToDelete.isEmpty()
				&& versionsToDelete.isEmpty() && elementsToDestroy.isEmpty();
	}
}
