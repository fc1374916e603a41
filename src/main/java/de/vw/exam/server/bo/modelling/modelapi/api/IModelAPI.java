/*
 * Declares the read side of the model API. Lookups resolve element ids, UUIDs, names, parents or
 * relations to the element versions that the caller's configuration pickers make visible, and
 * return them as IElement, as POs or as bare version ids. Overloads differ only in how the filter
 * is given: one id or many, one kind or a collection, with or without detail, with or without
 * deleted versions. Most methods take no session id and work on the caller's current context. The
 * transitive relation searches, the outgoing domain relations, the code metas and both cache
 * methods take the session id explicitly.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.bo.modelling.modelapi.api.model.GetBlobResult;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.se.BaseSearchCriteria;
import de.vw.exam.server.bo.modelling.modelapi.api.se.SearchResult;
import de.vw.exam.server.data.design.fullname.IFullnameBuilder;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.generatordata.XmCodeMetaPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmModelDomainRelationPO;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reading access to the model elements of the current model, as seen through the version pickers
 * of the caller's model configuration.
 * <p>
 * Element kinds: a <code>null</code> or empty collection of kinds accepts every kind. Relation
 * filters: <code>null</code>, an empty collection or the null id accept every element or relation
 * kind on that side. Methods named <code>get...</code> throw a NonExistentElementException for an
 * unknown element or one of another kind; <code>find...</code> methods leave it out (or return
 * <code>null</code>). An element that exists but has no version in the current configuration is
 * returned with {@link IElement#hasVersion()} <code>false</code>.
 */
public interface IModelAPI {

	// ---------------------------------------------------------------------------------------------
	// Single elements

	/**
	 * @param id element id
	 * @return the element with its visible version, without detail
	 */
	IElement getElementById(Long id);

	/**
	 * @param id element id
	 * @param elementKinds accepted kinds, <code>null</code> for all
	 * @param loadDetail whether the detail PO is loaded as well
	 * @return the element
	 */
	IElement getElementById(Long id, Collection<ElementKind> elementKinds, boolean loadDetail);

	/**
	 * @param id element id
	 * @param elementKind accepted kind, <code>null</code> for all
	 * @param loadDetail whether the detail PO is loaded as well
	 * @return the element
	 */
	IElement getElementById(long id, ElementKind elementKind, boolean loadDetail);

	/**
	 * @param id element id
	 * @return the bare element PO
	 */
	XmElementPO getElementPOById(Long id);

	/**
	 * @return the element or <code>null</code> if it does not exist or is of another kind
	 */
	IElement findElementById(Long id, Collection<ElementKind> elementKinds, boolean loadDetail);

	/**
	 * @return the element with the given UUID or <code>null</code>
	 */
	IElement findElementByUUID(String uuid, Collection<ElementKind> elementKinds, boolean loadDetail);

	/**
	 * @return the visible child of the given parent with the given name, or <code>null</code>
	 */
	IElement findElementByParentIdAndName(Long parentId, String name,
			Collection<ElementKind> elementKinds, boolean loadDetail);

	/**
	 * @return the id of the element with the given UUID or <code>null</code>
	 */
	Long findElementIdByUUID(String uuid);

	/**
	 * @return the ids of the elements with the given UUIDs (unknown UUIDs are left out)
	 */
	List<Long> findElementIdByUUID(Collection<String> uuids);

	/**
	 * @return the id of a well known element (created with the schema) by its fixed UUID, or
	 *         <code>null</code>
	 */
	Long findElementIdByWellKnownUUID(String uuid);

	// ---------------------------------------------------------------------------------------------
	// Several elements

	/**
	 * @return the elements by id, all of them must exist
	 */
	Map<Long, IElement> getElementsById(Collection<Long> ids);

	/**
	 * Filters by a single kind instead of a collection. As a get method it throws
	 * NonExistentElementException when an id is unknown or its element has another kind. Example:
	 * ids {1, 2} with a kind that only element 1 has throws rather than returning a map with one
	 * entry.
	 */
	Map<Long, IElement> getElementsById(Collection<Long> ids, ElementKind elementKind, boolean loadDetail);

	/**
	 * Returns the visible elements keyed by id, and a null or empty kind collection accepts every
	 * kind. Unlike findElementsById, a missing id is an error rather than a left-out key, so on
	 * return every requested id is a key of the map.
	 */
	Map<Long, IElement> getElementsById(Collection<Long> ids, Collection<ElementKind> elementKinds,
			boolean loadDetail);

	/**
	 * @param includeDeleted whether versions marked deleted in the caller's pickers are returned
	 */
	Map<Long, IElement> getElementsById(Collection<Long> ids, Collection<ElementKind> elementKinds,
			boolean loadDetail, boolean includeDeleted);

	/**
	 * Lenient counterpart of getElementsById. Unknown ids and elements whose kind is not in
	 * elementKinds are left out instead of causing an exception, so the map can be smaller than
	 * ids, down to empty.
	 */
	Map<Long, IElement> findElementsById(Collection<Long> ids, Collection<ElementKind> elementKinds,
			boolean loadDetail);

	/**
	 * Resolves UUIDs instead of ids and, as a find method, skips unknown UUIDs and other kinds.
	 * The keys are Long, so they are element ids and not the UUID strings that were passed in.
	 */
	Map<Long, IElement> findElementsByUUID(Collection<String> uuids, Collection<ElementKind> elementKinds,
			boolean loadDetail);

	/**
	 * @return the visible elements with the given synchronization ids, grouped by sync id
	 */
	Map<String, List<IElement>> findElementsBySyncId(Collection<String> syncIds,
			Collection<ElementKind> elementKinds, boolean loadDetail);

	/**
	 * @return all visible elements of the kind
	 */
	List<IElement> findElementsByKind(ElementKind elementKind, boolean loadDetail);

	/**
	 * Collection form of the single-kind lookup. A null or empty collection accepts every kind, so
	 * passing one lists every visible element of the model.
	 */
	List<IElement> findElementsByKind(Collection<ElementKind> elementKinds, boolean loadDetail);

	/**
	 * @return all visible elements with exactly this name
	 */
	Map<Long, IElement> findElementsByName(String name, Collection<ElementKind> elementKinds,
			boolean loadDetail);

	/**
	 * Returns the visible children of one parent, keyed by id and filtered by kind. Unlike
	 * findElementsByParentIdSorted, the result has no defined order and there is no option to
	 * include deleted children.
	 */
	Map<Long, IElement> findElementsByParentId(Long parentId, Collection<ElementKind> elementKinds,
			boolean loadDetail);

	/**
	 * Collects the visible children of all given parents into one map keyed by child id. The map
	 * itself does not record which of the parents each child belongs to.
	 */
	Map<Long, IElement> findElementsByParentId(Collection<Long> parentIds,
			Collection<ElementKind> elementKinds, boolean loadDetail);

	/**
	 * @param includeDeleted whether children marked deleted are returned as well
	 * @return the children sorted by kind, ordinal (kinds kept in order) and name
	 */
	List<IElement> findElementsByParentIdSorted(Long parentId, Collection<ElementKind> elementKinds,
			boolean includeDeleted);

	/**
	 * Several-parent form of findElementByParentIdAndName. Every visible child with exactly this
	 * name under any of the parents is returned, keyed by its id, so two parents that each hold a
	 * child of that name give two entries.
	 */
	Map<Long, IElement> findElementsByParentIdAndName(Collection<Long> parentIds, String name,
			Collection<ElementKind> elementKinds, boolean loadDetail);

	/**
	 * @return ids of the visible children of the given parents
	 */
	List<Long> findElementIdsByParentId(Collection<Long> parentIds);

	/**
	 * @param fromIds the sources, <code>null</code> for any
	 * @return the targets of the relations starting at the given elements
	 */
	Map<Long, IElement> findElementsRelatedFrom(Collection<Long> fromIds,
			Collection<RelationKind> relationKinds, Collection<ElementKind> elementKinds, boolean loadDetail);

	/**
	 * @param toIds the targets, <code>null</code> for any
	 * @return the sources of the relations ending at the given elements
	 */
	Map<Long, IElement> findElementsRelatedTo(Collection<Long> toIds, Collection<RelationKind> relationKinds,
			Collection<ElementKind> elementKinds, boolean loadDetail);

	/**
	 * @return visible elements whose parent is not visible (lost and found)
	 */
	List<IElement> findLostElements();

	/**
	 * @return all visible test cases with the given test case ids (names)
	 */
	List<IElement> findTestCaseByTestCaseId(List<String> testCaseIds);

	/**
	 * @return all visible script attachments
	 */
	Map<Long, IElement> findAllScripts(boolean loadDetail);

	/**
	 * @return the distinct groups of all visible interfaces, sorted
	 */
	List<String> findInterfaceGroups();

	/**
	 * @return the distinct groups of all visible scripts, sorted
	 */
	List<String> findScriptGroups();

	/**
	 * @return the compositions holding an assignment between the two elements
	 */
	Set<IElementVersionPO> getCompositionsWithAssignment(String fromXmlId, String toXmlId);

	/**
	 * @return the search hits
	 */
	List<SearchResult> findElementIdByCriteria(BaseSearchCriteria criteria);

	// ---------------------------------------------------------------------------------------------
	// Version ids, containment

	/**
	 * @return ids of the visible versions of the given elements
	 */
	List<IdObjBranchVersion> getIdObjBranchVersion(Collection<Long> ids);

	/**
	 * When includeDeleted is true, also returns the version ids of elements whose versions are
	 * marked deleted in the caller's pickers. The one-argument form lists only visible versions.
	 */
	List<IdObjBranchVersion> getIdObjBranchVersion(Collection<Long> ids, boolean includeDeleted);

	/**
	 * @param includeStartElements whether the start elements are part of the result
	 * @return the visible elements contained (transitively) in the start elements
	 */
	List<IdObjBranchVersion> getContainedPOs(Collection<Long> startIds, Collection<ElementKind> elementKinds,
			boolean includeStartElements);

	/**
	 * @return ids of all visible elements of the kinds
	 */
	List<IdObjBranchVersion> getAllIds(Collection<ElementKind> elementKinds);

	/**
	 * @return the model domains below the package (below the root package for <code>null</code>)
	 */
	List<IdObjBranchVersion> getAllChildModelDomainIds(Long parentPackageId);

	/**
	 * @return each element reachable from the roots (children and relation targets, transitively)
	 *         and the containers of those up to their domain's root package, mapped to its domain id;
	 *         the model's special elements (system stereotypes, base event, ...) are left out
	 */
	Map<Long, Long> getElementSpan(Collection<Long> rootIds);

	/**
	 * Adds the elements and all their ancestors to the hierarchy.
	 */
	void addParentHierarchy(Collection<Long> ids, ParentHierarchy parentHierarchy);

	/**
	 * Adds the elements and all their ancestors to the hierarchy; an element deleted in the
	 * caller's view is added as deleted. The versions are always read as POs, whatever loadPOs says.
	 */
	void addParentHierarchy(Collection<Long> ids, ParentHierarchy parentHierarchy, boolean loadPOs);

	/**
	 * Runs a named query; the result rows as the query defines them.
	 */
	<T> List<T> getNamedQueryResult(String queryName, Map<String, Object> parameters);

	// ---------------------------------------------------------------------------------------------
	// Relations

	List<XmElementRelationPO> findRelation(Long fromId, Long toId, RelationKind relationKind);

	/**
	 * The primitive long means a source id must always be given. toIds and relationKind follow the
	 * interface's relation filter rules, where null or empty accepts everything on that side.
	 */
	List<XmElementRelationPO> findRelation(long fromId, Collection<Long> toIds, RelationKind relationKind);

	/**
	 * Mirror of the previous overload: several sources and one required target. It lists the
	 * relations that reach that target from any of the elements in fromIds.
	 */
	List<XmElementRelationPO> findRelation(Collection<Long> fromIds, long toId, RelationKind relationKind);

	/**
	 * Takes both sides as collections with one relation kind. It returns the relation POs
	 * themselves, whereas findElementsRelatedFrom and findElementsRelatedTo return the elements at
	 * the far end.
	 */
	List<XmElementRelationPO> findRelation(Collection<Long> fromIds, Collection<Long> toIds,
			RelationKind relationKind);

	/**
	 * Most general relation lookup: several sources, several targets and several kinds. Example:
	 * fromIds {1}, toIds {5, 6} and two kinds return every relation from element 1 to element 5 or
	 * 6 of either kind. The result is a List, so one pair can appear more than once.
	 */
	List<XmElementRelationPO> findRelation(Collection<Long> fromIds, Collection<Long> toIds,
			Collection<RelationKind> relationKinds);

	/**
	 * @return the relations with the given ids that exist
	 */
	Map<IdRelation, XmElementRelationPO> findRelation(Collection<IdRelation> relationIds);

	/**
	 * @return all relations reachable from the elements by following the relation kinds forward
	 */
	Set<IdRelation> findRelationsToTransitive(String sessionId, Collection<Long> fromIds,
			Collection<RelationKind> relationKinds);

	/**
	 * @return all relations reaching the elements by following the relation kinds backwards
	 */
	Set<IdRelation> findRelationsFromTransitive(String sessionId, Collection<Long> toIds,
			Collection<RelationKind> relationKinds);

	/**
	 * Creates (not yet stored) a relation from the visible version of the source element.
	 */
	XmElementRelationPO createRelation(Long fromId, RelationKind relationKind, Long toId);

	/**
	 * @param pickerIds domain id to the picker whose domain relations are read; <code>null</code>
	 *            or a missing entry takes the caller's picker of the domain
	 * @return domain id to its outgoing domain relations
	 */
	Map<Long, List<XmModelDomainRelationPO>> findOutgoingDomainRelations(String sessionId,
			Collection<? extends IElementVersionPO> domains, Map<Long, Long> pickerIds);

	// ---------------------------------------------------------------------------------------------
	// Names

	/**
	 * @return the full name of the element built by the builder
	 */
	<T> T getFullname(Long id, IFullnameBuilder<T> builder);

	<T> List<T> getFullname(Collection<Long> ids, IFullnameBuilder<T> builder);

	/**
	 * @param xmlId xml id of an element, an artificial operation or an argument
	 * @return the full name built by the builder
	 */
	<T> T getFullname(String xmlId, IFullnameBuilder<T> builder);

	/**
	 * @return the name, extended by a number if a sibling of the PO has this name already
	 */
	String makeNameUnique(String name, IElementVersionPO po);

	// ---------------------------------------------------------------------------------------------
	// Misc

	/**
	 * @return the schema information of the current model
	 */
	XmSchemaPO getSchema();

	/**
	 * @return the code meta data by element id
	 */
	Map<Long, XmCodeMetaPO> getCodeMetasByIds(String sessionId, Collection<Long> ids);

	/**
	 * Stores the content as shared blob, or finds an equal one.
	 */
	GetBlobResult findOrCreateXmSharedReadonlyBlobPO(InputStream content, IFullNameFetcher fullName)
			throws IOException;

	/**
	 * Takes the content as text together with the charset to read it in. Unlike the InputStream
	 * form it declares no IOException, so callers holding content in memory need no
	 * checked-exception handling.
	 */
	GetBlobResult findOrCreateXmSharedReadonlyBlobPO(String content, Charset charset, IFullNameFetcher fullName);

	/**
	 * Clears the caches of the model (second level cache).
	 */
	void clearCache(String sessionId);

	/**
	 * Detaches everything from the current entity manager of the session.
	 */
	void clearCurrentEntityManager(String sessionId);
}
