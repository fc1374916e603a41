/*
 * Caches, per element id, the parent, name, kind and domain taken from element versions, so
 * callers can walk up parent chains with repeated getParentId calls and no further queries.
 * Visible and deleted elements live in two maps that are kept disjoint, so the latest add decides
 * an element's state. Lookups through find prefer the visible entry and fall back to the deleted
 * one.
 */
package de.vw.exam.server.data.design.po;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.HashMap;
import java.util.Map;

/**
 * A cache of the elements seen in a view (name, parent, kind, domain), to walk up from elements to
 * their parents without loading them again. Elements that are deleted in the view are remembered
 * as deleted.
 */
public class ParentHierarchy {

	/**
	 * Snapshot of the version's values at the time it is added; later changes to the version
	 * object are not reflected here.
	 */
	private static final class Entry {
		final Long parentId;

		final String name;

		final ElementKind elementKind;

		final Long domainId;

		Entry(final Long parentId, final String name, final ElementKind elementKind, final Long domainId) {
			this.parentId = parentId;
			this.name = name;
			this.elementKind = elementKind;
			this.domainId = domainId;
		}
	}

	private final Map<Long, Entry> entries = new HashMap<>();

	private final Map<Long, Entry> deleted = new HashMap<>();

	/** Adds (or replaces) the element as seen in the version. */
	public void addElement(final IElementVersionPO version) {
		// Removing the element from deleted first keeps the two maps disjoint, so an element that
		// reappears in the view stops counting as deleted.
		long elementId = version.getId().getElementId();
		deleted.remove(elementId);
		entries.put(elementId, new Entry(version.getParentId(), version.getName(), version.getElementKind(),
				version.getDomainId()));
	}

	/** Adds the element as deleted in the view (its last version gives parent and name). */
	public void addDeletedElement(final IElementVersionPO version) {
		long elementId = version.getId().getElementId();
		// Same rule in reverse: the element leaves the visible map, so isDeleted and contains
		// agree.
		entries.remove(elementId);
		deleted.put(elementId, new Entry(version.getParentId(), version.getName(), version.getElementKind(),
				version.getDomainId()));
	}

	/** @return whether the element is known, as visible or as deleted */
	public boolean contains(final Long elementId) {
		return entries.containsKey(elementId) || deleted.containsKey(elementId);
	}

	/** @return whether the element is known as deleted */
	public boolean isDeleted(final Long elementId) {
		return deleted.containsKey(elementId);
	}

	/** @return the parent of the element, null if it has none or is unknown */
	public Long getParentId(final Long elementId) {
		Entry entry = find(elementId);
		return entry == null ? null : entry.parentId;
	}

	/** @return the name of the element, null if it is unknown */
	public String getName(final Long elementId) {
		Entry entry = entries.get(elementId);
		return entry == null ? null : entry.name;
	}

	/** @return the kind of the element, null if it is unknown */
	public ElementKind getElementKind(final Long elementId) {
		Entry entry = find(elementId);
		return entry == null ? null : entry.elementKind;
	}

	/** @return the domain of the element, null if it has none or is unknown */
	public Long getDomainId(final Long elementId) {
		Entry entry = find(elementId);
		return entry == null ? null : entry.domainId;
	}

	/** @return whether the element is a model domain (its own domain) */
	public boolean isModelDomain(final Long elementId) {
		Entry entry = find(elementId);
		// Model domains are the elements whose domain id equals their own id. Element 5 with
		// domain 5 gives true, element 6 in domain 5 gives false, and a null domain never equals
		// the id.
		return entry != null && elementId.equals(entry.domainId);
	}

	private Entry find(final Long elementId) {
		Entry entry = entries.get(elementId);
		return entry != null ? entry : deleted.get(elementId);
	}
}
