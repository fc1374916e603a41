/*
 * Reads the element versions that the caller's version pickers make visible, using native SQL that
 * joins element versions (or relations) to the picker table on element, branch and version. Every
 * query filters by the picker ids taken from CallerContext at call time. Large id collections are
 * cut into parts of at most PART_SIZE and queried part by part. Where several picks exist for one
 * element, only the first row per element is kept, and when deleted picks are included the
 * non-deleted ones sort first. The visible versions are wrapped as IElement, optionally with their
 * kind-specific detail, and serve id lookups, child and containment walks, relation reads and
 * cached name and parent lookups.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.model.ElementImpl;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.design.fullname.FullnameUtil;
import de.vw.exam.server.data.design.po.LoadElementVersion;
import de.vw.exam.server.data.design.po.MapElementKindToPODao;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.eclipse.emf.common.util.Enumerator;

/**
 * Reads model elements as the version pickers of the caller's model configuration show them,
 * through the current entity manager of the session. An element version is visible if one of the
 * caller's pickers picks it (table XMVERSIONRELPICKER2ELEMENT); versions the picker marks deleted
 * are only read on request.
 */
public class ModelElement implements IModelElement {

	/** Maximal number of values bound to one IN list. */
	public static final int PART_SIZE = 1000;

	/**
	 * Callers put a select list in front of this and append conditions that begin with " and ".
	 * The :pickerIds parameter must always be bound.
	 */
	private static final String PICKED_VERSION_JOIN = " from XMELMTVERSION v join XMVERSIONRELPICKER2ELEMENT p" //$NON-NLS-1$
			+ " on p.ELEMENTID=v.ELEMENTID and p.BRANCHID=v.BRANCHID and p.VERSIONID=v.VERSIONID" //$NON-NLS-1$
			+ " where p.PICKERID in (:pickerIds)"; //$NON-NLS-1$

	/**
	 * A relation counts as visible when its source version is picked and not marked deleted. The
	 * target side is not checked.
	 */
	private static final String RELATION_FROM_PICKED = "select r.* from XMRELATION r join XMVERSIONRELPICKER2ELEMENT p" //$NON-NLS-1$
			+ " on p.ELEMENTID=r.FROMELEMENTID and p.BRANCHID=r.FROMBRANCHID and p.VERSIONID=r.FROMVERSIONID" //$NON-NLS-1$
			+ " where p.PICKERID in (:pickerIds) and p.ISDELETED is null"; //$NON-NLS-1$

	/**
	 * Appended straight after the picker filter, which is why it begins with " and ".
	 */
	private static final String NOT_DELETED = " and p.ISDELETED is null"; //$NON-NLS-1$

	/**
	 * Chooses the entity manager provider in em(). It is fixed for the object's lifetime, while
	 * the current entity manager is looked up anew on every call.
	 */
	private final String sessionId;

	/** Versions read by {@link #getName(Long)} and {@link #getParentId(Long)}. */
	private final Map<Long, XmElementVersionPO> nameCache = new HashMap<>();

	/**
	 * Works for the session of the current call.
	 */
	public ModelElement() {
		// The session is read once here, so this object keeps using that session even if it is
		// later used in another call.
		this(CallerContext.getSessionIdWithModel());
	}

	/**
	 * @param sessionId session id with model (or model id) whose entity manager is used
	 */
	public ModelElement(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the current entity manager of the session
	 */
	public EntityManager em() {
		// Resolved on every call instead of being stored, so each query runs on whatever entity
		// manager is current for the session at that moment.
		return ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
	}

	/**
	 * @return ids of the caller's version pickers
	 */
	public static List<Long> pickerIds() {
		// Called again by every query, so a change to the caller's pickers in CallerContext is
		// seen by the next query. The pickers keep their order.
		List<VersionPicker> pickers = CallerContext.getVersionPickers();
		List<Long> result = new ArrayList<>(pickers.size());
		for (VersionPicker picker : pickers) {
			result.add(picker.getId());
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	// helpers

	/**
	 * Splits values into parts for IN lists.
	 */
	public static <T> List<List<T>> partition(Collection<T> values) {
		// The LinkedHashSet drops duplicate values and keeps first-seen order. No IN list then
		// holds more than PART_SIZE values, and the parts of one call share no value.
		return QueryUtil.partition(new LinkedHashSet<>(values), PART_SIZE);
	}

	/**
	 * @return the stored values of the kinds (element, relation or other kinds), <code>null</code>
	 *         for none (all kinds)
	 */
	public static List<Short> kindValues(Collection<? extends Enumerator> kinds) {
		// Null, not an empty list, tells callers to add no kind condition at all. A collection
		// holding only nulls gives an empty list, which callers still bind as an IN list.
		if (kinds == null || kinds.isEmpty()) {
			return null;
		}
		List<Short> result = new ArrayList<>(kinds.size());
		for (Enumerator kind : kinds) {
			if (kind != null) {
				// The enumerator's int value is narrowed to short, the type the queries bind for
				// kind columns.
				result.add(Short.valueOf((short) kind.getValue()));
			}
		}
		return result;
	}

	/**
	 * A null or empty filter accepts every kind. Beyond the listed kinds, only VERSION_CONFIG gets
	 * the extra mapping. So a filter of PACKAGE rejects a VERSION_CONFIG element, while a filter
	 * of MODEL_CONFIGURATION accepts it.
	 */
	private static boolean accepts(Collection<ElementKind> kinds, ElementKind kind) {
		if (kinds == null || kinds.isEmpty() || kinds.contains(kind)) {
			return true;
		}
		// a configuration's element is a VERSION_CONFIG; callers ask for it by the kinds the
		// client shows (model or release configuration)
		return kind == ElementKind.VERSION_CONFIG
				&& (kinds.contains(ElementKind.MODEL_CONFIGURATION) || kinds.contains(ElementKind.RELEASE_CONFIGURATION));
	}

	// ---------------------------------------------------------------------------------------------
	// visible versions

	/**
	 * Reads the versions the caller's pickers pick.
	 *
	 * @param condition SQL condition on <code>v</code> (XMELMTVERSION) and <code>p</code> (the
	 *            pick), may be empty; starts with " and "
	 * @param parameters parameters of the condition
	 * @param kinds element kinds, <code>null</code> for all
	 * @param includeDeleted whether versions marked deleted are read
	 * @return the versions, one per element
	 */
	@SuppressWarnings("unchecked")
	public List<XmElementVersionPO> findPickedVersions(String condition, Map<String, Object> parameters,
			Collection<ElementKind> kinds, boolean includeDeleted) {
		// Having no pickers means nothing is visible. Returning here also avoids binding an empty
		// pickerIds list.
		List<Long> pickers = pickerIds();
		if (pickers.isEmpty()) {
			return new ArrayList<>(0);
		}
		// Order of building: the deleted filter, the kind filter and the caller's condition all
		// follow the where clause and start with " and ", and the order by must come last.
		StringBuilder sql = new StringBuilder("select v.*").append(PICKED_VERSION_JOIN); //$NON-NLS-1$
		if (!includeDeleted) {
			sql.append(NOT_DELETED);
		}
		List<Short> kindValues = kindValues(kinds);
		if (kindValues != null) {
			sql.append(" and v.ELEMENTKIND in (:kinds)"); //$NON-NLS-1$
		}
		// The condition goes into the SQL as raw text. Only the values in parameters are bound.
		sql.append(condition);
		if (includeDeleted) {
			// an element picked by one picker and deleted in another shows its picked version
			sql.append(" order by p.ISDELETED nulls first"); //$NON-NLS-1$
		}
		Query query = em().createNativeQuery(sql.toString(), XmElementVersionPO.class);
		query.setParameter("pickerIds", pickers); //$NON-NLS-1$
		if (kindValues != null) {
			query.setParameter("kinds", kindValues); //$NON-NLS-1$
		}
		// parameters must not be null. Each key must name a parameter that appears in condition.
		for (Map.Entry<String, Object> e : parameters.entrySet()) {
			query.setParameter(e.getKey(), e.getValue());
		}
		List<XmElementVersionPO> rows = query.getResultList();
		// putIfAbsent keeps the first row per element in result order. Without includeDeleted
		// there is no order by, so when an element has several picked versions, the database row
		// order decides which one is returned.
		Map<Long, XmElementVersionPO> byElement = new LinkedHashMap<>(rows.size() * 2);
		for (XmElementVersionPO v : rows) {
			byElement.putIfAbsent(Long.valueOf(v.getId().getElementId()), v);
		}
		return new ArrayList<>(byElement.values());
	}

	/**
	 * Like {@link #findPickedVersions(String, Map, Collection, boolean)} for a condition holding
	 * the IN list <code>:ids</code>, run per part of the ids.
	 */
	public List<XmElementVersionPO> findPickedVersions(String condition, Collection<?> ids,
			Collection<ElementKind> kinds, boolean includeDeleted) {
		// Each part runs the full query and the results are simply concatenated. This gives one
		// version per element only when the condition selects rows by element id, as
		// findVersionsByElementId does.
		List<XmElementVersionPO> result = new ArrayList<>();
		if (ids == null || ids.isEmpty()) {
			return result;
		}
		// a null id matches nothing (and a list with only nulls has no SQL type)
		List<Object> nonNull = new ArrayList<>(ids);
		nonNull.removeIf(java.util.Objects::isNull);
		for (List<?> part : partition(nonNull)) {
			Map<String, Object> params = new HashMap<>();
			params.put("ids", part); //$NON-NLS-1$
			result.addAll(findPickedVersions(condition, params, kinds, includeDeleted));
		}
		return result;
	}

	/**
	 * @return the visible versions of the elements by element id
	 */
	public Map<Long, XmElementVersionPO> findVersionsByElementId(Collection<Long> ids, boolean includeDeleted) {
		Map<Long, XmElementVersionPO> result = new HashMap<>();
		// No kind filter is passed (null). findElementsById and getElementsById check kinds on the
		// result instead.
		for (XmElementVersionPO v : findPickedVersions(" and v.ELEMENTID in (:ids)", ids, null, includeDeleted)) { //$NON-NLS-1$
			result.put(Long.valueOf(v.getId().getElementId()), v);
		}
		return result;
	}

	/**
	 * @return the visible version of the element, <code>null</code> if none
	 */
	public XmElementVersionPO findVersion(Long id) {
		if (id == null) {
			return null;
		}
		// Deleted picks are never read here. An element whose only picks are marked deleted
		// therefore gives null.
		return findVersionsByElementId(Collections.singleton(id), false).get(id);
	}

	/**
	 * Wraps versions as elements, loading the details if asked.
	 */
	public List<IElement> toElements(Collection<XmElementVersionPO> versions, boolean loadDetail) {
		// Each version's own element reference is passed on. toElement loads the element only when
		// getElement() returns null.
		List<IElement> result = new ArrayList<>(versions.size());
		for (XmElementVersionPO v : versions) {
			result.add(toElement(v.getElement(), v, loadDetail));
		}
		return result;
	}

	/**
	 * @return the element with the version (may be <code>null</code>) and, if asked, its detail
	 */
	public IElement toElement(XmElementPO element, XmElementVersionPO version, boolean loadDetail) {
		// Falls back to loading the element by the version's element id. When both element and
		// version are null, ElementImpl gets null for both.
		XmElementPO e = element;
		if (e == null && version != null) {
			e = em().find(XmElementPO.class, Long.valueOf(version.getId().getElementId()));
		}
		// The detail, when found, replaces the plain version as the PO handed to ElementImpl.
		// Kinds without detail, or a detail row that is not found, keep the version.
		IElementVersionPO po = version;
		if (loadDetail && version != null) {
			XmElementDetailPO detail = loadDetail(version);
			if (detail != null) {
				po = detail;
			}
		}
		return new ElementImpl(e, po);
	}

	/**
	 * @return the detail of the version, <code>null</code> for kinds without detail
	 */
	public XmElementDetailPO loadDetail(XmElementVersionPO version) {
		ElementKind kind = version.getElementKind();
		// Only kinds that MapElementKindToPODao reports as having detail go on. The class it maps
		// to is cast unchecked, so for these kinds it must be an XmElementDetailPO subclass.
		if (!MapElementKindToPODao.hasDetail(kind)) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Class<? extends XmElementDetailPO> detailClass = (Class<? extends XmElementDetailPO>) MapElementKindToPODao
				.getPOClass(kind);
		// The detail row is found under the version's own composite id (element, branch and
		// version).
		return em().find(detailClass, version.getId());
	}

	// ---------------------------------------------------------------------------------------------
	// elements by id

	/**
	 * @return the element POs by id (unknown ids are left out)
	 */
	public Map<Long, XmElementPO> findElementPOs(Collection<Long> ids) {
		Map<Long, XmElementPO> result = new HashMap<>();
		if (ids == null || ids.isEmpty()) {
			return result;
		}
		// This JPQL does not join pickers. It therefore finds elements that have no visible
		// version at all.
		for (List<Long> part : partition(ids)) {
			List<XmElementPO> rows = em().createQuery("select e from XmElementPO e where e.id in (:ids)", //$NON-NLS-1$
					XmElementPO.class).setParameter("ids", part).getResultList(); //$NON-NLS-1$
			for (XmElementPO e : rows) {
				result.put(e.getId(), e);
			}
		}
		return result;
	}

	/**
	 * @return the existing elements of the kinds by id
	 */
	public Map<Long, IElement> findElementsById(Collection<Long> ids, Collection<ElementKind> elementKinds,
			boolean loadDetail, boolean includeDeleted) {
		// A LinkedHashMap keeps the order of the ids as the caller gave them.
		Map<Long, IElement> result = new LinkedHashMap<>();
		if (ids == null || ids.isEmpty()) {
			return result;
		}
		// There are two passes. Visible versions are read first, then the bare elements only for
		// ids without one, so an element that exists but is not visible still comes back with a
		// null version.
		Map<Long, XmElementVersionPO> versions = findVersionsByElementId(ids, includeDeleted);
		Set<Long> missing = new LinkedHashSet<>();
		for (Long id : ids) {
			if (id != null && !versions.containsKey(id)) {
				missing.add(id);
			}
		}
		Map<Long, XmElementPO> withoutVersion = findElementPOs(missing);
		for (Long id : ids) {
			// Null ids and repeated ids are skipped. A repeated id keeps the position of its first
			// occurrence.
			if (id == null || result.containsKey(id)) {
				continue;
			}
			XmElementVersionPO v = versions.get(id);
			IElement element;
			if (v != null) {
				if (!accepts(elementKinds, v.getElementKind())) {
					continue;
				}
				element = toElement(v.getElement(), v, loadDetail);
			} else {
				XmElementPO e = withoutVersion.get(id);
				if (e == null || !accepts(elementKinds, e.getElementKind())) {
					continue;
				}
				// The null PO leaves the element without version data. Callers can still see that
				// the element exists and what kind it is.
				element = new ElementImpl(e, null);
			}
			result.put(id, element);
		}
		return result;
	}

	/**
	 * @return the elements by id; throws if one does not exist or has another kind
	 */
	public Map<Long, IElement> getElementById(Collection<Long> ids, Collection<ElementKind> elementKinds,
			boolean loadDetail) {
		// Deleted picks are always left out here.
		return getElementsById(ids, elementKinds, loadDetail, false);
	}

	/**
	 * Like {@link #findElementsById(Collection, Collection, boolean, boolean)}, but every element
	 * must exist and be of one of the kinds.
	 */
	public Map<Long, IElement> getElementsById(Collection<Long> ids, Collection<ElementKind> elementKinds,
			boolean loadDetail, boolean includeDeleted) {
		// Kinds are not filtered in the read (null). An element of the wrong kind is then found
		// and reported as a kind mismatch instead of as missing.
		Map<Long, IElement> result = findElementsById(ids, null, loadDetail, includeDeleted);
		List<Long> missing = new ArrayList<>();
		// ids must not be null here, because it is iterated directly. A null id counts as missing.
		for (Long id : ids) {
			IElement element = id == null ? null : result.get(id);
			if (element == null) {
				missing.add(id);
			} else if (!accepts(elementKinds, element.getElementKind())) {
				// Only the first requested kind is named as the expected one. elementKinds cannot
				// be null or empty at this point, since accepts passes everything in that case.
				throw new ElementKindMismatchException(id, elementKinds.iterator().next(), element.getElementKind());
			}
		}
		// A kind mismatch thrown inside the loop takes precedence over missing ids. Exactly one
		// missing id uses the single-id exception; two or more are reported together.
		if (missing.size() == 1) {
			throw new NonExistentElementException(missing.get(0));
		} else if (!missing.isEmpty()) {
			throw new NonExistentElementException(missing);
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	// ids

	/**
	 * @return the ids of the visible versions of the elements
	 */
	@SuppressWarnings("unchecked")
	public List<IdObjBranchVersion> translateIds(Collection<Long> ids, boolean includeDeleted) {
		// Reads only the picker table, so no version rows are loaded. The seen set spans all parts
		// and keeps one id triple per element, the first row that arrives.
		List<IdObjBranchVersion> result = new ArrayList<>();
		List<Long> pickers = pickerIds();
		if (ids == null || ids.isEmpty() || pickers.isEmpty()) {
			return result;
		}
		Set<Long> seen = new LinkedHashSet<>();
		for (List<Long> part : partition(ids)) {
			Query query = em().createNativeQuery("select p.ELEMENTID,p.BRANCHID,p.VERSIONID" //$NON-NLS-1$
					+ " from XMVERSIONRELPICKER2ELEMENT p where p.PICKERID in (:pickerIds) and p.ELEMENTID in (:ids)" //$NON-NLS-1$
					+ (includeDeleted ? " order by p.ISDELETED nulls first" : NOT_DELETED)); //$NON-NLS-1$
			query.setParameter("pickerIds", pickers); //$NON-NLS-1$
			query.setParameter("ids", part); //$NON-NLS-1$
			for (Object[] row : (List<Object[]>) query.getResultList()) {
				// Columns are read as Number because native queries return driver-dependent
				// numeric types. Branch and version are narrowed to int.
				long elementId = ((Number) row[0]).longValue();
				if (seen.add(Long.valueOf(elementId))) {
					result.add(new IdObjBranchVersion(elementId, ((Number) row[1]).intValue(),
							((Number) row[2]).intValue()));
				}
			}
		}
		return result;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<Long, List<IdObjBranchVersion>> findElementChildren(Collection<Long> parentIds) {
		// Children are grouped under their parent id in the order the rows arrive, and deleted
		// picks are excluded. Parents without visible children do not appear in the map. Rows are
		// not de-duplicated, so an element picked by several pickers can be listed more than once
		// under its parent.
		Map<Long, List<IdObjBranchVersion>> result = new LinkedHashMap<>();
		List<Long> pickers = pickerIds();
		if (parentIds == null || parentIds.isEmpty() || pickers.isEmpty()) {
			return result;
		}
		for (List<Long> part : partition(parentIds)) {
			Query query = em().createNativeQuery("select v.PARENTID,v.ELEMENTID,v.BRANCHID,v.VERSIONID" //$NON-NLS-1$
					+ PICKED_VERSION_JOIN + NOT_DELETED + " and v.PARENTID in (:ids)"); //$NON-NLS-1$
			query.setParameter("pickerIds", pickers); //$NON-NLS-1$
			query.setParameter("ids", part); //$NON-NLS-1$
			for (Object[] row : (List<Object[]>) query.getResultList()) {
				Long parentId = Long.valueOf(((Number) row[0]).longValue());
				List<IdObjBranchVersion> children = result.get(parentId);
				if (children == null) {
					children = new ArrayList<>();
					result.put(parentId, children);
				}
				children.add(new IdObjBranchVersion(((Number) row[1]).longValue(), ((Number) row[2]).intValue(),
						((Number) row[3]).intValue()));
			}
		}
		return result;
	}

	/**
	 * @return ids of all visible elements contained (transitively) in the start elements, in the
	 *         order they were reached (breadth first); the start elements are not part of it
	 */
	public List<IdObjBranchVersion> findContained(Collection<Long> startIds) {
		// done starts with the start ids, so a start element, a child reached twice or a cycle
		// adds nothing new, and the walk ends once a level finds no new child. Example: start 1
		// has children 2 and 3, and 3 has child 2. The result is [2, 3], and the second level
		// produces no new ids.
		List<IdObjBranchVersion> result = new ArrayList<>();
		Set<Long> done = new LinkedHashSet<>(startIds);
		Collection<Long> level = new ArrayList<>(startIds);
		while (!level.isEmpty()) {
			List<Long> next = new ArrayList<>();
			// Each level is one batch of queries over the whole level (per part), not one query
			// per element.
			for (List<IdObjBranchVersion> children : findElementChildren(level).values()) {
				for (IdObjBranchVersion child : children) {
					Long childId = Long.valueOf(child.getElementId());
					if (done.add(childId)) {
						result.add(child);
						next.add(childId);
					}
				}
			}
			level = next;
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	// relations

	/**
	 * Reads the relations starting at visible versions.
	 *
	 * @param fromIds source elements, <code>null</code> for all; an empty collection names no
	 *            element, so no relation starts there
	 * @param toIds target elements, <code>null</code> for all; empty: no relation ends there
	 * @param relationKinds kinds, <code>null</code> or empty for all
	 * @return the relations
	 */
	@SuppressWarnings("unchecked")
	public List<XmElementRelationPO> findRelations(Collection<Long> fromIds, Collection<Long> toIds,
			Collection<RelationKind> relationKinds) {
		// A null side becomes a single null part, so the loops run once for that side without its
		// IN condition. When both sides are given, every source part is combined with every target
		// part. With parts of 1000, 2500 source ids and 1200 target ids give 3 × 2 = 6 queries.
		List<XmElementRelationPO> result = new ArrayList<>();
		List<Long> pickers = pickerIds();
		// An empty collection means no element can match, unlike null, which means all elements.
		// The method returns here instead of binding an empty IN list.
		if (pickers.isEmpty() || fromIds != null && fromIds.isEmpty() || toIds != null && toIds.isEmpty()) {
			return result;
		}
		List<Short> kinds = kindValues(relationKinds);
		List<List<Long>> fromParts = fromIds == null ? Collections.<List<Long>> singletonList(null) : partition(fromIds);
		List<List<Long>> toParts = toIds == null ? Collections.<List<Long>> singletonList(null) : partition(toIds);
		for (List<Long> fromPart : fromParts) {
			for (List<Long> toPart : toParts) {
				StringBuilder sql = new StringBuilder(RELATION_FROM_PICKED);
				if (fromPart != null) {
					sql.append(" and r.FROMELEMENTID in (:fromIds)"); //$NON-NLS-1$
				}
				if (toPart != null) {
					sql.append(" and r.TOELEMENTID in (:toIds)"); //$NON-NLS-1$
				}
				if (kinds != null) {
					sql.append(" and r.RELATIONTYPE in (:kinds)"); //$NON-NLS-1$
				}
				Query query = em().createNativeQuery(sql.toString(), XmElementRelationPO.class);
				query.setParameter("pickerIds", pickers); //$NON-NLS-1$
				if (fromPart != null) {
					query.setParameter("fromIds", fromPart); //$NON-NLS-1$
				}
				if (toPart != null) {
					query.setParameter("toIds", toPart); //$NON-NLS-1$
				}
				if (kinds != null) {
					query.setParameter("kinds", kinds); //$NON-NLS-1$
				}
				// The results of all part combinations are appended in loop order, with no
				// de-duplication across combinations or pickers.
				result.addAll(query.getResultList());
			}
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	// names

	private XmElementVersionPO cachedVersion(Long elementId) {
		// containsKey is used so that a null result (no visible version) is cached too and not
		// queried again. The cache is never cleared, so getName and getParentId keep returning
		// what was read first for as long as this object lives.
		if (nameCache.containsKey(elementId)) {
			return nameCache.get(elementId);
		}
		XmElementVersionPO v = findVersion(elementId);
		nameCache.put(elementId, v);
		return v;
	}

	@Override
	public String getName(Long elementId) {
		if (elementId == null) {
			return null;
		}
		XmElementVersionPO v = cachedVersion(elementId);
		return v == null ? null : v.getName();
	}

	@Override
	public Long getParentId(Long elementId) {
		if (elementId == null) {
			return null;
		}
		XmElementVersionPO v = cachedVersion(elementId);
		return v == null ? null : v.getParentId();
	}

	/**
	 * @return the id of the hidden root package (the visible package without parent),
	 *         <code>null</code> if the caller's configuration shows none
	 */
	public Long findRootPackageId() {
		// Among the visible, non-deleted packages without a parent, a package named
		// ROOT_PACKAGE_NAME wins, and otherwise the first one returned does. Example: for roots A
		// "x", B with the root name and C "y", the result is first A, then B, and C does not
		// replace B. If several carry the root name, the last of them wins.
		Map<String, Object> params = new HashMap<>();
		List<XmElementVersionPO> roots = findPickedVersions(" and v.PARENTID is null", params, //$NON-NLS-1$
				Collections.singleton(ElementKind.PACKAGE), false);
		Long result = null;
		for (XmElementVersionPO root : roots) {
			if (result == null || FullnameUtil.ROOT_PACKAGE_NAME.equals(root.getName())) {
				result = Long.valueOf(root.getId().getElementId());
			}
		}
		return result;
	}

	/**
	 * @return the id of a new version of an existing element on the branch new versions of its
	 *         domain go to (after the element's versions on that branch, if any)
	 */
	public IdObjBranchVersion nextVersionId(long elementId, Long domainId) {
		// createNewId decides the branch. The max query then continues numbering after the
		// element's existing versions on that branch, so versions 1 to 4 give version 5. With no
		// version on the branch, the id from createNewId is used unchanged. The query ignores
		// pickers and deleted marks.
		IdObjBranchVersion first = LoadElementVersion.get().createNewId(elementId, domainId);
		Integer last = em().createQuery("select max(v.id.versionId) from XmElementVersionPO v" //$NON-NLS-1$
				+ " where v.id.elementId = :e and v.id.branchId = :b", Integer.class) //$NON-NLS-1$
				.setParameter("e", Long.valueOf(elementId)).setParameter("b", Integer.valueOf(first.getBranchId())) //$NON-NLS-1$ //$NON-NLS-2$
				.getSingleResult();
		return last == null ? first : new IdObjBranchVersion(elementId, first.getBranchId(), last.intValue() + 1);
	}
}
