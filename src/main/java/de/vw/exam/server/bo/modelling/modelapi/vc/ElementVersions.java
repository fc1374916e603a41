/*
 * Static reads and writes of element versions through a given EntityManager, where a version is
 * keyed by an IdObjBranchVersion of element, branch and version id. Queries over id collections
 * run through VcSupport.inParts, one query per part, with the results combined into one list.
 * currentVersions chains the others: elements gives each element's domain, the caller context
 * gives that domain's picker, pickedVersions resolves the picks through versions, and newest fills
 * in the rest if asked. duplicate and delete always handle a version together with its detail row
 * under the same key and its outgoing relations.
 */
package de.vw.exam.server.bo.modelling.modelapi.vc;

import de.vw.exam.server.bo.modelling.modelapi.api.model.ElementImpl;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.refactoring.move.ElementCopier;
import de.vw.exam.server.data.design.po.MapElementKindToPODao;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * Reads and writes element versions: the version a picker picks, the newest version, the version
 * the caller's configuration shows, copies and deletions of versions with their detail and their
 * outgoing relations.
 */
public final class ElementVersions {

	/** Newest first: last write date, then version id, then branch id. */
	public static final Comparator<XmElementVersionPO> NEWEST_FIRST = Comparator
			.comparingLong(XmElementVersionPO::getLastWriteDate)
			.thenComparingInt(v -> v.getId().getVersionId())
			.thenComparingInt(v -> v.getId().getBranchId()).reversed();

	private ElementVersions() {
		// static helper
	}

	/**
	 * @return id to element, for the existing ones
	 */
	public static Map<Long, XmElementPO> elements(final EntityManager em, final Collection<Long> ids) {
		// Elements not found are simply absent; the map follows the order of the query results,
		// not the order of ids.
		final Map<Long, XmElementPO> result = new LinkedHashMap<>();
		for (final XmElementPO e : VcSupport.inParts(ids, part -> em
				.createQuery("SELECT E FROM XmElementPO E WHERE E.id IN :ids", XmElementPO.class) //$NON-NLS-1$
				.setParameter("ids", part).getResultList())) { //$NON-NLS-1$
			result.put(Long.valueOf(e.getId()), e);
		}
		return result;
	}

	/**
	 * @return all versions of the elements
	 */
	public static List<XmElementVersionPO> allVersions(final EntityManager em, final Collection<Long> elementIds) {
		// Gives every branch and version of each element, unfiltered.
		return VcSupport.inParts(elementIds, part -> em
				.createQuery("SELECT V FROM XmElementVersionPO V WHERE V.id.elementId IN :ids", //$NON-NLS-1$
						XmElementVersionPO.class)
				.setParameter("ids", part).getResultList()); //$NON-NLS-1$
	}

	/**
	 * @return version id to version, for the existing ones
	 */
	public static Map<IdObjBranchVersion, XmElementVersionPO> versions(final EntityManager em,
			final Collection<IdObjBranchVersion> ids) {
		final Map<IdObjBranchVersion, XmElementVersionPO> result = new LinkedHashMap<>();
		if (ids == null || ids.isEmpty()) {
			return result;
		}
		// Instead of querying composite keys, all versions of the involved elements are loaded and
		// filtered in memory. Example: ids (7,1,2) and (7,1,5) need one lookup for element 7,
		// keeping only those two of its versions.
		final Set<IdObjBranchVersion> wanted = new HashSet<>(ids);
		final Set<Long> elementIds = new HashSet<>();
		for (final IdObjBranchVersion id : ids) {
			elementIds.add(Long.valueOf(id.getElementId()));
		}
		final Map<IdObjBranchVersion, XmElementVersionPO> found = new HashMap<>();
		for (final XmElementVersionPO v : allVersions(em, elementIds)) {
			if (wanted.contains(v.getId())) {
				found.put(v.getId(), v);
			}
		}
		// The result follows the order of ids; ids without a version are left out, and a repeated
		// id maps once.
		for (final IdObjBranchVersion id : ids) {
			final XmElementVersionPO v = found.get(id);
			if (v != null) {
				result.put(id, v);
			}
		}
		return result;
	}

	/**
	 * @return element id to its newest version (any branch), for the elements with versions
	 */
	public static Map<Long, XmElementVersionPO> newest(final EntityManager em, final Collection<Long> elementIds) {
		final Map<Long, XmElementVersionPO> result = new LinkedHashMap<>();
		for (final XmElementVersionPO v : allVersions(em, elementIds)) {
			final Long id = Long.valueOf(v.getId().getElementId());
			final XmElementVersionPO known = result.get(id);
			// A negative result means v sorts before known under NEWEST_FIRST, so v is newer: the
			// later write date wins, then the higher version id, then the higher branch id.
			// Example: with equal write dates, version 4 replaces version 3.
			if (known == null || NEWEST_FIRST.compare(v, known) < 0) {
				result.put(id, v);
			}
		}
		return result;
	}

	/**
	 * @param elementIds the elements, <code>null</code> for all elements the picker picks
	 * @param includeDeleted whether pickings marked deleted are returned
	 * @return element id to its picking by the picker
	 */
	public static Map<Long, XmVersionPickedElementPO> picks(final EntityManager em, final long pickerId,
			final Collection<Long> elementIds, final boolean includeDeleted) {
		// Without includeDeleted, only picks whose deleted column is null are read.
		final String deleted = includeDeleted ? "" : " AND P.deleted IS NULL"; //$NON-NLS-1$ //$NON-NLS-2$
		final List<XmVersionPickedElementPO> found;
		if (elementIds == null) {
			found = em.createQuery("SELECT P FROM XmVersionPickedElementPO P WHERE P.id.pickerId = :p" + deleted, //$NON-NLS-1$
					XmVersionPickedElementPO.class).setParameter("p", Long.valueOf(pickerId)).getResultList(); //$NON-NLS-1$
		} else {
			found = VcSupport.inParts(elementIds, part -> em.createQuery(
					"SELECT P FROM XmVersionPickedElementPO P WHERE P.id.pickerId = :p AND P.id.elementId IN :ids" //$NON-NLS-1$
							+ deleted,
					XmVersionPickedElementPO.class).setParameter("p", Long.valueOf(pickerId)) //$NON-NLS-1$
					.setParameter("ids", part).getResultList()); //$NON-NLS-1$
		}
		// Keyed by element id; a pick's id combines picker and element, so a picker has at most
		// one pick per element.
		final Map<Long, XmVersionPickedElementPO> result = new LinkedHashMap<>();
		for (final XmVersionPickedElementPO p : found) {
			result.put(Long.valueOf(p.getId().getElementId()), p);
		}
		return result;
	}

	/**
	 * @return element id to the version the picker picks (pickings marked deleted only with
	 *         <code>includeDeleted</code>)
	 */
	public static Map<Long, XmElementVersionPO> pickedVersions(final EntityManager em, final long pickerId,
			final Collection<Long> elementIds, final boolean includeDeleted) {
		final Map<Long, XmVersionPickedElementPO> picks = picks(em, pickerId, elementIds, includeDeleted);
		final List<IdObjBranchVersion> ids = new ArrayList<>(picks.size());
		for (final XmVersionPickedElementPO p : picks.values()) {
			ids.add(p.getVersion());
		}
		// The versions of all picks are loaded at once; a pick whose version no longer exists
		// gives no entry.
		final Map<IdObjBranchVersion, XmElementVersionPO> versions = versions(em, ids);
		final Map<Long, XmElementVersionPO> result = new LinkedHashMap<>();
		for (final Map.Entry<Long, XmVersionPickedElementPO> e : picks.entrySet()) {
			final XmElementVersionPO v = versions.get(e.getValue().getVersion());
			if (v != null) {
				result.put(e.getKey(), v);
			}
		}
		return result;
	}

	/**
	 * @return whether the caller's context has a model configuration with pickers
	 */
	public static boolean hasCurrentPickers() {
		// getVersionPickers is only asked when the session has a model.
		return CallerContext.hasSessionIdWithModel() && !CallerContext.getVersionPickers().isEmpty();
	}

	/**
	 * The versions the caller's model configuration shows: the version the picker of the element's
	 * model domain picks (not deleted).
	 *
	 * @param newestIfNotShown whether elements the configuration does not show (no picker for the
	 *            domain, not picked, deleted, or no configuration at all) come with their newest
	 *            version instead
	 * @return element id to version
	 */
	public static Map<Long, XmElementVersionPO> currentVersions(final EntityManager em, final Collection<Long> elementIds,
			final boolean newestIfNotShown) {
		final Map<Long, XmElementVersionPO> result = new LinkedHashMap<>();
		if (elementIds == null || elementIds.isEmpty()) {
			return result;
		}
		// Null ids are dropped; in the end missing holds the ids the configuration does not show.
		final Set<Long> missing = new HashSet<>(elementIds);
		missing.remove(null);
		if (hasCurrentPickers()) {
			// Elements are grouped by the picker of their domain, so each picker needs one picks
			// query; elements whose domain has no picker, or that do not exist, stay in missing.
			final Map<Long, List<Long>> byPicker = new HashMap<>();
			for (final XmElementPO e : elements(em, missing).values()) {
				final VersionPicker picker = CallerContext.getVersionPickerForDomain(e.getDomainId());
				if (picker != null) {
					byPicker.computeIfAbsent(Long.valueOf(picker.getId()), k -> new ArrayList<>()).add(Long.valueOf(e.getId()));
				}
			}
			for (final Map.Entry<Long, List<Long>> e : byPicker.entrySet()) {
				result.putAll(pickedVersions(em, e.getKey().longValue(), e.getValue(), false));
			}
			missing.removeAll(result.keySet());
		}
		// Elements without any version stay absent even with newestIfNotShown.
		if (newestIfNotShown && !missing.isEmpty()) {
			result.putAll(newest(em, missing));
		}
		return result;
	}

	/**
	 * @return the detail of the version, <code>null</code> for kinds without detail
	 */
	public static XmElementDetailPO detail(final EntityManager em, final XmElementVersionPO version) {
		// The kind decides the PO class; only detail classes are looked up, using the version's
		// own key, since a detail row shares the id of its version.
		final Class<? extends IElementVersionPO> cls = MapElementKindToPODao.getPOClass(version.getElementKind());
		if (!XmElementDetailPO.class.isAssignableFrom(cls)) {
			return null;
		}
		return (XmElementDetailPO) em.find(cls, version.getId());
	}

	/**
	 * @return the element in the version, with its detail if wanted (and existing)
	 */
	public static IElement element(final EntityManager em, final XmElementVersionPO version, final boolean loadDetail) {
		if (loadDetail) {
			final XmElementDetailPO detail = detail(em, version);
			if (detail != null) {
				return new ElementImpl(version.getElement(), detail);
			}
		}
		// Without a detail, whether not wanted or not stored, the element is wrapped with its bare
		// version.
		return new ElementImpl(version.getElement(), version);
	}

	/**
	 * @param relationKinds accepted kinds, <code>null</code> or empty for all
	 * @return the relations going out from the version
	 */
	public static List<XmElementRelationPO> relationsFrom(final EntityManager em, final IdObjBranchVersion id,
			final Collection<RelationKind> relationKinds) {
		final List<XmElementRelationPO> all = em.createQuery("SELECT R FROM XmElementRelationPO R" //$NON-NLS-1$
				+ " WHERE R.id.fromElementId = :e AND R.id.fromBranchId = :b AND R.id.fromVersionId = :v", //$NON-NLS-1$
				XmElementRelationPO.class).setParameter("e", Long.valueOf(id.getElementId())) //$NON-NLS-1$
				.setParameter("b", Integer.valueOf(id.getBranchId())) //$NON-NLS-1$
				.setParameter("v", Integer.valueOf(id.getVersionId())).getResultList(); //$NON-NLS-1$
		// Kinds are filtered in memory after all outgoing relations are loaded; the returned list
		// is always a new one, so callers may change it or remove its entities while iterating.
		if (relationKinds == null || relationKinds.isEmpty()) {
			return new ArrayList<>(all);
		}
		final List<XmElementRelationPO> result = new ArrayList<>(all.size());
		for (final XmElementRelationPO r : all) {
			if (relationKinds.contains(r.getId().getRelationType())) {
				result.add(r);
			}
		}
		return result;
	}

	/**
	 * Copies a version with its detail and outgoing relations to a new version of the element. An
	 * existing version with the new id is replaced.
	 *
	 * @param writer full name of the user writing, <code>null</code> keeps the writer of the source
	 * @return the new version
	 */
	public static XmElementVersionPO duplicate(final EntityManager em, final IdObjBranchVersion sourceId,
			final ElementKind kind, final int newVersionId, final int targetBranchId, final String writer) {
		final XmElementVersionPO source = em.find(XmElementVersionPO.class, sourceId);
		if (source == null) {
			return null;
		}
		// A given kind decides the detail class instead of the source's kind; null uses the
		// source's kind.
		final ElementKind realKind = kind != null ? kind : source.getElementKind();
		final IdObjBranchVersion newId = new IdObjBranchVersion(sourceId.getElementId(), targetBranchId, newVersionId);
		// Copying onto its own key returns the source unchanged, with no new row and no new writer
		// or date.
		if (newId.equals(sourceId)) {
			return source;
		}
		// An existing version under the new key is deleted and flushed first, so the copy can be
		// persisted under that key. Example: source (7,1,3) with newVersionId 1 and target branch
		// 4 gives the new id (7,4,1).
		if (em.find(XmElementVersionPO.class, newId) != null) {
			delete(em, newId, realKind);
			em.flush();
		}
		final XmElementVersionPO copy = new XmElementVersionPO();
		// The fields are copied first, so the key, element, write date and writer set afterwards
		// override what came from the source.
		copyPersistentFields(source, copy);
		copy.setId(newId);
		copy.setElement(source.getElement());
		copy.setLastWriteDate(System.currentTimeMillis());
		if (writer != null) {
			copy.setLastWriteBy(writer);
		}
		final Class<? extends IElementVersionPO> cls = MapElementKindToPODao.getPOClass(realKind);
		if (XmElementDetailPO.class.isAssignableFrom(cls)) {
			final XmElementDetailPO sourceDetail = (XmElementDetailPO) em.find(cls, sourceId);
			if (sourceDetail != null) {
				// For a detail kind only the detail copy, linked to the version copy, is
				// persisted; other kinds, or a detail kind with no stored detail, persist the
				// version copy itself.
				final XmElementDetailPO detailCopy = newInstance(sourceDetail.getClass());
				copyPersistentFields(sourceDetail, detailCopy);
				detailCopy.setId(newId);
				detailCopy.setElementVersion(copy);
				em.persist(detailCopy);
			} else {
				em.persist(copy);
			}
		} else {
			em.persist(copy);
		}
		// Outgoing relations are recreated from the new key with the same target and type;
		// relations pointing at the source stay on the source.
		for (final XmElementRelationPO r : relationsFrom(em, sourceId, null)) {
			em.persist(new XmElementRelationPO(new IdRelation(newId.getElementId(), newId.getBranchId(),
					newId.getVersionId(), r.getId().getToElementId(), r.getId().getRelationType())));
		}
		return copy;
	}

	/**
	 * Deletes a version with its detail and its outgoing relations (not the pickings of it).
	 */
	public static void delete(final EntityManager em, final IdObjBranchVersion id, final ElementKind kind) {
		// Relations go first, then the detail, then the version; relationsFrom returns its own
		// list, so the removals do not disturb the loop.
		for (final XmElementRelationPO r : relationsFrom(em, id, null)) {
			em.remove(r);
		}
		final XmElementVersionPO version = em.find(XmElementVersionPO.class, id);
		// With kind null the stored version's kind is used; if neither is known, no detail is
		// looked for.
		final ElementKind realKind = kind != null ? kind : version == null ? null : version.getElementKind();
		if (realKind != null) {
			final Class<? extends IElementVersionPO> cls = MapElementKindToPODao.getPOClass(realKind);
			if (XmElementDetailPO.class.isAssignableFrom(cls)) {
				final Object detail = em.find(cls, id);
				if (detail != null) {
					em.remove(detail);
				}
			}
		}
		if (version != null) {
			em.remove(version);
		}
	}

	private static <T> T newInstance(final Class<T> cls) {
		try {
			// Needs a no-argument constructor; any reflective failure becomes an
			// IllegalStateException naming the class.
			return cls.getDeclaredConstructor().newInstance();
		} catch (final ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + cls.getName(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Copies the persistent fields ({@link ElementCopier#fields(Class)}: no keys, no associations
	 * to elements, versions or collections) of one persistent object to another of the same class.
	 */
	static void copyPersistentFields(final Object source, final Object target) {
		// Fields are listed for the source's class and written on target, so target must be of
		// that class.
		for (final Field f : ElementCopier.fields(source.getClass()).values()) {
			try {
				f.set(target, f.get(source));
			} catch (final IllegalAccessException e) {
				throw new IllegalStateException("Cannot copy " + f, e); //$NON-NLS-1$
			}
		}
	}
}
