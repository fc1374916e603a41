/*
 * Applies the editable properties of a scripting element transfer object to its persistent record
 * within a save context. The public save takes the record already modified in the context, or else
 * loads and prepares it, then runs the protected save and registers a freshly loaded record once
 * that save returns. The protected save checks lock versions and the identity fields that must not
 * change. For non-argument elements it then updates the description, the stereotype and tag value
 * assignments, and the icon stereotype, writing each structured part back only when it changed.
 * Subclasses call the protected save first and then copy their own fields.
 */
package de.vw.exam.server.bcf.modelling.modul.sg.save;

import de.vw.exam.server.bcf.modelling.modul.properties.PropertiesPersister;
import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bcf.modelling.util.StereotypeUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagMeta;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.OptimisticLockingException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementType;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.scripting.SGElementTO;
import de.vw.exam.shared.ws1.scripting.SGStereoAssignTO;
import de.vw.exam.shared.ws1.scripting.SGTagValueTO;
import de.vw.exam.shared.ws1.types.DescriptionTO;
import de.vw.exam.shared.ws1.types.ExpandedReferencingStringTO;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generic class to persist editable properties of an {@link SGElementTO}
 * 
 */
public class SGElementTOPersister<T extends SGElementTO, P extends IElementVersionPO> 
{
	protected IModelAPI modelAPI;
	protected String sessionId;
	protected PropertiesPersister propsPersister;
	/**
	 * These are the element kinds allowed when getPO loads a record by id; subclasses pass either
	 * one kind or a fixed set.
	 */
	private final Set<ElementKind> elementKinds;
	
	public SGElementTOPersister(String sessionId, IModelAPI modelAPI, Set<ElementKind> elementKinds)
	{
		this.sessionId = sessionId;
		this.modelAPI = modelAPI;
		this.elementKinds = elementKinds;
		this.propsPersister = new PropertiesPersister(sessionId);
	}
	
	/**
	 * Save the given SG element TO by persisting it into its relevant PO(s).
	 * 
	 * @param targetTO
	 * @param ctx
	 */
	public final void save(SGElementTO targetTO, SaveContext ctx)
	{
		Long elementId = IdUtil.asPO(targetTO.getId());
		boolean newElement = false;
		
		// Get PO to modify
		@SuppressWarnings("unchecked") P po = (P)ctx.getModifyElement(elementId);
		// A record already held by ctx is reused, so several transfer objects in one save can
		// change the same record; only when ctx holds none is the record loaded and prepared.
		if(po == null) {
			newElement = true;
			po = getPO(elementId);
		}

		// Fullname fetcher needed for exception handling
		IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, po);
		
		// Do the save
		save(fullName, po, (T)targetTO, ctx);
		
		// A loaded record is registered only after the protected save returns, so a record whose
		// save threw is never added to ctx.
		if(newElement) {
			ctx.addModifyElement(po);
		}
	}

	/**
	 * Validate and insert given attributes into the PO
	 * 
	 * @param fullName
	 * @param po
	 * @param to
	 * @param ctx
	 */
	@SuppressWarnings("unchecked")
	protected void save(IFullNameFetcher fullName, P po, T to, SaveContext ctx) 
	{
		// Check optimistic locking
		if(!lockVersionValid(po, to)) {
			// A stale lock version aborts before any change, reporting the element's full name
			// built by the model API.
			Long poId = IdUtilPO.asPO(po);
			String fullname = modelAPI.getFullname(poId, new FullnameStringBuilder());
			throw new OptimisticLockingException(fullname);
		}
		
		checkForIllegalModification(fullName, po, to);
		
		// Arguments have no description, tags or icon of their own at this level;
		// SGArgumentTOPersister saves their fields after these checks.
		if(ElementType.ARGUMENT.equals(ElementType.getFromId(to.getId()))) {
			return;
		}
		
		// Get document so
		DocSO docSO = SOGetterSetter.getDocSO(fullName, po);
		// The description is written back only when at least one of its parts changed.
		if(modifyDescription(docSO, to.getDescription())) {
			SOGetterSetter.setDocSO(fullName, po, docSO);
		}

		// check and store stereotype-icon assignment
		Long newIcon = IdUtil.asPO(to.getIconStereotypeId());
		
		// get tag so
		TagAssignmentsSO tagAssignmentsSO = SOGetterSetter.getTagAssignmentsSO(fullName, po);
		// The assignment list is edited in place and stored back only when modified. This must run
		// before the icon check, which looks at the updated list.
		if(modifyTagAssignment(po.getElementKind(), fullName, tagAssignmentsSO.getAssignedStereotypes(), to.getAssignedStereotypes())) {
			SOGetterSetter.setTagAssignmentSO(fullName, po, tagAssignmentsSO);
		}

		// A null icon id needs no match. Otherwise the icon must be one of the stereotypes
		// assigned after the update, so a request that both drops stereotype S and picks S as icon
		// fails.
		boolean foundIcon = IdUtil.isNull(newIcon);
		if(!foundIcon) {
			for(TagStereotypeAssignmentSO stereoAssignSO : tagAssignmentsSO.getAssignedStereotypes()) {
				if(newIcon.equals(IdUtil.asPO(stereoAssignSO.getStereoId()))) {
					foundIcon = true;
					break;
				}
			}
		}
		// When this throws, changed description and tag assignments have already been written to
		// the record.
		if (!foundIcon) {
			throw new IllegalParameterException(RejectedOperation.SAVE, "Wrong Icon", fullName);
		}
		po.setIconStereotypeId(newIcon);
	}
	
	/**
	 * Detail records carry a second lock version that must match as well. Transfer values are cast
	 * to short before comparing, so a transfer version of 65537 compares as 1.
	 */
	private static boolean lockVersionValid(IElementVersionPO po, SGElementTO to) {
		if(po instanceof XmElementDetailPO) {
			if(((XmElementDetailPO)po).getLockv2() != (short)to.getLockVersion2()) {
				return false;
			}					
		}
		if(po.getLockv() != (short)to.getLockVersion()) {
			return false;
		}

		return true;
	}
	
	private void checkForIllegalModification(IFullNameFetcher fullName, P po, T to) 
	{
    	ElementType elementType = ElementType.getFromId(to.getId());
		// For PO ids, the name, kind, UUID and parent must equal the stored ones. For argument
		// ids, the kind must be ARGUMENT, the UUID empty and the parent the id of the record being
		// saved, which is the operation holding the argument. Ids of any other type are rejected.
		if(ElementType.PO == elementType) {
    		if(!po.getName().equals(ExpandedReferencingStringConverter.getString(to.getName()))) {
    			// Its not allowed to change name
    			throw new IllegalParameterException(RejectedOperation.SAVE, "Name change", fullName);
    		}
    		if(!po.getElementKind().equals(to.getType())) {
    			// Type may not be changed
    			throw new IllegalParameterException(RejectedOperation.SAVE, "Type change", fullName);
    		}
    		if(!po.getUuid().equals(to.getUuid())) {
    			// UUID may not be changed
    			throw new IllegalParameterException(RejectedOperation.SAVE, "UUID change", fullName);
    		}
    		if(!po.getParentId().equals(IdUtil.asPO(to.getParent()))) {
    			// Parent may not be changed
    			throw new IllegalParameterException(RejectedOperation.SAVE, "Parent change", fullName);
    		}
		} else if(ElementType.ARGUMENT == elementType) {
    		if(ElementKind.ARGUMENT != to.getType()) {
    			// Type may not be changed
    			throw new IllegalParameterException(RejectedOperation.SAVE, "Type change", fullName);
    		}
    		if(!to.getUuid().isEmpty()) {
    			// UUID may not be changed
    			throw new IllegalParameterException(RejectedOperation.SAVE, "UUID change", fullName);
    		}
    		if(!IdUtilPO.asPO(po).equals(IdUtil.asPO(to.getParent()))) {
    			// Parent may not be changed
    			throw new IllegalParameterException(RejectedOperation.SAVE, "Parent change", fullName);
    		}
		} else {
			throw new IllegalOperationException(RejectedOperation.SAVE, fullName);
		}
	}

	/**
	 * Returns true when any of the three description parts differs from the stored document; a
	 * null transfer object leaves the document untouched.
	 */
	private static boolean modifyDescription(DocSO so, DescriptionTO to)
	{
		boolean isModified = false;
		
		if(to == null) {
			return isModified; // nothing to set
		}
		
		String txt = to.getBeschreibung();
		if(DescriptionUtil.setBeschreibung(so, txt)) {
			isModified = true;
		}
		
		txt = to.getDescription();
		if(DescriptionUtil.setDescription(so, txt)) {
			isModified = true;
		}

		txt = to.getHistory();
		// Unlike the other two parts, history is compared and set directly on the document.
		if(!so.getHistory().equals(txt))
		{
			so.setHistory(txt);
			isModified = true;
		}

		return isModified;
	}
	
	/**
	 * Synchronises the stored stereotype assignments with the request in two passes: first
	 * removing stereotypes and tag values absent from the request, then adding new stereotypes and
	 * updating the tag values of existing ones. Returns whether anything changed.
	 */
	private boolean modifyTagAssignment(ElementKind poKind, IFullNameFetcher fullName, List<TagStereotypeAssignmentSO> so, List<SGStereoAssignTO> to)
	{
		boolean isModified = false;
		
		// An empty request list changes nothing, so a save cannot remove every stereotype at once.
		if(to.isEmpty()) {
			return isModified; // nothing to set
		}

		// stereo/tag assignments
		Map<String, TagStereotypeAssignmentSO> assignSOs = new HashMap<>();
		Map<String, TagValueSO> tagValueSOs = new HashMap<>();
		Map<String, SGStereoAssignTO> assignTOs = new HashMap<>();
		// Tag values of all requested stereotypes share one map keyed by tag definition id. A
		// stored value therefore survives if its tag definition appears under any requested
		// stereotype, and with duplicate keys the last entry wins.
		Map<String, SGTagValueTO> tagValueTOs = new HashMap<>();
		for (SGStereoAssignTO assignTO : to) 
		{
			// prepare assignments to save
			assignTOs.put(assignTO.getStereotype(), assignTO); // .assignedStereotypes.stereotype
			for (SGTagValueTO tagValueTO : assignTO.getValues()) {
				tagValueTOs.put(tagValueTO.getTagDef(), tagValueTO); // .assignedStereotypes.values.tagDef
			}
		}
		
		// iterate through current assignments, removing what is deselected
		Iterator<TagStereotypeAssignmentSO> iteratorStereoAssignSO = so.iterator();
		TagStereotypeAssignmentSO assignSO;
		TagValueSO tagValueSO;
		while (iteratorStereoAssignSO.hasNext()) 
		{
			assignSO = iteratorStereoAssignSO.next();
			assignSOs.put(assignSO.getStereoId(), assignSO);
			Iterator<TagValueSO> iteratorTagValueSO = assignSO.getTagValues().iterator();
			while (iteratorTagValueSO.hasNext()) 
			{
				tagValueSO = iteratorTagValueSO.next();
				// Values are indexed even if they are removed below. A removed value is never
				// looked up later, because its id is absent from the request.
				tagValueSOs.put(tagValueSO.getTagDefId(), tagValueSO);
				
				// tagValue was removed?
				if(!tagValueTOs.containsKey(tagValueSO.getTagDefId())) {
					iteratorTagValueSO.remove(); // remove Iterator
					isModified = true;
				}
			}
			
			// stereotype was removed?
			if (!assignTOs.containsKey(assignSO.getStereoId())) {
				// A stereotype is removed whether or not it is still applicable to this element kind.
				iteratorStereoAssignSO.remove(); // remove Iterator
				isModified = true;
			}
		}

		// iterate through new assignments, adding what is selected
		for (SGStereoAssignTO assignTO : to) 
		{
			String stereoId = assignTO.getStereotype();
			assignSO = assignSOs.get(stereoId);
			// Null stereotype ids are skipped, so they are neither added nor updated.
			if (IdUtil.isNull(stereoId)) {
				continue; // stereotype id must not be null
			}

			// The compound or-assignment does not short-circuit, so every add or update still runs
			// after an earlier change was found.
			if (assignSO == null) {
				// stereotype was added
				isModified |= addStereotype(poKind, fullName, assignTO, so);
			} else {
				// stereotype exists, check for value changes
				isModified |= modifyTagValues(tagValueSOs, assignTO, assignSO);
			}
		}
		return isModified;
	}

	/**
	 * For each requested tag value, reuses the stored value with the same tag definition id or
	 * appends a new one to the assignment. It then sets the database string form when it differs,
	 * and returns true if any value was created or changed.
	 */
	private static boolean modifyTagValues(Map<String, TagValueSO> tagValueSOs,	SGStereoAssignTO assignTO, TagStereotypeAssignmentSO assignSO) 
	{
		boolean isModified = false;
		TagValueSO tagValueSO;
		for (SGTagValueTO tagValueTO : assignTO.getValues()) 
		{
			String tagDefId = tagValueTO.getTagDef();
			tagValueSO = tagValueSOs.get(tagDefId);
			if (tagValueSO == null) {
				tagValueSO = TagMeta.FACTORY.createTagValueSO();
				tagValueSO.setTagDefId(tagDefId);
				assignSO.getTagValues().add(tagValueSO);
				isModified = true;
			}
			String newValue = getDatabaseString(tagValueTO.getValue());
			if (!tagValueSO.getValue().equals(newValue)) {
				tagValueSO.setValue(newValue);
				isModified = true;
			}
		}
		return isModified;
	}
	
	/**
	 * The applicability check runs before the assignment is appended, so a rejected stereotype
	 * never enters the list; removals from the first pass are already applied by then.
	 */
	private boolean addStereotype(ElementKind poKind, IFullNameFetcher fullName, SGStereoAssignTO assignTO, List<TagStereotypeAssignmentSO> soList) 
	{		
		String stereotypeId = assignTO.getStereotype();
		checkApplicable(poKind, fullName, stereotypeId);
		
		TagStereotypeAssignmentSO assignSO = TagMeta.FACTORY.createTagStereotypeAssignmentSO();
		assignSO.setStereoId(stereotypeId);
		soList.add(assignSO);
		
		// add new tag values
		Map<String, TagValueSO> tagValueSOs = Collections.emptyMap();
		// An empty lookup map makes every requested tag value a newly created one, and adding a
		// stereotype always counts as a change.
		modifyTagValues(tagValueSOs, assignTO, assignSO);
		
		return true;
	}
	
	private void checkApplicable(ElementKind poKind, IFullNameFetcher fullName, String stereotypeId)
	{
		// get full stereotype detail for applicable check
		IElement stereotype = modelAPI.getElementById(IdUtil.asPO(stereotypeId), ElementKind.STEREOTYPE, true);

		// check applicable for stereotype on new element kind
		boolean isApplicable = false;
		// A stereotype without a version is treated as not applicable and rejected.
		if (stereotype.hasVersion()) {
			XmStereotypePO stereotypePO = (XmStereotypePO) stereotype.getDetail();
			isApplicable = StereotypeUtil.isApplicable(poKind, stereotypePO);
		}
		
		if (!isApplicable) {
			throw new OperationNotPossibleException(RejectedOperation.ASSIGN_STEREOS, fullName, stereotype.getName() + " is not allowed for an Element of type " + EnumPresentationUtil.getEnglishText(poKind) + ".");
		}
	}

	@SuppressWarnings("unchecked")
	private P getPO(Long elementId)
	{
		// Subclasses work on the detail, the base class only on the version
		boolean loadDetail = this.getClass() != SGElementTOPersister.class;
		// The runtime class decides what is loaded: any subclass, even one not overriding save,
		// receives the detail record, while the base class receives the version record.
		IElement element = modelAPI.getElementById(elementId, elementKinds, loadDetail);
		P po = (P) (loadDetail ? element.getDetail() : element.getVersion());
		
		// The record is prepared for modification under this session before it is returned and
		// changed.
		PreparePOModification.prepare(sessionId, po);
		return po;
	}
	
	/**
	 * Subclasses and tag value saving use this to convert expression transfer objects to their
	 * stored string form.
	 */
	protected static String getDatabaseString(ExpandedReferencingStringTO examExpressionTO) {
		return ExpandedReferencingStringConverter.getDatabaseString(examExpressionTO);
	}	
}
