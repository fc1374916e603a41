/*
 * Mutable record of one element version's change, filled step by step through
 * `ChangeLogEntryPool.getChangeLogEntryData` and read when the pool builds the change log entry
 * POs. Setters overwrite single values. Detail features and created relations accumulate, and
 * their getters hand out a copy or a read-only view.
 */
package de.vw.exam.server.common.cle;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the change log (for the generator) records about the change of one element version: the
 * kind of change, the element's kind, UUID, name before the change and parent, the changed detail
 * features and the relations created from it. Collected in a {@link ChangeLogEntryPool}.
 */
public class ChangeLogEntryData {

	/**
	 * Key of the entry in the pool's map; it never changes.
	 */
	private final IdObjBranchVersion id;

	/**
	 * While `null`, the pool writes no entry for this version.
	 */
	private XmChangeKind changeKind;

	private ElementKind elementKind;

	/**
	 * `setUuid` maps `null` to an empty string, so `getUuid` never returns `null`.
	 */
	private String uuid = ""; //$NON-NLS-1$

	private String oldName;

	private String parentId;

	/**
	 * Indexed by feature id. Setting an id twice changes nothing, and a negative id makes
	 * `BitSet.set` throw `IndexOutOfBoundsException`.
	 */
	private final BitSet detailFeatureIds = new BitSet();

	/**
	 * Keeps relations in the order added, duplicates included.
	 */
	private final List<Map.Entry<RelationKind, String>> createdRelations = new ArrayList<>();

	/**
	 * @param anId
	 *            the element version
	 */
	public ChangeLogEntryData(final IdObjBranchVersion anId) {
		this.id = anId;
	}

	/**
	 * @return the element version
	 */
	public IdObjBranchVersion getId() {
		return this.id;
	}

	/**
	 * @return kind of the change, <code>null</code> while not set
	 */
	public XmChangeKind getChangeKind() {
		return this.changeKind;
	}

	/**
	 * @param aChangeKind
	 *            kind of the change
	 */
	public void setChangeKind(final XmChangeKind aChangeKind) {
		this.changeKind = aChangeKind;
	}

	/**
	 * @return kind of the element
	 */
	public ElementKind getElementKind() {
		return this.elementKind;
	}

	/**
	 * @param anElementKind
	 *            kind of the element
	 */
	public void setElementKind(final ElementKind anElementKind) {
		this.elementKind = anElementKind;
	}

	/**
	 * @return UUID of the element, empty while not set
	 */
	public String getUuid() {
		return this.uuid;
	}

	/**
	 * @param anUuid
	 *            UUID of the element
	 */
	public void setUuid(final String anUuid) {
		this.uuid = anUuid == null ? "" : anUuid; //$NON-NLS-1$
	}

	/**
	 * @return name of the element before the change
	 */
	public String getOldName() {
		return this.oldName;
	}

	/**
	 * @param anOldName
	 *            name of the element before the change
	 */
	public void setOldName(final String anOldName) {
		this.oldName = anOldName;
	}

	/**
	 * @return XML id of the parent
	 */
	public String getParentId() {
		return this.parentId;
	}

	/**
	 * @param aParentId
	 *            XML id of the parent
	 */
	public void setParentId(final String aParentId) {
		this.parentId = aParentId;
	}

	/**
	 * Records a changed feature of the element's detail.
	 *
	 * @param featureId
	 *            id of the feature
	 */
	public void addDetailFeatureId(final int featureId) {
		this.detailFeatureIds.set(featureId);
	}

	/**
	 * @return the changed detail features
	 */
	public BitSet getDetailFeatureIds() {
		// Returns a clone, so changes by the caller do not reach the recorded features.
		return (BitSet) this.detailFeatureIds.clone();
	}

	/**
	 * Records a relation created from the element.
	 *
	 * @param relationKind
	 *            kind of the relation
	 * @param toId
	 *            XML id of the element the relation points to
	 */
	public void addRelationTo(final RelationKind relationKind, final String toId) {
		// Stores an immutable pair, so the returned entries cannot be changed through `setValue`.
		this.createdRelations.add(new AbstractMap.SimpleImmutableEntry<>(relationKind, toId));
	}

	/**
	 * @return the created relations: kind and XML id of the target
	 */
	public List<Map.Entry<RelationKind, String>> getCreatedRelations() {
		// Read-only view: relations added later show through it.
		return Collections.unmodifiableList(this.createdRelations);
	}
}
