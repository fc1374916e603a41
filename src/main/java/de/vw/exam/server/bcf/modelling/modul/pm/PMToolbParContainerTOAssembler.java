/*
 * Builds the toolbox list of parameter containers, with getter entries, for one test flow. The
 * public assemble checks read rights, loads the flow and picks a strategy by its kind. Innovation
 * cases use parameter tables reached from main flows among the flow and its transitive callers.
 * Legacy cases and test sequences also add parameter sets assigned to the flow. Both strategies
 * follow inheritance relations transitively, gather the parameters seen from each starting set or
 * table, and hand back an intersection and a union. The private assemble turns the union into
 * containers and getters, flagging getters outside the intersection. Unreadable ids are removed at
 * every stage.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.CompareElementById;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.artificial.ArtificialOperationsEnum;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ecore.util.IntersectionAndUnion;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.parameter.ParameterMeta;
import de.vw.exam.shared.ws1.parameter.ToolboxGetterTO;
import de.vw.exam.shared.ws1.parameter.ToolboxParameterContainerTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PMToolbParContainerTOAssembler extends BrowserElementTOAssembler {
	public PMToolbParContainerTOAssembler(String sessionId,
			HasModelAPI hasModelAPI) {
		super(sessionId,hasModelAPI);
	}

	/**
	 * Only the first id parsed from testFlowPoId is used. An empty list comes back unless exactly
	 * one versioned element was found and its kind is one of the five handled cases.
	 */
	public List<ToolboxParameterContainerTO> assemble(String testFlowPoId) {

		List<Long> testFlowIds= IdUtil.asPOList0(testFlowPoId);
		AuthModelHolder.getAuthModel().checkReadable(testFlowIds);
		// Get test flow information ...
		EnumSet<ElementKind> relElmKinds=CollectionUtil.union(ElementKindUtil.ABSTRACT_MAIN_FLOW_KINDS, ElementKind.TEST_SEQUENCE);
		Map<Long,IElement> testFlowMap = modelAPI.findElementsById(testFlowIds,relElmKinds,false);
		Long testFlowId = testFlowIds.get(0);
		IElement element = testFlowMap.get( testFlowId);

		// The size check comes first, so hasVersion is not called when nothing was found.
		if( testFlowMap.size() == 1 && element.hasVersion() ) {
			switch( element.getElementKind() ) {
				case TEST_CASE:
				case ADMIN_CASE:
					//test flow is innovation version
					return assemble(collectForInnovationConcept(testFlowId),ElementKind.PARAMETER_GROUP.getSingleton());

				case LEGACY_TEST_CASE:
				case LEGACY_ADMIN_CASE:
				case TEST_SEQUENCE:
					//test flow is traditional or admin legacy version or test sequence
					return assemble(collectForBothConcepts(testFlowId), ElementKindUtil.PARAMETER_CONTAINER);
				default:
					return new ArrayList<>();
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Returns null for null or empty input, which the callers treat as nothing found. Relations
	 * touching an unreadable id are dropped, and parents maps each relation's from id to its to
	 * ids. Each starting id then gathers the readable parameters of every id reachable from it in
	 * parents, itself included. E.g. start A inheriting from P, with P holding {1,2} and A holding
	 * {3}, and start B holding {1}: A gives {1,2,3} and B gives {1}. A starting id with no
	 * parameters adds no set at all, not an empty one.
	 */
	private IntersectionAndUnion<Long> collectTransitiveParams(Set<Long> paramSetOrTableIds, Set<RelationKind> relKinds) {
		if( paramSetOrTableIds == null || paramSetOrTableIds.isEmpty() ) {
			return null;
		}
		Map<Long, Set<Long>> parents = new HashMap<>();
		Map<Long, Set<Long>> parameterMap = new HashMap<>();
		// Calculate super sets / tables without read rights
		Map<Long, Set<Long>> childParameterMap = new HashMap<>();
		Set<IdRelation> allInheritance = modelAPI.findRelationsToTransitive(sessionId,paramSetOrTableIds,relKinds);
		Set<Long> allInheritanceIds = IdUtilPO.toRelAsPOSet1(allInheritance);
		allInheritanceIds.addAll(paramSetOrTableIds);
		Set<Long> nonRead = AuthModelHolder.getAuthModel().isReadable(allInheritanceIds);
		allInheritanceIds.removeAll(nonRead);
		List<IdRelation> inherit = allInheritance.stream().filter(rel->!nonRead.contains(IdUtilPO.toAsPO(rel)) && !nonRead.contains(IdUtilPO.fromAsPO(rel))).collect(Collectors.toList());
		inherit.forEach(r->CollectionUtil.getSet(parents, IdUtilPO.fromAsPO(r),1).add(IdUtilPO.toAsPO(r)));
		List<XmElementRelationPO> toParamsRelations= modelAPI.findRelation(allInheritanceIds,null,RelationKind.PARAM_TABLE_TO_PARAM);
		Set<Long> params = IdUtilPO.toAsPOSet1(toParamsRelations);
		// Unreadable parameters are left out of parameterMap, so they never reach the per-start
		// sets.
		Set<Long> nonRead2 = AuthModelHolder.getAuthModel().isReadable(params);
		toParamsRelations.stream().filter(r->!nonRead2.contains(IdUtilPO.toAsPO(r))).forEach(r->CollectionUtil.getSet(parameterMap,IdUtilPO.fromAsPO(r),1).add(IdUtilPO.toAsPO(r)));
		paramSetOrTableIds.forEach(childId -> collectTransitiveParentIds(childId,parents).forEach(id -> {
			Set<Long> c = parameterMap.get(id);
			if( c!=null ) {
				CollectionUtil.getSet(childParameterMap, childId,1).addAll(c);
			}
		}));
		return IntersectionAndUnion.create(childParameterMap.values());
	}

	/**
	 * Starts a fresh visited set for one child; the returned set contains childId itself.
	 */
	private Set<Long> collectTransitiveParentIds(Long childId, Map<Long, Set<Long>> parents) {
		Set<Long> allAncestorIds= new HashSet<>();
		collectTransitiveParentIds(childId,parents,allAncestorIds);
		return allAncestorIds;
	}

	/**
	 * Depth-first walk. The visited set's add returning false stops revisiting, which also ends
	 * cycles and avoids repeating ancestors shared by several paths.
	 */
	private void collectTransitiveParentIds(Long childId, Map<Long, Set<Long>> parents, Set<Long> allAncestorIds) {
		if( !allAncestorIds.add(childId) ) {
			return;
		}
		Set<Long> parentIds = parents.get(childId);
		if( parentIds != null ) {
			parentIds.forEach(parent -> collectTransitiveParentIds(parent,parents,allAncestorIds));
		}
	}

	/**
	 * Loads versioned parameters from the union and derives the container ids from their parent
	 * ids. Containers are loaded only with the requested kinds, then kept when versioned and
	 * readable. Both lists are sorted with CompareElementById. Container objects are made first so
	 * that getters can be attached to them. The LinkedHashMap keeps the container order in the
	 * result.
	 */
	private List<ToolboxParameterContainerTO> assemble(IntersectionAndUnion<Long> sets, Set<ElementKind> elementKinds) {
		if( sets == null || sets.getUnion().isEmpty() ) {
			return new ArrayList<>(0);
		}

		Set<ElementKind> kind=ElementKind.PARAMETER.getSingleton();
		Collection<IElement> elements =modelAPI.findElementsById(sets.getUnion(),kind,false).values();
		List<IElement> parameters =elements.stream().filter(p->p.hasVersion()).collect(Collectors.toList());
		Collections.sort(parameters, CompareElementById.INSTANCE);
		// Only readable parameter; calculation of intersection skips not readable parameter
		Set<Long> containerIds =parameters.stream().map(p->p.getParentId()).collect(Collectors.toSet());
		elements = modelAPI.findElementsById(containerIds, elementKinds, false).values();
		List<IElement> containers= elements.stream().filter(p->p.hasVersion()).collect(Collectors.toList());
		Set<Long> nonReadable=AuthModelHolder.getAuthModel().isReadable(IdUtilElement.asPOList0(containers));
		containers= containers.stream().filter(pC->!nonReadable.contains(IdUtilElement.asPO(pC))).collect(Collectors.toList());
		Collections.sort(containers, CompareElementById.INSTANCE);

		Map<Long,ToolboxParameterContainerTO> containerTOMap = new LinkedHashMap<>(); //Keep order
		containers.forEach( container -> assembleParameterContainer(containerTOMap,container));
		// Assemble getter
		parameters.forEach( p -> assembleParameter(containerTOMap,p,sets.getIntersection()));

		return new ArrayList<>(containerTOMap.values());
	}

	/**
	 * Only PARAMETER_GROUP and PARAMETER_CLASS versions produce an entry, so parameters of any
	 * other container kind get no getter. The kind comes from the version, not the element. Every
	 * container starts flagged; assembleParameter clears the flag once one of its parameters lies
	 * in the intersection.
	 */
	private void assembleParameterContainer(Map<Long, ToolboxParameterContainerTO> parameterContainerTOMap, IElement paramContainer) {
		ToolboxParameterContainerTO paramContainerTO=null;
		ElementKind elementKind=paramContainer.getVersion().getElementKind();
		switch( elementKind ) {
		case PARAMETER_GROUP: paramContainerTO=ParameterMeta.FACTORY.createToolboxParameterGroupTO();  break;
		case PARAMETER_CLASS:
			paramContainerTO = ParameterMeta.FACTORY.createToolboxParameterClassTO();
			break;
		default: return;
		}
		paramContainerTO.setUsageCausesProblem(true);
		((BrowserElementTO) paramContainerTO).setFullname(getFullNameTO(paramContainer));
		((BrowserElementTO) paramContainerTO).setUuid(paramContainer.getUuid());
		fillElementTO((ModelElementTO) paramContainerTO,elementKind,paramContainer);
		parameterContainerTOMap.put(paramContainer.getPOId(),paramContainerTO);
	}

	/**
	 * Getter id derived from the parameter's id through the PARAM_GETTER operation.
	 */
	private static String createArtificialGetterToId(long id) {
		return ArtificialOperationsEnum.PARAM_GETTER.getOpId(id);
	}

	/**
	 * Getter uuid is the parameter uuid with the PARAM_GETTER suffix appended.
	 */
	private static String createArtificialGetterToUuid(String uuid) {
		return uuid + ArtificialOperationsEnum.PARAM_GETTER.getOpIdSuffix();
	}

	/**
	 * The getter is built before the container lookup and simply discarded when no container entry
	 * exists. For a container holding parameters 1 and 3 with intersection {1}: getter 3 is
	 * flagged, getter 1 is not, and the container's flag is cleared.
	 */
	private void assembleParameter(Map<Long, ToolboxParameterContainerTO> parameterContainerTOMap, IElement parameter,Set<Long> parameterIntersection ) {
		ToolboxGetterTO getterTO = ParameterMeta.FACTORY.createToolboxGetterTO();
		getterTO = (ToolboxGetterTO) assembleBrowserElementTO(createArtificialGetterToId(parameter.getId()),parameter,getterTO);
		ToolboxParameterContainerTO containerTO = parameterContainerTOMap.get(parameter.getParentId());
		if( containerTO==null ) {
			return;
		}
		if( !parameterIntersection.contains(parameter.getPOId()) ) {
			getterTO.setUsageCausesProblem(true);
		}
		else {
			containerTO.setUsageCausesProblem(false);
		}
		getterTO.setUuid(createArtificialGetterToUuid(parameter.getUuid()));
		containerTO.getGetters().add(getterTO);
	}

	/**
	 * The parameter sets assigned to the flow lose their unreadable members, since isReadable
	 * returns the unreadable ids. If they yield nothing, the innovation result alone is returned,
	 * which may be null. Otherwise that result is merged into theirs with combine.
	 */
	private IntersectionAndUnion<Long> collectForBothConcepts(Long flowId) {
		List<XmElementRelationPO> pSRelations = modelAPI.findRelation(flowId, IdUtil.NULLID_PO, RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET);
		Set<Long> assignedParameterSets = IdUtilPO.toAsPOSet1(pSRelations);
		assignedParameterSets.removeAll(AuthModelHolder.getAuthModel().isReadable(assignedParameterSets));
		IntersectionAndUnion<Long> oldSets =collectTransitiveParams(assignedParameterSets,RelationKind.PARAMETER_SET_INHERITANCE.getSingleton());
		IntersectionAndUnion<Long> newSets  =collectForInnovationConcept(flowId);
		if(  oldSets == null ) {
			return newSets;
		}
		if( newSets != null) {
			oldSets.combine(newSets);
		}
		return oldSets;
	}

	/**
	 * The main flows themselves are the starting ids, followed along parameter table inheritance.
	 */
	private IntersectionAndUnion<Long> collectForInnovationConcept(Long testFlowId) {
		Set<Long> mainFlows = collectTransitiveMainFlowCallers(testFlowId);
		return collectTransitiveParams(mainFlows,RelationKind.PARAMETER_TABLE_INHERITANCE.getSingleton());
	}

	/**
	 * The flow itself is added to its transitive callers. Unreadable ids are removed before
	 * loading, and only versioned elements of main flow kinds survive. An empty result makes
	 * collectTransitiveParams return null.
	 */
	private Set<Long> collectTransitiveMainFlowCallers(Long flowId) {
		Set<IdRelation> flowsCallingFlowRelations=modelAPI.findRelationsFromTransitive(sessionId,Arrays.asList(flowId), RelationKind.FLOW_CALLS_FLOW.getSingleton());
		Set<Long> flows = IdUtilPO.fromAsPOSet1(flowsCallingFlowRelations);
		flows.add(flowId);
		flows.removeAll(AuthModelHolder.getAuthModel().isReadable(flows));
		Map<Long,IElement> mainFlows=modelAPI.findElementsById(flows,ElementKindUtil.MAIN_FLOW_KINDS,false);
		return mainFlows.values().stream().filter(m->m.hasVersion()).map(m->m.getPOId()).collect(Collectors.toSet());

	}
}
