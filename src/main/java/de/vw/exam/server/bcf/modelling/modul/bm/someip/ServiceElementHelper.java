package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.Collection;
import java.util.Map;

/**
 * Base for matching elements of the service proto structure to the EXAM model.
 * The structure is modeled within a ModelDomain/ RootPackage in the EXAM model,
 * represented by Interfaces, Classes, Operations and Attributes. The model
 * elements are adjusted accordingly.
 *
 */
public abstract class ServiceElementHelper<T extends IElementVersionPO> {

	private T element;
	protected ServiceXmPOManager creator;

	public ServiceElementHelper(ServiceXmPOManager creator) {
		this.creator = creator;
	}

	/**
	 * Null until findMatchingElement finds a match or createNewElement creates one.
	 */
	public T getElement() {
		return element;
	}
	
	protected void setElement(T elem) {
	    element = elem;
	}
	
	public Long getElementId() {
		if(element == null) {
			return null;
		}
		// Only the element part of the composite ID is returned, not the version.
		long eid = element.getId().getElementId();
		return eid;
	}

	/**
	 * Iterate over the given collection of existing elements and find one
	 * that matches a specific element of the proto file.
	 * @param existingElements to search on
	 */
	public abstract void findMatchingElement(Collection<IElementVersionPO> existingElements);
	
	/**
	 * If no matching element could be found, create a new element and add it to
	 * the parent.
	 * @param parentId
	 */
	public abstract void createNewElement(long parentId);

	/**
	 * If a matching element was found, compare it with the proto specification.
	 * If there are differences, update the element to match the spec.
	 * @return true if changes have been done, false otherwise.
	 */
	public abstract boolean updateElement();
	
	/**
	 * Create the map id->kind of the elements, that should be referenced.
	 * @return expected
	 */
	public abstract Map<Long, RelationKind> getExpectedRelations();

	
	/**
	 * Fetch description of the element version. Check against the string
	 * to replace and set accordingly. Also checks the element name as passed as "replacement".
	 * Only then changes anything if there is something to change.
	 * Modification from creator.prepareModify is only done, if one of the values
	 * actually needs to be changed.
	 */
	protected boolean updateNameAndDescription(String newName, String newDescription) {
		T elementDetail = getElement();
		IFullNameFetcher nf = creator.getFullNameFetcher(elementDetail);
		DocSO doc = SOGetterSetter.getDocSO(nf, elementDetail);
		String existingDesc = DescriptionUtil.getDescription(doc, creator.getNameFetcher()); 
		
		// The element must already be set, and newName and newDescription must not be null, since
		// equals is called on them.
		boolean nameChanged = !newName.equals(element.getName());
		boolean descChanged = !newDescription.equals(existingDesc);
		
		if(!nameChanged && !descChanged) {
			return false;
		}
		
		// prepareModify is reached only when something differs, so unchanged elements are left
		// untouched.
		creator.prepareModify(elementDetail);
		
		if(nameChanged) {
			elementDetail.setName(newName);
		}
		
		if(descChanged) {
			DescriptionUtil.setDescription(doc, newDescription);
			// The changed DocSO is written back to the element. Setting the description on doc
			// alone does not store it on the element.
			SOGetterSetter.setDocSO(nf, elementDetail, doc);
		}
		
		return true;
	}
	
	/**
	 * Iterate over the collection and find one that has the same value
	 * for name as the given argument, with the correct elementKind.
	 * @param existingElements
	 * @param name
	 * @param elementKind
	 * @return match or null if none could be found
	 */
	protected IElementVersionPO findMatchByName(Collection<IElementVersionPO> existingElements, String name, ElementKind elementKind) {
		for(IElementVersionPO curPO: existingElements) {
			if(curPO.getElementKind() == elementKind) {
				// The first match in the collection's iteration order wins. Elements with a null
				// name never match.
				if(name.equals(curPO.getName())) {
					return curPO;
				}
			}
		}
		return null;
	}
	
	/**
	 * Iterate over the collection and find one that has the same tag assignment,
	 * composed from the given arguments, with the correct elementKind.
	 * @param existingElements
	 * @param elementKind
	 * @param xmlTagId
	 * @param tagVal
	 * @return match or null if none could be found
	 */
	protected IElementVersionPO findMatchByStereotype(Collection<IElementVersionPO> existingElements, ElementKind elementKind, String xmlTagId, String tagVal) {
		for(IElementVersionPO curPO: existingElements) {
			if(curPO.getElementKind() == elementKind) {
				IFullNameFetcher fnf = creator.getFullNameFetcher(curPO);
				final TagAssignmentsSO assignments = SOGetterSetter.getTagAssignmentsSO(fnf, curPO);
				TagValueSO tagValSO = SOUtil.getTagValue(assignments, xmlTagId);
				// Elements without this tag are skipped. tagVal must not be null.
				if(tagValSO != null && tagVal.equals(tagValSO.getValue())) {
					return curPO;
				}
			}
		}
		return null;
	}
}
