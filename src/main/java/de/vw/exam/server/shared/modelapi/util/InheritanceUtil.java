/*
 * Follows inheritance relations through the model API; each relation runs from a derived element
 * to its base. collect searches level by level in either direction, grows the caller's id set in
 * place and returns the relations it crossed. baseMap and breadthFirst turn those relations into a
 * nearest-first order of bases. The two calculateVisibleOperationOrAttributesAtBases methods build
 * on this to work out which members each class shows, where a same-named member of a more derived
 * class hides that of a base.
 */
package de.vw.exam.server.shared.modelapi.util;

import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Walks inheritance relations between elements (classes, system configurations, ...): a relation
 * goes from the derived element to its base.
 */
public class InheritanceUtil {

	/** The relations by which classes inherit members. */
	public static final Set<RelationKind> CLASS_INHERITANCE = Collections.unmodifiableSet(EnumSet.of(
			RelationKind.IMPLEMENTATION_INHERITANCE, RelationKind.INTERFACE_INHERITANCE,
			RelationKind.MAPPING_CLASS_INHERITANCE, RelationKind.PARAMETER_CLASS_INHERITANCE,
			RelationKind.EVENT_INHERITANCE));

	/** The members of classes: operations (also those of attributes) and attributes. */
	private static final Set<ElementKind> MEMBERS;

	static {
		// The union is built in a copy so the two ElementKindUtil sets stay unchanged, and is then
		// wrapped as unmodifiable.
		final Set<ElementKind> members = new HashSet<>(ElementKindUtil.ELEMENT_REPRESENTING_AN_OPERATION);
		members.addAll(ElementKindUtil.ELEMENT_REPRESENTING_AN_ATTRIBUTE_OF_A_CLASS);
		MEMBERS = Collections.unmodifiableSet(members);
	}

	private final IModelAPI modelAPI;

	/**
	 * @param aModelAPI
	 *            model API of the current call
	 */
	public InheritanceUtil(final IModelAPI aModelAPI) {
		this.modelAPI = aModelAPI;
	}

	/**
	 * Adds all (transitive) bases of the elements to the given set.
	 *
	 * @param ids
	 *            elements; the bases are added
	 * @param relationKinds
	 *            the inheritance relations to follow
	 * @return the relations followed, in the order they were found
	 */
	public List<XmElementRelationPO> collectBases(final Set<Long> ids, final Collection<RelationKind> relationKinds) {
		return collect(ids, relationKinds, true);
	}

	/**
	 * Adds all (transitive) derived elements of the elements to the given set.
	 *
	 * @param ids
	 *            elements; the derived ones are added
	 * @param relationKinds
	 *            the inheritance relations to follow
	 * @return the relations followed, in the order they were found
	 */
	public List<XmElementRelationPO> collectDerived(final Set<Long> ids, final Collection<RelationKind> relationKinds) {
		return collect(ids, relationKinds, false);
	}

	private List<XmElementRelationPO> collect(final Set<Long> ids, final Collection<RelationKind> relationKinds,
			final boolean toBases) {
		final List<XmElementRelationPO> result = new ArrayList<>();
		final Set<Object> seenRelations = new HashSet<>();
		// Only elements first found in the previous round are queried next, so each element's
		// relations are fetched once; an empty id set returns an empty list without any query.
		Set<Long> next = new LinkedHashSet<>(ids);
		while (!next.isEmpty()) {
			// Towards the bases the frontier goes in as the first argument of findRelation and
			// each relation's to element is followed; otherwise the frontier goes second and the
			// from element is followed.
			final List<XmElementRelationPO> relations = toBases
					? this.modelAPI.findRelation(next, null, relationKinds)
					: this.modelAPI.findRelation(null, next, relationKinds);
			next = new LinkedHashSet<>();
			for (final XmElementRelationPO relation : relations) {
				// A relation already listed is skipped, so the result holds each relation once.
				if (!seenRelations.add(relation.getId())) {
					continue;
				}
				result.add(relation);
				final Long other = Long.valueOf(toBases ? relation.getId().getToElementId()
						: relation.getId().getFromElementId());
				// ids.add succeeds only for elements not yet known, which stops cycles: for A to B
				// to C the rounds return A to B, then B to C, then nothing, leaving ids as {A, B,
				// C}.
				if (ids.add(other)) {
					next.add(other);
				}
			}
		}
		return result;
	}

	/**
	 * The members (operations, attributes) a class shows, per class of its inheritance chain: the
	 * class itself first, then its bases nearest first; a member of a base that a more derived
	 * class of the chain overrides (has a member of the same name) is left out.
	 *
	 * @param classId
	 *            a class
	 * @return class id -> its visible members
	 */
	public Map<Long, List<IElement>> calculateVisibleOperationOrAttributesAtBases(final Long classId) {
		final Set<Long> chain = new LinkedHashSet<>();
		chain.add(classId);
		final List<XmElementRelationPO> relations = collectBases(chain, CLASS_INHERITANCE);
		// Breadth-first from the class puts the nearest bases first; a base reached over two
		// paths, as in a diamond, appears once, at its first position.
		final List<Long> order = breadthFirst(classId, baseMap(relations));
		// One query fetches the members of every class in the chain, which collectBases filled;
		// the members are then grouped by parent class.
		final Map<Long, IElement> members = this.modelAPI.findElementsByParentId(chain, MEMBERS, false);
		final Map<Long, List<IElement>> byClass = new HashMap<>();
		for (final IElement member : members.values()) {
			byClass.computeIfAbsent(member.getParentId(), k -> new ArrayList<>()).add(member);
		}
		final Map<Long, List<IElement>> result = new LinkedHashMap<>();
		final Set<String> seenNames = new HashSet<>();
		for (final Long cls : order) {
			final List<IElement> own = byClass.getOrDefault(cls, Collections.<IElement> emptyList());
			final List<IElement> visible = new ArrayList<>();
			// Names are gathered per class and merged only after the class is done, so several
			// same-named members of one class, such as overloads, all stay visible.
			final Set<String> names = new HashSet<>();
			for (final IElement member : own) {
				// Example: A has foo and bar, and its base B has foo and baz; A shows foo and bar,
				// B shows only baz.
				if (!seenNames.contains(member.getName())) {
					visible.add(member);
					names.add(member.getName());
				}
			}
			seenNames.addAll(names);
			// Every class of the chain gets an entry, an empty list if nothing of it is visible;
			// the LinkedHashMap keeps the nearest-first order.
			result.put(cls, visible);
		}
		return result;
	}

	/**
	 * The classes that show the member of the given name of a class: the class and all classes
	 * derived from it, each with the member it shows (its own of that name, else that of its
	 * nearest base).
	 *
	 * @param name
	 *            name of the member
	 * @param classId
	 *            the class that has the member
	 * @param isClassImplementation
	 *            whether the member is an operation implementation (then only implementation
	 *            classes inherit it; else also implementing classes of an interface)
	 * @return class id -> the member it shows (one entry; empty if it shows none)
	 */
	public Map<Long, List<IElementVersionPO>> calculateVisibleOperationOrAttributesAtBases(final String name,
			final Long classId, final boolean isClassImplementation) {
		// An implementation member is inherited only along implementation inheritance; otherwise
		// all class inheritance kinds plus interface implementation are followed. copyOf makes a
		// modifiable set, since CLASS_INHERITANCE itself cannot be changed.
		final Set<RelationKind> kinds = isClassImplementation ? EnumSet.of(RelationKind.IMPLEMENTATION_INHERITANCE)
				: EnumSet.copyOf(CLASS_INHERITANCE);
		if (!isClassImplementation) {
			kinds.add(RelationKind.INTERFACE_IMPLEMENTATION);
		}
		final Set<Long> classes = new LinkedHashSet<>();
		classes.add(classId);
		// Fills classes with the given class and every class derived from it; the returned
		// relations point from derived to base, so baseMap gives each class its bases within this
		// set.
		final List<XmElementRelationPO> relations = collectDerived(classes, kinds);
		final Map<Long, List<Long>> bases = baseMap(relations);
		final Map<Long, IElement> members = this.modelAPI.findElementsByParentIdAndName(classes, name, MEMBERS, false);
		final Map<Long, IElement> own = new HashMap<>();
		for (final IElement member : members.values()) {
			// putIfAbsent keeps the first member returned for a class that has several of that
			// name.
			own.putIfAbsent(member.getParentId(), member);
		}
		final Map<Long, List<IElementVersionPO>> result = new LinkedHashMap<>();
		for (final Long cls : classes) {
			IElement shown = null;
			// Going from the class towards its bases, nearest first, the first class with its own
			// member of that name decides: if B derives from A and C from B, and A and C each have
			// foo, then A and B show A's foo and C shows its own.
			for (final Long c : breadthFirst(cls, bases)) {
				shown = own.get(c);
				if (shown != null) {
					break;
				}
			}
			// Each entry is a fresh ArrayList holding one version, or none if no class on the way
			// has the member or the member has no version.
			result.put(cls, shown == null || shown.getVersion() == null ? new ArrayList<>()
					: new ArrayList<>(Collections.singletonList(shown.getVersion())));
		}
		return result;
	}

	/**
	 * @return derived element id to its bases
	 */
	private static Map<Long, List<Long>> baseMap(final List<XmElementRelationPO> relations) {
		// Each derived id maps to all its direct bases in relation order; an element without
		// outgoing relations has no entry, which breadthFirst treats as having no bases.
		final Map<Long, List<Long>> result = new HashMap<>();
		for (final XmElementRelationPO relation : relations) {
			result.computeIfAbsent(Long.valueOf(relation.getId().getFromElementId()), k -> new ArrayList<>())
					.add(Long.valueOf(relation.getId().getToElementId()));
		}
		return result;
	}

	private static List<Long> breadthFirst(final Long start, final Map<Long, List<Long>> next) {
		final List<Long> result = new ArrayList<>();
		final Set<Long> seen = new HashSet<>();
		final Deque<Long> queue = new ArrayDeque<>();
		queue.add(start);
		while (!queue.isEmpty()) {
			final Long id = queue.poll();
			// The seen set skips ids queued twice, so diamonds and cycles are visited once and the
			// walk ends.
			if (!seen.add(id)) {
				continue;
			}
			result.add(id);
			queue.addAll(next.getOrDefault(id, Collections.<Long> emptyList()));
		}
		return result;
	}
}
