/*
 * Builds lists of parameter-group TOs, each holding its parameter TOs, either for requested group
 * or parameter ids or for the parameters a flow's call tree refers to but the caller lacks. Both
 * public paths gather parameter elements into a map keyed by PO id and hand it to assembleAll.
 * assembleAll registers each versioned parameter with the parameter assembler. Filling a parameter
 * creates its parent container through the sibling group assembler. The containers are then
 * reduced to PARAMETER_GROUP and sorted. Both assemblers are fields, so every call on one manager
 * uses the same pair.
 */
package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.parameter.PTParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.ParameterPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.ECollections;

/**
 * Manager to get PT parameter containers with parameters for given IDs.
 * 
 */
public class PTParameterContainerManager {

	/**
	 * Kind filter passed to every element lookup, so only PARAMETER elements come back.
	 */
	private static final Set<ElementKind> PARAMETERS = ElementKind.PARAMETER.getSingleton();

	private final String sessionId;
	private final HasModelAPI hasModelAPI;
	private final PTParameterTOBulkAssembler paramAssembler;
	private final PTParameterContainerTOBulkAssembler groupAssembler;


    public PTParameterContainerManager(String sessionId, HasModelAPI hasModelAPI) {
        this.sessionId = sessionId;       
        this.hasModelAPI = hasModelAPI;
        // A null master makes this the root assembler; its constructor sets up the group assembler
        // that the next line reads back.
        this.paramAssembler = new PTParameterTOBulkAssembler(this.sessionId, this.hasModelAPI, null);
        this.groupAssembler = paramAssembler.getParamGroupAssembler();
    }

	/**
	 * Each id may name a parameter group or a single parameter.
	 */
	public List<PTParameterContainerTO> getParameterContainerTOs(List<String> groupOrParameterIds) {

		IModelAPI mAPI = this.hasModelAPI.modelAPI();
		final Set<Long> poIds = IdUtil.xmlAsPOSet1(groupOrParameterIds);
		// First treats every id as a parent and fetches the parameters under it.
		final Map<Long, IElement> paramPOs = mAPI.findElementsByParentId(poIds, PARAMETERS, false);
		// Ids that are already keys of the fetched parameters are dropped. The remaining ids are
		// looked up as parameters themselves on the next line and merged into the same map.
		poIds.removeAll(paramPOs.keySet()); // Remove parents with at least one param
		paramPOs.putAll(mAPI.findElementsById(poIds, PARAMETERS, false));

		return assembleAll(paramPOs);
	}


	/**
	 * Get TOs for all parameters that belong to the given {@code xmlId} on a call tree level or deeper (transitive).
	 *
	 * @param xmlId
	 * @param knownParameterIds
	 * @return
	 */
	public List<PTParameterContainerTO> getMissingParameters(String xmlId, List<String> knownParameterIds) {
	    final Long poId = IdUtil.asPO(xmlId);
	    final IModelAPI mAPI = this.hasModelAPI.modelAPI();
	    final IElement mainFlow = mAPI.findElementById(poId, null, false);
	    // Only a versioned element whose kind holds a serialized child parameter table is
	    // searched; every other element yields an empty list.
	    if (mainFlow.hasVersion()
	            && ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_CHILD_PARAMETER_TABLE.contains(mainFlow.getElementKind())) {
	        // Collects every flow reachable through FLOW_CALLS_FLOW. The start flow is added next
	        // so that its own references count too.
	        final Set<Long> inCallTree = IdUtilPO.toRelAsPOSet1(mAPI.findRelationsToTransitive(
	            this.sessionId, IdUtil.asPOList1(poId), RelationKind.FLOW_CALLS_FLOW.getSingleton()));
	        inCallTree.add(poId);

	        final List<XmElementRelationPO> relations =
	            mAPI.findRelation(inCallTree, null, RelationKind.FLOW_IMPLEMENTATION_REFERS.getSingleton());

	        // Targets of the FLOW_IMPLEMENTATION_REFERS relations are the referenced parameter
	        // ids.
	        final Set<Long> toIds = IdUtilPO.toAsPOSet1(relations);
	        // Removes ids the caller already has, so only the missing parameters are assembled.
	        for (final String knownId : knownParameterIds) {
	            toIds.remove(IdUtil.asPO(knownId));
	        }
	        final Map<Long, IElement> paramPOs = mAPI.findElementsById(toIds, PARAMETERS, true);
	        return assembleAll(paramPOs);
	    }

	    return Collections.emptyList();
	}

	private List<PTParameterContainerTO> assembleAll(final Map<Long, IElement> paramPOs) {
	    for (Map.Entry<Long, IElement> entry : paramPOs.entrySet()) {
	        // Unversioned elements are skipped here, so they never become TOs on this path.
	        if (entry.getValue().hasVersion()) {
	            this.paramAssembler.getOrCreateTO(IdUtil.asXML(entry.getKey()),
	                ParameterPackage.Literals.PT_PARAMETER_TO);
	        }
	    }

	    // Filling each parameter creates its group TO as a side effect, so this call must come
	    // before the group assembler's assembleAll.
	    this.paramAssembler.assembleAll();

	    // Copied into an ArrayList so that the removal and sort below work on a list owned by this
	    // method.
	    final List<PTParameterContainerTO> result =
	        new ArrayList<>(this.groupAssembler.assembleAll());
	    removeParameterClasses(result);

	    sortParameterContainerTree(result);

	    return result;
	}

	public void sortParameterContainerTree(List<PTParameterContainerTO> tree) {
	    // Groups are sorted by name. Each group's parameter list is sorted in place with
	    // ECollections.sort, which operates on EMF lists.
	    Collections.sort(tree, ParamContainerNameComparator.INSTANCE);

		for (PTParameterContainerTO group : tree) {
			ECollections.sort(group.getParameters(), PTParamTOOrdinalComparator.INSTANCE);
		}
	}

	/**
	 * Remove all elements from {@code containerTOList} not being
	 * {@link PTParameterContainerTO#getType()} of type
	 * {@linkplain ElementKind#PARAMETER_GROUP}.
	 *
	 * @param containerTOList
	 */
	private static void removeParameterClasses(final List<PTParameterContainerTO> containerTOList)
			throws IllegalParameterException {
		// Removal goes through the iterator so the list can shrink during the loop without a
		// ConcurrentModificationException.
		for (final Iterator<PTParameterContainerTO> it = containerTOList.iterator(); it.hasNext();) {
			final PTParameterContainerTO containerTO = it.next();
			if (containerTO.getType() != ElementKind.PARAMETER_GROUP) {
				it.remove();
			}
		}
	}


}
