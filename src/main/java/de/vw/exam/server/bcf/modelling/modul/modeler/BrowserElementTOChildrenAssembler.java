/*
 * Builds the child entries of one node in the model browser tree, starting from a transfer-object
 * id string. assembleChildren checks that the parent is visible and narrows the requested kinds to
 * the browser-wide set. It then branches on the id's ElementType. For a persistent element it
 * gathers serialized parameter tables and arguments, stored children (plus lost elements under the
 * lost-and-found package), artificial operations and default short names; for an artificial
 * operation it gathers that operation's arguments. The combined list is then filtered and given
 * data rights and kind-specific fields through the inherited assembler, whose modelAPI and auth
 * model every step shares.
 */
package de.vw.exam.server.bcf.modelling.modul.modeler;

import static de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder.getAuthModel;
import static de.vw.exam.shared.ws1.basetypes.ElementKind.ARGUMENT;
import static de.vw.exam.shared.ws1.basetypes.ElementKind.ARTIFICIAL_OPERATION;
import static de.vw.exam.shared.ws1.basetypes.ElementKind.MAPPING_CLASS;
import static de.vw.exam.shared.ws1.basetypes.ElementKind.MAPPING_VARIABLE;
import static de.vw.exam.shared.ws1.basetypes.ElementKind.PARAMETER_TABLE;
import static de.vw.exam.shared.ws1.basetypes.ElementKind.SHORT_NAME;
import static de.vw.exam.shared.ws1.basetypes.RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME;
import static de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil.ELEMENT_ALL_FOR_BROWSER;
import static de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil.ELEMENT_CLASS_WITH_ARTIFICIALOPERATION;
import static de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_BROWSERCHILDREN;
import static de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_CHILD_PARAMETER_TABLE;
import static de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil.ELEMENT_OPERATION_PERSISTENT;

import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.ArgumentBrowserTO;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.BrowserMeta;
import de.vw.exam.shared.ws1.browser.ShortnameRefBrowserTO;
import de.vw.exam.shared.ws1.browser.devel.BrowserTOFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates a tree of {@link BrowserElementTO BrowserElementTOs} for a given element id.
 */
public class BrowserElementTOChildrenAssembler extends BrowserElementTOAssembler {

	public BrowserElementTOChildrenAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	/**
	 * @param parentTOid
	 *            The element, whose children should be returned
	 * @param includedTypes
	 *            The ElementKind for which tree elements should be returned. If NULL or empty, all browser kinds are used
	 * @param includeDeleted
	 *            If true, then the method returns deleted artifacts.
	 * @return The children and artificial operations of one element in the model tree
	 */
	public List<BrowserElementTO> assembleChildren(String parentTOid, Collection<ElementKind> includedTypes, boolean includeDeleted)
	{
		// The string id is turned into the numeric persistent id, which every lookup below uses.
		Long parentId = IdUtil.asPO(parentTOid);

		// Visibility of the parent is checked before any of its data is loaded.
		getAuthModel().checkVisible(Collections.singleton(parentId));

		IElement parentPO = modelAPI.getElementById(parentId);
		ElementKind parentKind = parentPO.getElementKind();

		Collection<ElementKind> types = includedTypes;
		// The empty check matters because EnumSet.copyOf cannot take an empty plain collection;
		// null or empty means every browser kind.
		if (types == null || types.isEmpty()) { types = ELEMENT_ALL_FOR_BROWSER; }
		Set<ElementKind> effectiveIncludedTypes = EnumSet.copyOf(types);
		// Kinds outside the browser set are dropped, so a request for ARGUMENT plus a non-browser
		// kind becomes just ARGUMENT.
		effectiveIncludedTypes.retainAll(ELEMENT_ALL_FOR_BROWSER);

		List<BrowserElementTO> browserElementTOs = new ArrayList<BrowserElementTO>();
		// The id string decides the branch; an id of any type other than PO or
		// ARTIFICIAL_OPERATION leaves the list empty until the final steps.
		ElementType type = ElementType.getFromId(parentTOid);

		if (ElementType.PO == type) {
			if(ELEMENT_CONTAINING_SERIALIZED_BROWSERCHILDREN.contains(parentKind)) {
				// Serialized children are added first, so they come before the stored children in
				// the result.
				assembleBrowserElementTOFromSO(browserElementTOs, parentPO, effectiveIncludedTypes, includeDeleted);
			}

			List<IElement> children = getChildrenWithLostAndFound(parentId, effectiveIncludedTypes, includeDeleted);
			Map<Long, IElement> elementMap = IdUtilElement.asMap0(children);
			// Visibilities for all children are collected in one batch so the isVisible calls in
			// the loop below can answer each child.
			getAuthModel().collectVisibilities(elementMap.keySet(), elementMap);
			
			Iterator<IElement> it= children.iterator();
			// Pruning the list itself, not only skipping TOs, matters because the same list feeds
			// the operation templates below.
			while (it.hasNext()) // remove children without versions or not visible
			{
			    IElement childPO = it.next();
			    if (childPO.hasVersion() && isVisible(IdUtilElement.asPO(childPO)))
			    {
			        browserElementTOs.add(assembleBrowserElementBasicsTO(childPO));
			    }
			    else
			    {
			        it.remove();
			    }
			}			
			
			List<OperationTemplate> opTemplates = new ArrayList<OperationTemplate>();
			// Artificial operations appear only for class kinds that support them and only when
			// that kind is requested.
			if (ELEMENT_CLASS_WITH_ARTIFICIALOPERATION.contains(parentKind)
					&& effectiveIncludedTypes.contains(ARTIFICIAL_OPERATION)) {
				IElement classPO = parentPO;
				if (parentKind == MAPPING_CLASS)
				{
					Long id = IdUtilElement.asPO(classPO);
					// A mapping class is reloaded in its detailed form by id and kind before its
					// operation templates are built.
					classPO = modelAPI.getElementById(id, MAPPING_CLASS, true);
				}
				opTemplates.addAll(OperationTemplate.getAllOperationTemplates(classPO, children, null));
			}
			// This runs even when no templates were built, in which case nothing is added.
			browserElementTOs.addAll(assembleOperationBrowserTO(opTemplates));

			// assemble default short names
			if (parentKind == MAPPING_VARIABLE && effectiveIncludedTypes.contains(SHORT_NAME)) {
				// Default short names are reached through a relation rather than the parent link,
				// so they get their own visibility batch and check.
				Map<Long, IElement> relatedDefaultShortName = modelAPI.findElementsRelatedFrom(Collections.singleton(parentId), MAPPING_VARIABLE_DEFAULT_SHORT_NAME.getSingleton(), SHORT_NAME.getSingleton(), false);
				getAuthModel().collectVisibilities(relatedDefaultShortName.keySet(), relatedDefaultShortName);
				for (IElement defaultShortName : relatedDefaultShortName.values()) {
					if (!getAuthModel().isVisible(IdUtilElement.asPO(defaultShortName))) { continue; }
					ShortnameRefBrowserTO browserElementTO = BrowserMeta.FACTORY.createShortnameRefBrowserTO();
					assembleBrowserElementTO(null, defaultShortName, browserElementTO);
					browserElementTOs.add(browserElementTO);
				}
			}

		} else if (ElementType.ARTIFICIAL_OPERATION == type) {
			// For an artificial-operation id, the detailed parent is loaded and the template is
			// resolved from the id string; a null template or an unrequested ARGUMENT kind yields
			// no children.
			IElement parentDetailsPO = modelAPI.getElementById(parentId, parentKind, true);
			OperationTemplate opTemplate = OperationTemplate.getOperationTemplate(parentTOid, parentDetailsPO, null);
			if (opTemplate != null && effectiveIncludedTypes.contains(ARGUMENT))
			{
				assembleArgumentBrowserTOs(browserElementTOs, opTemplate);
			}
		}
		// The final filter runs only when the caller named kinds, and it uses the narrowed set, so
		// caller kinds outside the browser set never appear.
		if (includedTypes != null && !includedTypes.isEmpty()) {
			browserElementTOs = filterExcludedTypes(browserElementTOs, effectiveIncludedTypes);
		}

		// Data rights and specific fields are applied last, so only the TOs that survive filtering
		// are processed.
		setDataRights(browserElementTOs);
		setSpecificBrowserElementTOFields(browserElementTOs, includeDeleted);
		return browserElementTOs;
	}

	/**
	 * Adds serialized children of one element: a parameter-table entry and, for persistent
	 * operations, argument entries. It returns early, before loading details, when neither
	 * ARGUMENT nor PARAMETER_TABLE is requested or the element is not visible.
	 */
	private void assembleBrowserElementTOFromSO(List<BrowserElementTO> browserElementTOs, IElement po, Set<ElementKind> effectiveIncludedTypes, boolean includeDeleted) {
		boolean wantArguments = effectiveIncludedTypes.contains(ARGUMENT); 
		if (!wantArguments && !effectiveIncludedTypes.contains(PARAMETER_TABLE) )
		{
			return;
		}

		Long id = IdUtilElement.asPO(po);
		if (!getAuthModel().isVisible(id))
		{
			return;
		}

		ElementKind elementKind = po.getElementKind();
		// The detailed element is loaded with includeDeleted, so deleted elements can still supply
		// serialized children.
		IElement detailPO = modelAPI.getElementsById(Collections.singleton(id), elementKind.getSingleton(), true, includeDeleted).get(id);

		// A parameter table needs version details, a kind that holds a serialized table, and
		// PARAMETER_TABLE among the requested kinds.
		if (detailPO.hasVersionDetail() && ELEMENT_CONTAINING_SERIALIZED_CHILD_PARAMETER_TABLE.contains(po.getElementKind())
				&& effectiveIncludedTypes.contains(PARAMETER_TABLE)) {
			assembleBrowserElementTOFromImplementationSO(browserElementTOs, detailPO, PARAMETER_TABLE);
		}

		if (wantArguments && ELEMENT_OPERATION_PERSISTENT.contains(elementKind))
		{
		    IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, po);
			OperationTemplate opTemplate = OperationTemplate.getOperationTemplate(fullName, detailPO);
			assembleArgumentBrowserTOs(browserElementTOs, opTemplate);
		}
	}

	/**
	 * Builds one TO of the given kind from the element and appends it. Without a version,
	 * deprecated is false, lastWriteBy is "Unknown", and no write date or version id is set.
	 */
	private void assembleBrowserElementTOFromImplementationSO(List<BrowserElementTO> browserElementTOs, IElement po, ElementKind elementKind)
	{
		BrowserElementTO browserElementTO = BrowserTOFactory.create(elementKind);
		fillElementTO(browserElementTO, elementKind, po);
		setDataRights(browserElementTO);
		browserElementTO.setFullname(getFullNameTO(po));
		
		XmElementVersionPO version = po.hasVersion() ? po.getVersion() : null;
		if (version != null)
		{
			browserElementTO.setDeprecated(version.isDeprecated());
			browserElementTO.setLastWriteBy(version.getLastWriteBy());
			browserElementTO.setLastWriteDate(version.getLastWriteDate());
			browserElementTO.setIdVersion(String.valueOf(version.getId().getVersionId()));
		}
		else
		{
			browserElementTO.setDeprecated(false);
			browserElementTO.setLastWriteBy("Unknown");
		}
		
		browserElementTOs.add(browserElementTO);
	}


	/**
	 * Adds one argument TO per template argument, in the order getArguments returns them.
	 */
	private void assembleArgumentBrowserTOs(List<BrowserElementTO> browserElementTOs, OperationTemplate opTemplate) {
		for (OpArgumentSO argTemplate : opTemplate.getArguments())
		{
			ArgumentBrowserTO argumentTO = assembleArgumentBrowserTO(opTemplate, argTemplate);
			browserElementTOs.add(argumentTO);
		}
	}

    /**
     * fillElementTO must run first because the full name is looked up from the id it sets.
     * Argument TOs are always marked writable, and version data comes from the operation's
     * version, or "Unknown" without one.
     */
    public ArgumentBrowserTO assembleArgumentBrowserTO(OperationTemplate opTemplate, OpArgumentSO argTemplate)
    {
        ArgumentBrowserTO argumentTO = (ArgumentBrowserTO) BrowserTOFactory.create(ARGUMENT);
        fillElementTO(argumentTO, opTemplate, argTemplate);
        argumentTO.setWritable(true);
        argumentTO.setDeprecated(argTemplate.isDeprecated());
        argumentTO.setFullname(getFullNameTO(argumentTO.getId()));

        XmElementVersionPO version = opTemplate.getElementVersionPO();
        if (version != null) {
            argumentTO.setLastWriteBy(version.getLastWriteBy());
            argumentTO.setLastWriteDate(version.getLastWriteDate());
            argumentTO.setIdVersion(String.valueOf(version.getId().getVersionId()));
        } else {
            argumentTO.setLastWriteBy("Unknown");
        }
        return argumentTO;
    }

    /**
     * Returns a new list with the input order kept, holding only TOs whose type is in the set.
     */
    private static List<BrowserElementTO> filterExcludedTypes(List<BrowserElementTO> filterBrowserElementTOs,
			Set<ElementKind> includedTypes) {
		List<BrowserElementTO> includedBrowserElementTOs = new ArrayList<BrowserElementTO>();
		for (BrowserElementTO browserElementTO : filterBrowserElementTOs) {
			if (includedTypes.contains(browserElementTO.getType())) {
				includedBrowserElementTOs.add(browserElementTO);
			}
		}
		return includedBrowserElementTOs;
	}

	/**
	 * Stored children come sorted and filtered by kind. For the lost-and-found package, lost
	 * elements are appended after them, taken from a lookup that receives neither the kinds nor
	 * includeDeleted.
	 */
	private List<IElement> getChildrenWithLostAndFound(Long parentId, Set<ElementKind> effectiveIncludedTypes, boolean includeDeleted) {
		List<IElement> children = modelAPI.findElementsByParentIdSorted(parentId, effectiveIncludedTypes, includeDeleted);
		Long lostAndFoundPackageId = SpecialElementIdGetter.getLostAndFoundPackageId(modelAPI);
		if (lostAndFoundPackageId.equals(parentId)) {
			children.addAll(modelAPI.findLostElements());
		}
		return children;
	}

}
