/*
 * Answers model queries for the caller's session. Most methods build a fresh ModelElement through
 * me(), select the versions the caller's pickers show and wrap them as IElement maps or lists;
 * em() serves direct key lookups and JPQL. The overloads funnel into a few general forms, with a
 * single kind or id made a singleton and null meaning no restriction. Graph walks proceed level by
 * level with a done set, so each id is read once and cycles end. BlobStore deduplicates attachment
 * content by hash, size and bytes.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.GetBlobResult;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.bo.modelling.modelapi.api.se.BaseSearchCriteria;
import de.vw.exam.server.bo.modelling.modelapi.api.se.SearchResult;
import de.vw.exam.server.bo.modelling.modelapi.util.CompareElementByKindAndName;
import de.vw.exam.server.bo.modelling.modelapi.vc.VersionConfigAPI;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.modelling.util.NameCreatorUtil;
import de.vw.exam.server.common.util.IdGeneratorUtil;
import de.vw.exam.server.data.design.artificial.ArtificialOperationsEnum;
import de.vw.exam.server.data.design.fullname.FullnameUtil;
import de.vw.exam.server.data.design.fullname.IFullnameBuilder;
import de.vw.exam.server.data.design.po.MapElementKindToPODao;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.generatordata.XmCodeMetaPO;
import de.vw.exam.server.data.design.po.modeldoc.XmAttachmentPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmModelDomainRelationPO;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.data.design.po.structure.XmSharedReadonlyBlobPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractCompositionPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.po.testlibrary.XmInterfacePO;
import de.vw.exam.server.data.design.po.types.IOrderedByOrdinal;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.so.cp.CPCallSO;
import de.vw.exam.server.data.design.so.cp.CPCompositionSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;

/**
 * The model API bean: reads the elements of the current model as the caller's version pickers show
 * them, through the current entity manager of the session.
 */
@Stateless(name = "ModelAPI")
@Local(ModelAPILocal.class)
@EJB(name = "java:global/exam/ModelAPILocal", beanInterface = ModelAPILocal.class, beanName = "ModelAPI")
public class ModelAPI implements ModelAPILocal {

	/**
	 * @return reading access for the current call
	 */
	protected ModelElement me() {
		// Creates a new reading object on every call, so no state carries over between calls.
		// Methods that read several times keep one instance in a local variable.
		return new ModelElement();
	}

	protected EntityManager em() {
		// Resolves the current entity manager of the session bound to the calling context.
		return ExamEntityManagerProvider.getInstance(CallerContext.getSessionIdWithModel()).getCurrentEntityManager();
	}

	/**
	 * @return the kind as collection, <code>null</code> (all kinds) for none
	 */
	private static <K> Collection<K> kinds(K kind) {
		// Maps null to null, which the finders read as all kinds. It never produces an empty
		// collection, which findElementsByKind would answer with nothing.
		return kind == null ? null : Collections.singleton(kind);
	}

	private static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	// ---------------------------------------------------------------------------------------------
	// Single elements

	@Override
	public IElement getElementById(Long id) {
		return getElementById(id, (Collection<ElementKind>) null, false);
	}

	@Override
	public IElement getElementById(Long id, Collection<ElementKind> elementKinds, boolean loadDetail) {
		// A null id is reported as a missing element without any lookup.
		if (id == null) {
			throw new NonExistentElementException(IdUtil.asXML(id));
		}
		// Looks up the one id through the batch form and returns its entry.
		return me().getElementById(Collections.singleton(id), elementKinds, loadDetail).get(id);
	}

	@Override
	public IElement getElementById(long id, ElementKind elementKind, boolean loadDetail) {
		return getElementById(Long.valueOf(id), kinds(elementKind), loadDetail);
	}

	@Override
	public XmElementPO getElementPOById(Long id) {
		// Reads the element row directly rather than through the pickers, so an element is found
		// even where no version is visible. A null id and an unknown id both throw.
		XmElementPO element = id == null ? null : em().find(XmElementPO.class, id);
		if (element == null) {
			throw new NonExistentElementException(id);
		}
		return element;
	}

	@Override
	public IElement findElementById(Long id, Collection<ElementKind> elementKinds, boolean loadDetail) {
		if (id == null) {
			return null;
		}
		// A null id returns null without a query. Otherwise the entry of the batch find is
		// returned, with deleted versions excluded.
		return me().findElementsById(Collections.singleton(id), elementKinds, loadDetail, false).get(id);
	}

	@Override
	public IElement findElementByUUID(String uuid, Collection<ElementKind> elementKinds, boolean loadDetail) {
		Long id = findElementIdByUUID(uuid);
		return id == null ? null : findElementById(id, elementKinds, loadDetail);
	}

	@Override
	public IElement findElementByParentIdAndName(Long parentId, String name, Collection<ElementKind> elementKinds,
			boolean loadDetail) {
		if (parentId == null || name == null) {
			return null;
		}
		Map<Long, IElement> found = findElementsByParentIdAndName(Collections.singleton(parentId), name, elementKinds,
				loadDetail);
		// Returns the first match in map order; any other sibling with the same name is ignored.
		return found.isEmpty() ? null : found.values().iterator().next();
	}

	@Override
	public Long findElementIdByUUID(String uuid) {
		if (uuid == null) {
			return null;
		}
		// Returns the first id the query yields, or null when no element has the uuid.
		List<Long> ids = em().createQuery("select e.id from XmElementPO e where e.uuid = :uuid", Long.class) //$NON-NLS-1$
				.setParameter("uuid", uuid).getResultList(); //$NON-NLS-1$
		return ids.isEmpty() ? null : ids.get(0);
	}

	@Override
	public List<Long> findElementIdByUUID(Collection<String> uuids) {
		List<Long> result = new ArrayList<>();
		if (isEmpty(uuids)) {
			return result;
		}
		// ModelElement.partition splits the uuids into parts, and each part runs its own query.
		// Uuids without an element add nothing, so the list may be shorter than the input and need
		// not follow its order.
		for (List<String> part : ModelElement.partition(uuids)) {
			result.addAll(em().createQuery("select e.id from XmElementPO e where e.uuid in (:uuids)", Long.class) //$NON-NLS-1$
					.setParameter("uuids", part).getResultList()); //$NON-NLS-1$
		}
		return result;
	}

	@Override
	public Long findElementIdByWellKnownUUID(String uuid) {
		Long id = findElementIdByUUID(uuid);
		// translateIds returns nothing for an element with no version in the caller's pickers, so
		// such an element counts as absent even though its row exists.
		if (id == null || me().translateIds(Collections.singleton(id), false).isEmpty()) {
			// well known elements are only used where the configuration shows them
			return null;
		}
		return id;
	}

	// ---------------------------------------------------------------------------------------------
	// Several elements

	@Override
	public Map<Long, IElement> getElementsById(Collection<Long> ids) {
		return getElementsById(ids, (Collection<ElementKind>) null, false, false);
	}

	@Override
	public Map<Long, IElement> getElementsById(Collection<Long> ids, ElementKind elementKind, boolean loadDetail) {
		return getElementsById(ids, kinds(elementKind), loadDetail, false);
	}

	@Override
	public Map<Long, IElement> getElementsById(Collection<Long> ids, Collection<ElementKind> elementKinds,
			boolean loadDetail) {
		return getElementsById(ids, elementKinds, loadDetail, false);
	}

	@Override
	public Map<Long, IElement> getElementsById(Collection<Long> ids, Collection<ElementKind> elementKinds,
			boolean loadDetail, boolean includeDeleted) {
		// Null or empty ids return an empty map without a query.
		if (isEmpty(ids)) {
			return new LinkedHashMap<>();
		}
		return me().getElementsById(ids, elementKinds, loadDetail, includeDeleted);
	}

	@Override
	public Map<Long, IElement> findElementsById(Collection<Long> ids, Collection<ElementKind> elementKinds,
			boolean loadDetail) {
		return me().findElementsById(ids, elementKinds, loadDetail, false);
	}

	@Override
	public Map<Long, IElement> findElementsByUUID(Collection<String> uuids, Collection<ElementKind> elementKinds,
			boolean loadDetail) {
		// Uuids are translated to ids first, so unknown uuids drop out before the element lookup.
		return findElementsById(findElementIdByUUID(uuids), elementKinds, loadDetail);
	}

	@Override
	public Map<String, List<IElement>> findElementsBySyncId(Collection<String> syncIds,
			Collection<ElementKind> elementKinds, boolean loadDetail) {
		Map<String, List<IElement>> result = new LinkedHashMap<>();
		if (isEmpty(syncIds)) {
			return result;
		}
		// Sync ids are stored inside the test case details, so every visible test case of the
		// kinds is loaded with its detail and matched in memory. The cost grows with the number of
		// test cases, not with the number of ids asked for.
		Set<String> wanted = new HashSet<>(syncIds);
		for (IElement element : findElementsByKind(testCaseKinds(elementKinds), true)) {
			XmElementDetailPO detail = element.getDetail();
			if (!(detail instanceof XmAbstractTestCasePO)) {
				continue;
			}
			String stored = ((XmAbstractTestCasePO) detail).getSyncId();
			if (stored == null) {
				continue;
			}
			// several sync ids are stored one per line
			for (String syncId : stored.split("\\r?\\n")) { //$NON-NLS-1$
				// Each line is trimmed before comparing, so "A\r\nB" and "A\nB" both yield A and
				// B. One element may land in several lists, and several elements may share one
				// list.
				String trimmed = syncId.trim();
				if (wanted.contains(trimmed)) {
					List<IElement> list = result.get(trimmed);
					if (list == null) {
						list = new ArrayList<>();
						result.put(trimmed, list);
					}
					list.add(element);
				}
			}
		}
		return result;
	}

	/**
	 * @return the given kinds (or all kinds) whose detail is a test case
	 */
	private static Set<ElementKind> testCaseKinds(Collection<ElementKind> elementKinds) {
		// Null or empty input means every kind. A kind is kept only when it has a detail PO whose
		// class is XmAbstractTestCasePO or a subclass of it.
		Set<ElementKind> result = EnumSet.noneOf(ElementKind.class);
		for (ElementKind kind : isEmpty(elementKinds) ? EnumSet.allOf(ElementKind.class) : elementKinds) {
			if (MapElementKindToPODao.hasDetail(kind)
					&& XmAbstractTestCasePO.class.isAssignableFrom(MapElementKindToPODao.getPOClass(kind))) {
				result.add(kind);
			}
		}
		return result;
	}

	@Override
	public List<IElement> findElementsByKind(ElementKind elementKind, boolean loadDetail) {
		return findElementsByKind(kinds(elementKind), loadDetail);
	}

	@Override
	public List<IElement> findElementsByKind(Collection<ElementKind> elementKinds, boolean loadDetail) {
		// An empty kind collection asks for no kind and returns an empty list, while null asks for
		// all kinds.
		if (elementKinds != null && elementKinds.isEmpty()) {
			return new ArrayList<>();
		}
		ModelElement me = me();
		// The empty condition without parameters selects every visible, non-deleted version of the
		// kinds.
		return me.toElements(me.findPickedVersions("", new HashMap<String, Object>(), elementKinds, false), //$NON-NLS-1$
				loadDetail);
	}

	@Override
	public Map<Long, IElement> findElementsByName(String name, Collection<ElementKind> elementKinds,
			boolean loadDetail) {
		Map<String, Object> params = new HashMap<>();
		params.put("name", name); //$NON-NLS-1$
		ModelElement me = me();
		// A null name is bound to an SQL equality test, which matches no row, so the map comes
		// back empty.
		return IdUtilElement.asMap0(me.toElements(me.findPickedVersions(" and v.THENAME = :name", params, //$NON-NLS-1$
				elementKinds, false), loadDetail));
	}

	@Override
	public Map<Long, IElement> findElementsByParentId(Long parentId, Collection<ElementKind> elementKinds,
			boolean loadDetail) {
		// A null parent id returns an empty map without a query.
		if (parentId == null) {
			return new LinkedHashMap<>();
		}
		return findElementsByParentId(Collections.singleton(parentId), elementKinds, loadDetail);
	}

	@Override
	public Map<Long, IElement> findElementsByParentId(Collection<Long> parentIds, Collection<ElementKind> elementKinds,
			boolean loadDetail) {
		ModelElement me = me();
		return IdUtilElement.asMap0(me.toElements(
				me.findPickedVersions(" and v.PARENTID in (:ids)", parentIds, elementKinds, false), loadDetail)); //$NON-NLS-1$
	}

	@Override
	public List<IElement> findElementsByParentIdSorted(Long parentId, Collection<ElementKind> elementKinds,
			boolean includeDeleted) {
		if (parentId == null) {
			return new ArrayList<>();
		}
		ModelElement me = me();
		List<IElement> result = me.toElements(me.findPickedVersions(" and v.PARENTID in (:ids)", //$NON-NLS-1$
				Collections.singleton(parentId), elementKinds, includeDeleted), false);
		Collections.sort(result, ModelAPI::compareByKindOrdinalAndName);
		return result;
	}

	/**
	 * Orders by kind; siblings of a kind kept in order (operations, literals, parameters ...) by
	 * their ordinal; then by name.
	 */
	private static int compareByKindOrdinalAndName(IElement e1, IElement e2) {
		// Ordinals are compared only when both elements have the same kind, both have a version
		// detail, and that kind's PO class is ordered by ordinal. Otherwise, or on equal ordinals,
		// kind and name decide. Example: parameters with ordinals 2 and 0 sort the one with 0
		// first, whatever their names.
		if (e1.getElementKind() == e2.getElementKind() && e1.hasVersionDetail() && e2.hasVersionDetail()
				&& IOrderedByOrdinal.class.isAssignableFrom(MapElementKindToPODao.getPOClass(e1.getElementKind()))) {
			int result = Integer.compare(((IOrderedByOrdinal) e1.getDetail()).getOrdinal(),
					((IOrderedByOrdinal) e2.getDetail()).getOrdinal());
			if (result != 0) {
				return result;
			}
		}
		return CompareElementByKindAndName.INSTANCE.compare(e1, e2);
	}

	@Override
	public Map<Long, IElement> findElementsByParentIdAndName(Collection<Long> parentIds, String name,
			Collection<ElementKind> elementKinds, boolean loadDetail) {
		// No parents or a null name give an empty map without a query.
		if (isEmpty(parentIds) || name == null) {
			return new LinkedHashMap<>();
		}
		ModelElement me = me();
		List<XmElementVersionPO> versions = new ArrayList<>();
		// Parents are split into parts, each with its own parameter map. The versions of all parts
		// are gathered and then wrapped once.
		for (List<Long> part : ModelElement.partition(parentIds)) {
			Map<String, Object> params = new HashMap<>();
			params.put("ids", part); //$NON-NLS-1$
			params.put("name", name); //$NON-NLS-1$
			versions.addAll(me.findPickedVersions(" and v.PARENTID in (:ids) and v.THENAME = :name", params, //$NON-NLS-1$
					elementKinds, false));
		}
		return IdUtilElement.asMap0(me.toElements(versions, loadDetail));
	}

	@Override
	public List<Long> findElementIdsByParentId(Collection<Long> parentIds) {
		List<Long> result = new ArrayList<>();
		// Flattens the parent-to-children map into plain element ids, losing which parent each id
		// came from.
		for (List<IdObjBranchVersion> children : me().findElementChildren(parentIds).values()) {
			for (IdObjBranchVersion child : children) {
				result.add(Long.valueOf(child.getElementId()));
			}
		}
		return result;
	}

	@Override
	public Map<Long, IElement> findElementsRelatedFrom(Collection<Long> fromIds, Collection<RelationKind> relationKinds,
			Collection<ElementKind> elementKinds, boolean loadDetail) {
		// null: relations from any element
		Set<Long> toIds = new LinkedHashSet<>();
		// Collects the target ids of the matching relations, each once in first-seen order. It
		// then loads those elements and drops any without a visible version.
		for (XmElementRelationPO relation : findRelations(fromIds, null, relationKinds)) {
			toIds.add(Long.valueOf(relation.getId().getToElementId()));
		}
		return visibleOnly(findElementsById(toIds, elementKinds, loadDetail));
	}

	@Override
	public Map<Long, IElement> findElementsRelatedTo(Collection<Long> toIds, Collection<RelationKind> relationKinds,
			Collection<ElementKind> elementKinds, boolean loadDetail) {
		// null: relations to any element
		Set<Long> fromIds = new LinkedHashSet<>();
		// Mirrors findElementsRelatedFrom: collects the sources of the relations that end at the
		// given ids.
		for (XmElementRelationPO relation : findRelations(null, toIds, relationKinds)) {
			fromIds.add(Long.valueOf(relation.getId().getFromElementId()));
		}
		return visibleOnly(findElementsById(fromIds, elementKinds, loadDetail));
	}

	private static Map<Long, IElement> visibleOnly(Map<Long, IElement> elements) {
		// Entries are removed in place through the iterator, so the given map itself is changed
		// and returned.
		Iterator<IElement> it = elements.values().iterator();
		while (it.hasNext()) {
			if (!it.next().hasVersion()) {
				it.remove();
			}
		}
		return elements;
	}

	@Override
	public List<IElement> findLostElements() {
		ModelElement me = me();
		// A lost element is a visible version whose parent id is set, but for which none of the
		// caller's pickers holds an undeleted row of that parent. The condition relies on
		// findPickedVersions binding :pickerIds, which is not in the map passed here.
		List<IElement> result = me.toElements(me.findPickedVersions(" and v.PARENTID is not null and not exists" //$NON-NLS-1$
				+ " (select 1 from XMVERSIONRELPICKER2ELEMENT q where q.PICKERID in (:pickerIds)" //$NON-NLS-1$
				+ " and q.ELEMENTID=v.PARENTID and q.ISDELETED is null)", new HashMap<String, Object>(), null, false), //$NON-NLS-1$
				false);
		Collections.sort(result, CompareElementByKindAndName.INSTANCE);
		return result;
	}

	@Override
	public List<IElement> findTestCaseByTestCaseId(List<String> testCaseIds) {
		List<IElement> result = new ArrayList<>();
		if (isEmpty(testCaseIds)) {
			return result;
		}
		// Matches test case ids in memory over all visible test cases with their details. Repeated
		// ids in the input change nothing.
		Set<String> wanted = new HashSet<>(testCaseIds);
		for (IElement element : findElementsByKind(testCaseKinds(null), true)) {
			XmElementDetailPO detail = element.getDetail();
			if (detail instanceof XmAbstractTestCasePO && wanted.contains(((XmAbstractTestCasePO) detail).getTestCaseId())) {
				result.add(element);
			}
		}
		return result;
	}

	@Override
	public Map<Long, IElement> findAllScripts(boolean loadDetail) {
		return IdUtilElement.asMap0(findElementsByKind(ElementKind.SCRIPT, loadDetail));
	}

	@Override
	public List<String> findInterfaceGroups() {
		return findGroups(ElementKind.INTERFACE,
				detail -> detail instanceof XmInterfacePO ? ((XmInterfacePO) detail).getGroup() : null);
	}

	@Override
	public List<String> findScriptGroups() {
		return findGroups(ElementKind.SCRIPT,
				detail -> detail instanceof XmAttachmentPO ? ((XmAttachmentPO) detail).getScriptGroup() : null);
	}

	/**
	 * @return the groups the visible elements of the kind are in, sorted, each once
	 */
	private List<String> findGroups(ElementKind kind, Function<XmElementDetailPO, String> groupOf) {
		// The TreeSet both drops duplicate groups and sorts them in natural string order. An
		// element whose detail has another class, or no group, adds nothing.
		Set<String> groups = new TreeSet<>();
		for (IElement element : findElementsByKind(kind, true)) {
			String group = groupOf.apply(element.getDetail());
			if (group != null) {
				groups.add(group);
			}
		}
		return new ArrayList<>(groups);
	}

	@Override
	public Set<IElementVersionPO> getCompositionsWithAssignment(String fromXmlId, String toXmlId) {
		Set<IElementVersionPO> result = new LinkedHashSet<>();
		// Both XML ids are converted to PO ids. If either one counts as null for IdUtil.isNull,
		// the result is empty.
		Long flowId = IdUtil.asPO(fromXmlId);
		Long parameterSetId = IdUtil.asPO(toXmlId);
		if (IdUtil.isNull(flowId) || IdUtil.isNull(parameterSetId)) {
			return result;
		}
		// compositions using the parameter set, then those calling the flow with it
		Map<Long, IElement> compositions = findElementsRelatedTo(Collections.singleton(parameterSetId),
				Collections.singleton(RelationKind.COMPOSITION_USES_PARAMETER_SET), null, true);
		String flowXmlId = IdUtil.asXML(flowId);
		String parameterSetXmlId = IdUtil.asXML(parameterSetId);
		// Only the compositions found through their stored parameter-set relations are decoded.
		// Each decoded composition is then searched for a call that carries both ids.
		for (IElement composition : compositions.values()) {
			XmElementDetailPO detail = composition.getDetail();
			// compositions and test compositions (saved by the composer)
			if (!(detail instanceof XmAbstractCompositionPO)) {
				continue;
			}
			// A composition whose decoded object is null counts as making no assignment.
			CPCompositionSO so = SOGetterSetter.getCompositionSO(new FullNameModelAPIFetcher(this, composition), detail);
			if (so != null && assigns(so, flowXmlId, parameterSetXmlId)) {
				result.add(detail);
			}
		}
		return result;
	}

	private static boolean assigns(CPCompositionSO so, String flowXmlId, String parameterSetXmlId) {
		// Walks the whole content tree, not only the top-level calls, and stops at the first call
		// whose flow id and parameter set id both match. The given ids are the receivers of
		// equals, so a call with null ids simply does not match.
		for (TreeIterator<EObject> it = so.eAllContents(); it.hasNext();) {
			EObject o = it.next();
			if (o instanceof CPCallSO) {
				CPCallSO call = (CPCallSO) o;
				if (flowXmlId.equals(call.getTestFlowId()) && parameterSetXmlId.equals(call.getParameterSetId())) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public List<SearchResult> findElementIdByCriteria(BaseSearchCriteria criteria) {
		return new ModelSearch(me(), this).find(criteria);
	}

	// ---------------------------------------------------------------------------------------------
	// Version ids, containment

	@Override
	public List<IdObjBranchVersion> getIdObjBranchVersion(Collection<Long> ids) {
		return getIdObjBranchVersion(ids, false);
	}

	@Override
	public List<IdObjBranchVersion> getIdObjBranchVersion(Collection<Long> ids, boolean includeDeleted) {
		return me().translateIds(ids, includeDeleted);
	}

	@Override
	public List<IdObjBranchVersion> getContainedPOs(Collection<Long> startIds, Collection<ElementKind> elementKinds,
			boolean includeStartElements) {
		List<IdObjBranchVersion> result = new ArrayList<>();
		if (isEmpty(startIds)) {
			return result;
		}
		ModelElement me = me();
		List<IdObjBranchVersion> all = new ArrayList<>();
		// When included, the start elements come first, followed by everything findContained
		// returns below them. Without a kind filter this list is returned unchanged.
		if (includeStartElements) {
			all.addAll(me.translateIds(startIds, false));
		}
		all.addAll(me.findContained(startIds));
		if (isEmpty(elementKinds)) {
			return all;
		}
		// filter by kind: the kinds of the found versions in one pass per part
		Set<Long> ids = new LinkedHashSet<>();
		for (IdObjBranchVersion id : all) {
			ids.add(Long.valueOf(id.getElementId()));
		}
		Set<Long> accepted = new HashSet<>();
		// Queries the versions of all collected ids with the kind filter, then keeps the original
		// entries whose element was accepted, in their original order. An id of another kind, or
		// with no visible version, drops out.
		for (XmElementVersionPO v : me.findPickedVersions(" and v.ELEMENTID in (:ids)", ids, elementKinds, false)) { //$NON-NLS-1$
			accepted.add(Long.valueOf(v.getId().getElementId()));
		}
		for (IdObjBranchVersion id : all) {
			if (accepted.contains(Long.valueOf(id.getElementId()))) {
				result.add(id);
			}
		}
		return result;
	}

	@Override
	public List<IdObjBranchVersion> getAllIds(Collection<ElementKind> elementKinds) {
		List<IdObjBranchVersion> result = new ArrayList<>();
		for (XmElementVersionPO v : me().findPickedVersions("", new HashMap<String, Object>(), elementKinds, false)) { //$NON-NLS-1$
			result.add(v.getId());
		}
		return result;
	}

	@Override
	public List<IdObjBranchVersion> getAllChildModelDomainIds(Long parentPackageId) {
		ModelElement me = me();
		// Without a package the walk starts at the root package. When there is no root package
		// either, the result is empty.
		Long start = parentPackageId != null ? parentPackageId : me.findRootPackageId();
		List<IdObjBranchVersion> result = new ArrayList<>();
		if (start == null) {
			return result;
		}
		// walk down through packages that are no domains; domains end the walk
		Collection<Long> level = Collections.singleton(start);
		Set<Long> done = new HashSet<>(level);
		// Breadth first. A child that is its own domain is reported and not descended into; a
		// package that is no domain is descended into; anything else is ignored. Example: root,
		// package P, domain D, package Q below D yields only D.
		while (!level.isEmpty()) {
			List<Long> next = new ArrayList<>();
			for (XmElementVersionPO v : me.findPickedVersions(" and v.PARENTID in (:ids)", level, null, false)) { //$NON-NLS-1$
				Long id = Long.valueOf(v.getId().getElementId());
				// The done set keeps an id from being visited twice, so a cycle in parent ids
				// cannot loop forever.
				if (!done.add(id)) {
					continue;
				}
				XmElementPO element = v.getElement();
				// An element is taken to be a domain when its domain id equals its own id.
				if (element != null && id.equals(element.getDomainId())) {
					result.add(v.getId());
				} else if (v.getElementKind() == ElementKind.PACKAGE) {
					next.add(id);
				}
			}
			level = next;
		}
		return result;
	}

	@Override
	public Map<Long, Long> getElementSpan(Collection<Long> rootIds) {
		Map<Long, Long> result = new LinkedHashMap<>();
		if (isEmpty(rootIds)) {
			return result;
		}
		ModelElement me = me();
		Deque<Long> todo = new ArrayDeque<>(rootIds);
		// the model's special elements (system stereotypes, base event, ...) lie outside the model
		// domains and are shared by every configuration: they are no part of a span
		Set<Long> done = new HashSet<>(findElementIdByUUID(Arrays.asList(SpecialElementIdGetter.ROOT_PACKAGE_UUID,
				SpecialElementIdGetter.LOST_AND_FOUND_PACKAGE_UUID, SpecialElementIdGetter.BASIC_TEST_SUITE_UUID,
				SpecialElementIdGetter.TEST_CASE_STEREOTYPE_UUID, SpecialElementIdGetter.ADMIN_CASE_STEREOTYPE_UUID,
				SpecialElementIdGetter.BASE_EVENT_UUID, SpecialElementIdGetter.MODEL_VERSION_TAG_DEFINITION_UUID,
				SpecialElementIdGetter.MODE_UPDATE_STEREOTYPE_UUID, SpecialElementIdGetter.VARIABLE_MAPPING_STEREOTYPE_UUID,
				SpecialElementIdGetter.VARIABLE_MAPPING_CATEGORY_ENUM_UUID)));
		// The special ids start in done, so they are skipped wherever they are reached. A special
		// id that is itself one of the roots is taken out of done so it is still walked.
		done.removeAll(rootIds);
		while (!todo.isEmpty()) {
			List<Long> level = new ArrayList<>();
			// Drains the queue into one level of new ids, so each round does one element read and
			// two queries. Null and already seen ids are dropped.
			while (!todo.isEmpty()) {
				Long id = todo.poll();
				if (id != null && done.add(id)) {
					level.add(id);
				}
			}
			if (level.isEmpty()) {
				break;
			}
			// Records each reached element with its domain id; an element without a domain is
			// stored with a null value.
			for (XmElementPO element : me.findElementPOs(level).values()) {
				result.put(Long.valueOf(element.getId()), element.getDomainId());
			}
			// contained elements and relation targets are part of the span
			todo.addAll(findElementIdsByParentId(level));
			for (XmElementRelationPO relation : findRelations(level, null, null)) {
				todo.add(Long.valueOf(relation.getId().getToElementId()));
			}
		}
		// the containers of the reached elements up to the root package of their domain belong to
		// the span as well (without their other children), so a baseline of the span shows its tree
		Collection<Long> level = new ArrayList<>(result.keySet());
		// The second phase climbs from every reached element through its visible version's parent
		// id. Each parent with a domain id is added and climbed from in turn; a parent without one
		// ends that path, and parents already in the result are not read again.
		while (!level.isEmpty()) {
			Set<Long> parentIds = new HashSet<>();
			for (XmElementVersionPO version : me.findVersionsByElementId(level, false).values()) {
				if (version.getParentId() != null && !result.containsKey(version.getParentId())) {
					parentIds.add(version.getParentId());
				}
			}
			level = new ArrayList<>();
			for (XmElementPO parent : me.findElementPOs(parentIds).values()) {
				if (parent.getDomainId() != null) {
					result.put(Long.valueOf(parent.getId()), parent.getDomainId());
					level.add(Long.valueOf(parent.getId()));
				}
			}
		}
		return result;
	}

	@Override
	public void addParentHierarchy(Collection<Long> ids, ParentHierarchy parentHierarchy) {
		addParentHierarchy(ids, parentHierarchy, true);
	}

	@Override
	public void addParentHierarchy(Collection<Long> ids, ParentHierarchy parentHierarchy, boolean loadPOs) {
		if (isEmpty(ids)) {
			return;
		}
		ModelElement me = me();
		// Climbs from the given ids towards the roots, one level per round. Ids seen before are
		// skipped, so shared ancestors are read once.
		Set<Long> done = new HashSet<>();
		Collection<Long> level = new ArrayList<>(ids);
		while (!level.isEmpty()) {
			List<Long> todo = new ArrayList<>();
			for (Long id : level) {
				if (id != null && done.add(id)) {
					todo.add(id);
				}
			}
			List<Long> next = new ArrayList<>();
			Map<Long, XmElementVersionPO> visible = me.findVersionsByElementId(todo, false);
			for (XmElementVersionPO v : visible.values()) {
				parentHierarchy.addElement(v);
				if (v.getParentId() != null && !done.contains(v.getParentId())) {
					next.add(v.getParentId());
				}
			}
			// elements deleted in the caller's view are known as deleted (their names end a walk)
			todo.removeAll(visible.keySet());
			// The ids left after removing the visible ones are looked up as deleted versions.
			// Their parents are not followed, and ids with neither kind of version are silently
			// ignored.
			for (XmElementVersionPO v : me.findVersionsByElementId(todo, true).values()) {
				parentHierarchy.addDeletedElement(v);
			}
			level = next;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> getNamedQueryResult(String queryName, Map<String, Object> parameters) {
		// Binds every given entry as a named parameter. A name the query does not declare makes
		// setParameter fail with an IllegalArgumentException.
		Query query = em().createNamedQuery(queryName);
		for (Map.Entry<String, Object> e : parameters.entrySet()) {
			query.setParameter(e.getKey(), e.getValue());
		}
		return query.getResultList();
	}

	// ---------------------------------------------------------------------------------------------
	// Relations

	/**
	 * Reads the relations starting at visible versions: a <code>null</code> id collection
	 * ({@link IdUtil#NO_ID_PO}) does not restrict the relations, an empty one names no element (see
	 * {@link ModelElement#findRelations}).
	 */
	private List<XmElementRelationPO> findRelations(Collection<Long> fromIds, Collection<Long> toIds,
			Collection<RelationKind> relationKinds) {
		return me().findRelations(fromIds, toIds, relationKinds);
	}

	private static Collection<Long> ids(Long id) {
		// Ids for which IdUtil.isNull holds become null, which findRelations reads as no
		// restriction. So findRelation(null, 5L, k) returns the relations of kind k into 5 from
		// any element.
		return IdUtil.isNull(id) ? null : Collections.singleton(id);
	}

	@Override
	public List<XmElementRelationPO> findRelation(Long fromId, Long toId, RelationKind relationKind) {
		return findRelations(ids(fromId), ids(toId), kinds(relationKind));
	}

	@Override
	public List<XmElementRelationPO> findRelation(long fromId, Collection<Long> toIds, RelationKind relationKind) {
		return findRelations(ids(Long.valueOf(fromId)), toIds, kinds(relationKind));
	}

	@Override
	public List<XmElementRelationPO> findRelation(Collection<Long> fromIds, long toId, RelationKind relationKind) {
		return findRelations(fromIds, ids(Long.valueOf(toId)), kinds(relationKind));
	}

	@Override
	public List<XmElementRelationPO> findRelation(Collection<Long> fromIds, Collection<Long> toIds,
			RelationKind relationKind) {
		return findRelations(fromIds, toIds, kinds(relationKind));
	}

	@Override
	public List<XmElementRelationPO> findRelation(Collection<Long> fromIds, Collection<Long> toIds,
			Collection<RelationKind> relationKinds) {
		return findRelations(fromIds, toIds, relationKinds);
	}

	@Override
	public Map<IdRelation, XmElementRelationPO> findRelation(Collection<IdRelation> relationIds) {
		Map<IdRelation, XmElementRelationPO> result = new LinkedHashMap<>();
		if (isEmpty(relationIds)) {
			return result;
		}
		EntityManager em = em();
		// Does one primary key lookup per id; relations that do not exist are left out of the map.
		for (IdRelation id : relationIds) {
			XmElementRelationPO relation = em.find(XmElementRelationPO.class, id);
			if (relation != null) {
				result.put(id, relation);
			}
		}
		return result;
	}

	@Override
	public Set<IdRelation> findRelationsToTransitive(String sessionId, Collection<Long> fromIds,
			Collection<RelationKind> relationKinds) {
		return findRelationsTransitive(fromIds, relationKinds, true);
	}

	@Override
	public Set<IdRelation> findRelationsFromTransitive(String sessionId, Collection<Long> toIds,
			Collection<RelationKind> relationKinds) {
		return findRelationsTransitive(toIds, relationKinds, false);
	}

	/**
	 * @param forward whether the relations are followed from their sources to their targets (else
	 *            from their targets to their sources)
	 * @return the relations reachable from the start elements
	 */
	private Set<IdRelation> findRelationsTransitive(Collection<Long> startIds, Collection<RelationKind> relationKinds,
			boolean forward) {
		Set<IdRelation> result = new LinkedHashSet<>();
		Set<Long> done = new HashSet<>();
		// A null start collection gives an empty set, not every relation.
		Collection<Long> level = startIds == null ? Collections.<Long> emptyList() : new ArrayList<>(startIds);
		while (!level.isEmpty()) {
			List<Long> todo = new ArrayList<>();
			for (Long id : level) {
				// The done set makes each element's relations be queried at most once, and
				// result.add keeps a relation reached twice from re-adding its far end. Example
				// with A to B and B to A from start A: round 1 adds A to B, round 2 adds B to A,
				// round 3 skips A and the walk ends.
				if (done.add(id)) {
					todo.add(id);
				}
			}
			List<Long> next = new ArrayList<>();
			for (XmElementRelationPO relation : forward ? findRelations(todo, null, relationKinds)
					: findRelations(null, todo, relationKinds)) {
				IdRelation id = relation.getId();
				if (result.add(id)) {
					next.add(Long.valueOf(forward ? id.getToElementId() : id.getFromElementId()));
				}
			}
			level = next;
		}
		return result;
	}

	@Override
	public XmElementRelationPO createRelation(Long fromId, RelationKind relationKind, Long toId) {
		// The source is the caller's visible version of fromId. The relation object is built but
		// not persisted here, and toId must be non-null because it is unboxed.
		XmElementVersionPO from = me().findVersion(fromId);
		if (from == null) {
			throw new NonExistentElementException(fromId);
		}
		IdObjBranchVersion v = from.getId();
		return new XmElementRelationPO(new IdRelation(v.getElementId(), v.getBranchId(), v.getVersionId(),
				toId.longValue(), relationKind));
	}

	@Override
	public Map<Long, List<XmModelDomainRelationPO>> findOutgoingDomainRelations(String sessionId,
			Collection<? extends IElementVersionPO> domains, Map<Long, Long> pickerIds) {
		Map<Long, List<XmModelDomainRelationPO>> result = new LinkedHashMap<>();
		if (isEmpty(domains)) {
			return result;
		}
		EntityManager em = em();
		for (IElementVersionPO domain : domains) {
			Long domainId = Long.valueOf(domain.getId().getElementId());
			// the relations are kept per picker of the depending domain: those of the given
			// picker, else of the caller's picker of the domain
			Long pickerId = pickerIds == null ? null : pickerIds.get(domainId);
			if (pickerId == null) {
				VersionPicker picker = CallerContext.getVersionPickerForDomain(domainId);
				pickerId = picker == null ? null : Long.valueOf(picker.getId());
			}
			// Reads every stored relation from the domain, then lets
			// VersionConfigAPI.relationsForPicker keep those of the chosen picker. A null picker
			// id is passed on unchanged.
			List<XmModelDomainRelationPO> relations = em.createQuery("select r from XmModelDomainRelationPO r" //$NON-NLS-1$
					+ " where r.id.fromElementId = :e", XmModelDomainRelationPO.class) //$NON-NLS-1$
					.setParameter("e", domainId).getResultList(); //$NON-NLS-1$
			result.put(domainId, new ArrayList<>(VersionConfigAPI.relationsForPicker(em, relations, pickerId)));
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	// Names

	@Override
	public <T> T getFullname(Long id, IFullnameBuilder<T> builder) {
		// Fills the caller's builder with the full name of the id and returns the builder's
		// object.
		FullnameUtil.buildFullName(id, false, builder, me());
		return builder.getObject();
	}

	@Override
	public <T> List<T> getFullname(Collection<Long> ids, IFullnameBuilder<T> builder) {
		// One ModelElement serves all ids and the same builder is passed for each of them. Each
		// result is taken from the builder right after its id is built.
		List<T> result = new ArrayList<>(ids.size());
		ModelElement me = me();
		for (Long id : ids) {
			FullnameUtil.buildFullName(id, false, builder, me);
			result.add(builder.getObject());
		}
		return result;
	}

	@Override
	public <T> T getFullname(String xmlId, IFullnameBuilder<T> builder) {
		// There are three id forms. A plain element id, or an element id with a kind suffix and no
		// local id, gives the element's name. An id with a local part names an operation argument.
		// Anything else must be an artificial operation id, named after its owner.
		String suffix = IdUtil.getSuffix(xmlId);
		if (IdUtil.isPOId(xmlId)
				|| suffix != null && suffix.startsWith(IdUtil.KIND_SEPARATOR) && IdUtil.getLocalId(xmlId) == null) {
			// an element, also where it is shown as another kind (its diagram, "I42~SEQUENCE_DIAGRAM")
			return getFullname(IdUtil.asPO(xmlId), builder);
		}
		ModelElement me = me();
		String localId = IdUtil.getLocalId(xmlId);
		String operationId = xmlId;
		if (localId != null) {
			// an argument: its name is the last part
			operationId = xmlId.substring(0, xmlId.length() - localId.length() - 1);
			String argumentName = argumentName(operationId, localId);
			builder.nextNamePart(true);
			builder.addPlainTextFragment(argumentName);
			// For a real operation the argument name is followed by the operation's own full name.
			// For an artificial operation the method falls through and adds that operation's name
			// after the argument.
			if (IdUtil.isPOId(operationId)) {
				FullnameUtil.buildFullName(IdUtil.asPO(operationId), false, builder, me);
				return builder.getObject();
			}
		}
		// An id that is neither an element id nor a known artificial operation id is reported as a
		// missing element.
		ArtificialOperationsEnum aoe = ArtificialOperationsEnum.getByOperationId(operationId);
		if (aoe == null) {
			throw new NonExistentElementException(xmlId);
		}
		// The owner id is what remains once the artificial operation's suffix is removed. The name
		// prefix plus the owner's name forms the operation's name part, and the owner's parent
		// chain follows, so the owner is not repeated.
		Long ownerId = IdUtil.asPO(operationId.substring(0, operationId.length() - aoe.getOpIdSuffix().length()));
		String ownerName = me.getName(ownerId);
		if (ownerName == null) {
			throw new NonExistentElementException(xmlId);
		}
		builder.nextNamePart(true);
		builder.addPlainTextFragment(aoe.getOpNamePrefix() + ownerName);
		FullnameUtil.buildFullName(me.getParentId(ownerId), false, builder, me);
		return builder.getObject();
	}

	private String argumentName(String operationId, String localId) {
		// Loads the operation with its detail, or the artificial operation's owner, so the
		// template can resolve the argument. An argument the template does not know is shown by
		// its local id.
		OperationTemplate template = OperationTemplate.getOperationTemplate(operationId,
				IdUtil.isPOId(operationId) ? getElementById(IdUtil.asPO(operationId), (Collection<ElementKind>) null, true)
						: ownerOfArtificial(operationId),
				null);
		if (template != null && template.getArgument(localId) != null) {
			return template.getArgument(localId).getName();
		}
		return localId;
	}

	private IElement ownerOfArtificial(String operationId) {
		ArtificialOperationsEnum aoe = ArtificialOperationsEnum.getByOperationId(operationId);
		if (aoe == null) {
			throw new NonExistentElementException(operationId);
		}
		return getElementById(IdUtil.asPO(operationId.substring(0, operationId.length() - aoe.getOpIdSuffix().length())),
				(Collection<ElementKind>) null, true);
	}

	@Override
	public String makeNameUnique(String name, IElementVersionPO po) {
		if (name == null) {
			return null;
		}
		Long parentId = po.getParentId();
		// An element without a parent has no siblings to clash with and keeps its name.
		if (parentId == null) {
			return name;
		}
		// -1 stands for a PO without an element, so no sibling is excluded as the PO itself.
		long ownId = po.getElement() == null ? -1L : po.getElement().getId();
		Set<String> siblingNames = new HashSet<>();
		for (IElement sibling : findElementsByParentId(parentId, null, false).values()) {
			// The PO's own element is excluded, so renaming it to its current name keeps that
			// name. Only visible siblings count, whatever their kind.
			if (sibling.getPOId().longValue() != ownId && sibling.getName() != null) {
				siblingNames.add(sibling.getName());
			}
		}
		return NameCreatorUtil.calculateFreeName(name, siblingNames);
	}

	// ---------------------------------------------------------------------------------------------
	// Misc

	@Override
	public XmSchemaPO getSchema() {
		// Returns the first row of the schema table. An empty table is treated as an internal
		// server error.
		List<XmSchemaPO> rows = em().createQuery("select s from XmSchemaPO s", XmSchemaPO.class).getResultList(); //$NON-NLS-1$
		if (rows.isEmpty()) {
			throw new ServerInternalErrorException("The model has no schema information", //$NON-NLS-1$
					CallerContext.getCurrentModelName(), null);
		}
		return rows.get(0);
	}

	@Override
	public Map<Long, XmCodeMetaPO> getCodeMetasByIds(String sessionId, Collection<Long> ids) {
		Map<Long, XmCodeMetaPO> result = new LinkedHashMap<>();
		EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
		// Uses the session id given by the caller rather than the calling context. Ids without a
		// row are left out of the map.
		for (Long id : ids) {
			XmCodeMetaPO meta = em.find(XmCodeMetaPO.class, id);
			if (meta != null) {
				result.put(id, meta);
			}
		}
		return result;
	}

	@Override
	public GetBlobResult findOrCreateXmSharedReadonlyBlobPO(InputStream content, IFullNameFetcher fullName)
			throws IOException {
		return BlobStore.findOrCreate(em(), content, fullName);
	}

	@Override
	public GetBlobResult findOrCreateXmSharedReadonlyBlobPO(String content, Charset charset, IFullNameFetcher fullName) {
		try {
			// String content takes the same path as stream content, encoded with the given
			// charset.
			return BlobStore.findOrCreate(em(), new ByteArrayInputStream(content.getBytes(charset)), fullName);
		} catch (IOException e) {
			// cannot happen when reading from memory
			throw new ServerInternalErrorException(e.getMessage(), fullName.fullName(), e);
		}
	}

	@Override
	public void clearCache(String sessionId) {
		ExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(sessionId);
		// Clears this session's persistence context, then evicts every entity from the factory's
		// shared second-level cache. The eviction reaches every entity manager of that factory.
		provider.getCurrentEntityManager().clear();
		provider.getCurrentEntityManager().getEntityManagerFactory().getCache().evictAll();
	}

	@Override
	public void clearCurrentEntityManager(String sessionId) {
		EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
		// Flushes before clearing, so pending changes are written rather than discarded when the
		// managed entities are detached.
		em.flush();
		em.clear();
	}

	/**
	 * Shared blobs used by attachments.
	 */
	static final class BlobStore {
		private BlobStore() {
		}

		static GetBlobResult findOrCreate(EntityManager em, InputStream content, IFullNameFetcher fullName)
				throws IOException {
			// Reads the whole stream into memory. Hash and size select the candidate rows, and
			// sameContent then compares the bytes, so a hash match alone never reuses a blob.
			byte[] bytes = content.readAllBytes();
			String sha1 = sha1(bytes);
			List<XmSharedReadonlyBlobPO> found = em.createQuery(
					"select b from XmSharedReadonlyBlobPO b where b.contentSha1 = :sha1 and b.contentSize = :size", //$NON-NLS-1$
					XmSharedReadonlyBlobPO.class).setParameter("sha1", sha1) //$NON-NLS-1$
					.setParameter("size", Long.valueOf(bytes.length)).getResultList(); //$NON-NLS-1$
			for (XmSharedReadonlyBlobPO blob : found) {
				if (sameContent(blob, bytes)) {
					return new GetBlobResult(blob, false);
				}
			}
			// A new blob gets a generated id, the bytes and the hash, but it is not persisted
			// here. The true flag tells the caller that the blob is new.
			XmSharedReadonlyBlobPO blob = new XmSharedReadonlyBlobPO();
			blob.setId(IdGeneratorUtil.generateNextId(CallerContext.getSessionIdWithModel(), XmSharedReadonlyBlobPO.class));
			blob.setContent(bytes);
			blob.setContentSha1(sha1);
			return new GetBlobResult(blob, true);
		}

		private static boolean sameContent(XmSharedReadonlyBlobPO blob, byte[] bytes) throws IOException {
			try {
				java.sql.Blob stored = blob.getContent();
				// Compares the lengths first, then reads the stored bytes from position 1, since
				// java.sql.Blob positions start at 1.
				return stored != null && stored.length() == bytes.length
						&& java.util.Arrays.equals(stored.getBytes(1, bytes.length), bytes);
			} catch (java.sql.SQLException e) {
				throw new IOException("Cannot read shared blob " + blob.getId(), e); //$NON-NLS-1$
			}
		}

		static String sha1(byte[] bytes) {
			try {
				// Returns the SHA-1 digest as lower-case hex. Every Java platform must provide
				// SHA-1, so the exception branch is not expected to run.
				return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-1").digest(bytes)); //$NON-NLS-1$
			} catch (java.security.NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
