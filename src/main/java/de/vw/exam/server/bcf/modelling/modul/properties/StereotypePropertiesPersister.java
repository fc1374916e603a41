package de.vw.exam.server.bcf.modelling.modul.properties;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bcf.modelling.util.StereotypeUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.classification.XmStereotypePO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagMeta;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.so.tag.devel.TagAssignmentsReferenceFinder;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ecore.converter.EnumSetConverter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.TagDefUtil;
import de.vw.exam.shared.ws1.properties.StereotypeAssignmentTO;
import de.vw.exam.shared.ws1.properties.StereotypeAssignmentsCTO;
import de.vw.exam.shared.ws1.properties.TagValueTO;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The persist service to persist the stereotype assignment data for an element.
 * 
 */
public class StereotypePropertiesPersister {
	private final IModelAPI modelAPI;
	private final SaveContext ctxt;

	private boolean changed = false;
	private IFullNameFetcher fullName = null;
	private final Set<TagStereotypeAssignmentSO> newTsaSOs = new HashSet<TagStereotypeAssignmentSO>();
	private final Set<TagValueSO> changedTvSOs = new HashSet<TagValueSO>();

	public StereotypePropertiesPersister(IModelAPI modelAPI, SaveContext ctxt) {
		this.modelAPI = modelAPI;
		this.ctxt = ctxt;
	}

	/**
	 * To set the icon stereotype id on element version. This is not part of
	 * serialized object (blob).
	 * 
	 * @param assignments
	 * @param element
	 */
	public void saveIconStereotype(StereotypeAssignmentsCTO assignments,
			IElementVersionPO element) {
		String newIconStypXML = assignments.getIconStereotypeId();
		Long newIconStyp = IdUtil.asPO(newIconStypXML);
		if (newIconStyp != IdUtil.NULLID_PO) {
			// check that the setting is valid here
			boolean foundIconStyp = false;
			for (StereotypeAssignmentTO saTO : assignments
					.getAssignedStereotypes()) {
				if (saTO.getStereotype().getId().equals(newIconStypXML)) {
					foundIconStyp = true;
					break;
				}
			}
			if (!foundIconStyp) {
				newIconStyp = null;
			}
		}
		Long oldIconStyp = element.getIconStereotypeId();
		if (!Objects.equals(oldIconStyp, newIconStyp)) {
			element.setIconStereotypeId(newIconStyp);
			element.setLockv((short) assignments.getLockVersion());
			ctxt.addModifyElement(element);
		}
	}

	/**
	 * To save stereotypes and tag definition values for an element
	 * 
	 * @param cto
	 *            CTO with new values
	 * 
	 * @param elementVersion
	 *            element for which the stereotypes are assigned
	 */
	public void saveStereotypeAssignments(StereotypeAssignmentsCTO cto,
			IElementVersionPO elementVersion) {

		// Must run first: the persister keeps per-call state in its fields, and stale flags or
		// collected SOs from an earlier call would otherwise leak into this save. It also sets the
		// full-name fetcher used by the read below and by error messages.
		reinitMembers(elementVersion);
		
		TagAssignmentsSO so = SOGetterSetter.getTagAssignmentsSO(fullName,
				elementVersion);

		// create Maps with the stereotype assignments for fast access
		// by stereotype id
		Map<String, TagStereotypeAssignmentSO> saSOs = new HashMap<String, TagStereotypeAssignmentSO>();
		for (TagStereotypeAssignmentSO saSO : so.getAssignedStereotypes()) {
			saSOs.put(saSO.getStereoId(), saSO);
		}

		Set<String> assignedStereotypes = new HashSet<String>();
		for (StereotypeAssignmentTO saTo : cto.getAssignedStereotypes()) {
			// loop for all stereotypes to be assigned
			String stereoXmlId = saTo.getStereotype().getId();
			// Every requested stereotype id is collected before the create/modify branch, so the
			// later removal step keeps both newly created and existing assignments.
			assignedStereotypes.add(stereoXmlId);
			TagStereotypeAssignmentSO saSO = saSOs.get(stereoXmlId);
			if (saSO == null) {
				createTagStereotypeAssignmentSO(saTo, so);
			} else {
				modifyTagStereotypeAssignmentSO(saTo, saSO);
			}
		} // loop over assigned stereotypes

		// remove all existing assignments which are not contained in the
		// assignedStereotypes list
		removeTagStereotypeAssignmentSO(so, assignedStereotypes);

		// check if all tag values and their belonging tag definitions
		// and possible referenced values are visible
		checkInvisibleReferences(newTsaSOs, changedTvSOs);
		
		// Applicability checks and the write-back happen only when something was added, changed or
		// removed; otherwise the element is not registered for modification.
		if (changed) { // at least one new created, value changed or deleted.

			// Only newly created assignments are checked here; stereotypes that were already
			// assigned are not re-checked.
			checkAllStereotypesApplicable(elementVersion);
			// Unlike the stereotype check, this covers the tag values of every assignment, not
			// only new or changed ones.
			checkAllTagReferencesApplicable(so);

			SOGetterSetter.setTagAssignmentSO(fullName, elementVersion, so);
			ctxt.addModifyElement(elementVersion);
		}

	}

	/**
	 * Initialize members for a new transaction
	 * 
	 * @param elementVersion
	 *            corresponding element for which stereotype assignments shall
	 *            be stored
	 */
	private void reinitMembers(IElementVersionPO elementVersion) {
		changed = false;
		fullName = new FullNameModelAPIFetcher(modelAPI, elementVersion);
		newTsaSOs.clear();
		changedTvSOs.clear();
	}

	/**
	 * Create new TagStereotypeAssignmentSO by using the StereotypeAssignmentTO
	 * and add it to TagAssignmentsSO
	 * 
	 * @param to
	 *            - contains all stereotypeAssignment informations
	 * @param taSOs
	 *            - may contain existing other assignment informations
	 */
	private void createTagStereotypeAssignmentSO(StereotypeAssignmentTO to,
			TagAssignmentsSO taSOs) {

		TagStereotypeAssignmentSO newSaSO = TagMeta.FACTORY
				.createTagStereotypeAssignmentSO();
		newSaSO.setStereoId(to.getStereotype().getId());

		taSOs.getAssignedStereotypes().add(newSaSO);

		// Every tag definition of the stereotype gets a value: the tag definition's default,
		// replaced by the TO value when the TO has a non-null value for that definition. TO values
		// for tag definitions not related to the stereotype are ignored.
		Map<Long, IElement> tagDefinitions = modelAPI
				.findElementsRelatedTo(IdUtil.asPOSet0(to.getStereotype()
						.getId()),
						RelationKind.TAG_DEFINITION_OF_STEREOTYPE
								.getSingleton(),
						ElementKind.TAG_DEFINITION.getSingleton(), true);

		for (Map.Entry<Long, IElement> entry : tagDefinitions.entrySet()) {
			Long tagDefPOId = entry.getKey();
			XmTagDefinitionPO tagDefPO = (XmTagDefinitionPO) entry.getValue()
					.getDetail();

			TagValueSO newTvSO = TagMeta.FACTORY.createTagValueSO();
			newSaSO.getTagValues().add(newTvSO);

			String tagDefTOId = IdUtil.asXML(tagDefPOId);
			newTvSO.setTagDefId(tagDefTOId);

			final TagDefType tagKind = tagDefPO.getTagKind();
			final String value = TagDefUtil.getDefaultValue(
					tagDefPO.getDefaultValue(), tagKind);
			newTvSO.setValue(value);

			// take values from TOs if available
			for (TagValueTO tvTO : to.getValues()) {
				// for all tag values assigned
				if (tagDefTOId.equals(tvTO.getTagDef().getId())
						&& (tvTO.getValue() != null)) {
					newTvSO.setValue(ExpandedReferencingStringConverter
							.getDatabaseString(tvTO.getValue()));
					// The first matching TO value wins if the TO lists the same tag definition
					// more than once.
					break;
				}
			}
		} // loop over all TagDefinitions

		// Recorded so that the visibility and applicability checks see this assignment.
		newTsaSOs.add(newSaSO);
		changed = true;
	}

	/**
	 * modifies TagStereotypeAssignmentSO with new values
	 * 
	 * @param saTO
	 *            - new values
	 * @param saSO
	 *            - to be modified
	 */
	private void modifyTagStereotypeAssignmentSO(StereotypeAssignmentTO saTO,
			TagStereotypeAssignmentSO saSO) {

		Map<String, TagValueSO> tvSOs = new HashMap<String, TagValueSO>();
		for (TagValueSO tvSO : saSO.getTagValues()) {
			tvSOs.put(tvSO.getTagDefId(), tvSO);
		}

		Set<String> assignedTagValues = new HashSet<String>();

		for (TagValueTO tvTO : saTO.getValues()) {

			String tagDefXmlId = tvTO.getTagDef().getId();
			// Ids are added even for null values. Those entries are already deleted by the loop
			// below, so the final sweep has nothing left to remove for them.
			assignedTagValues.add(tagDefXmlId);

			String newValue = ExpandedReferencingStringConverter
					.getDatabaseString(tvTO.getValue());
			TagValueSO tvSO = tvSOs.get(tagDefXmlId);

			// A null value in the TO means the tag value is deleted. A non-null value means it is
			// added or updated.
			if (tvTO.getValue() != null) {

				if (tvSO == null) { // new tag value
					tvSO = TagMeta.FACTORY.createTagValueSO();
					tvSO.setTagDefId(tagDefXmlId);
					tvSO.setValue(newValue);
					saSO.getTagValues().add(tvSO);
					// Only added or modified values are collected for the visibility check;
					// deletions need none.
					changedTvSOs.add(tvSO);
					changed = true;
				} else if (!tvSO.getValue().equals(newValue)) {
					// modified tag value
					tvSO.setValue(newValue);
					changedTvSOs.add(tvSO);
					changed = true;
				}

			} else {
				// delete tag value assignment to stereotype by iterating over
				// TagValueSOs

				Iterator<TagValueSO> it = saSO.getTagValues().iterator();
				while (it.hasNext()) {
					TagValueSO dbTvSO = it.next();
					if (Objects.equals(dbTvSO.getTagDefId(), tagDefXmlId)) {
						it.remove();
						changed = true;
					}
				}

			}

		} // loop over all tag values

		// delete tag values of this stereotype assignment which are not
		// being contained in assignedTagValues
		Iterator<TagValueSO> it = saSO.getTagValues().iterator();
		while (it.hasNext()) {
			TagValueSO dbTvSO = it.next();
			if (!assignedTagValues.contains(dbTvSO.getTagDefId())) {
				it.remove();
				changed = true;
			}
		}

	}

	/**
	 * removes not assigned stereotype assignment elements from TagAssignmentsSO
	 * 
	 * @param so
	 *            to be modified
	 * @param assignedStereotypes
	 *            new assigned stereotypes
	 */
	private void removeTagStereotypeAssignmentSO(TagAssignmentsSO so,
			Set<String> assignedStereotypes) {
		// delete all assignments which are not contained any longer in the list
		Iterator<TagStereotypeAssignmentSO> it = so.getAssignedStereotypes()
				.iterator();
		while (it.hasNext()) {
			TagStereotypeAssignmentSO dbSaSO = it.next();
			// Existing assignments whose stereotype is absent from the request are removed.
			if (!assignedStereotypes.contains(dbSaSO.getStereoId())) {
				it.remove();
				changed = true;
			}
		}
	}

	/**
	 * checks all references from new and changed SOs for visibility.
	 * 
	 * @param newTsaSOs
	 * @param changedTvSOs
	 */
	private static void checkInvisibleReferences(Set<TagStereotypeAssignmentSO> newTsaSOs,
			Set<TagValueSO> changedTvSOs) {
		TagAssignmentsReferenceFinder refFinder = new TagAssignmentsReferenceFinder();

		for (TagStereotypeAssignmentSO so : newTsaSOs) {
			refFinder.collectReferences(so);
		}

		for (TagValueSO so : changedTvSOs) {
			refFinder.collectReferences(so);
		}

		// Only references from new assignments and from added or changed values are checked;
		// unchanged stored values are not.
		Set<Long> references = refFinder.getReferences();
		// check each reference for visibility
		AuthModelHolder.getAuthModel().checkVisible(references);

	}

	/**
	 * This checks whether all stereotypes are applicable for the given element.
	 * The compatibility between stereotype and element is done via Element
	 * Kind.
	 * 
	 * @param elementVersion
	 * 
	 */
	private void checkAllStereotypesApplicable(
			IElementVersionPO elementVersion) {
		Set<Long> poIds = new HashSet<Long>();
		for (TagStereotypeAssignmentSO so : newTsaSOs) {
			poIds.add(IdUtil.asPO(so.getStereoId()));
		}

		Map<Long, IElement> stereotypeDetails = modelAPI.getElementsById(poIds,
				ElementKind.STEREOTYPE, true);
		ElementKind kind = elementVersion.getElementKind();
		// Package variants are treated as PACKAGE, so a stereotype applicable to packages also
		// fits every variant.
		if (ElementKindUtil.PACKAGE_VARIANTS.contains(kind)) {
			kind = ElementKind.PACKAGE;
		}

		for (IElement details : stereotypeDetails.values()) {
			// Stereotype elements without a version are skipped and never reject the save.
			if (details.hasVersion()) {
				XmStereotypePO stypPO = (XmStereotypePO) details.getDetail();
				final boolean isApplicable = StereotypeUtil.isApplicable(kind,
						stypPO);

				if (!isApplicable) {
					// Thrown before the tag assignments are written back to the element or
					// registered in the save context.
					throw new OperationNotPossibleException(
							RejectedOperation.ASSIGN_STEREOS,
							fullName,
							stypPO.getName()
									+ " is not allowed for an Element of type "
									+ EnumPresentationUtil
											.getEnglishText(kind) + ".");
				}
			}
		}

	}

	private void checkAllTagReferencesApplicable(TagAssignmentsSO so) {
		// Ids from all assignments are gathered so that the tag definitions are loaded in one
		// query.
		Set<Long> tagDefPOIds = new HashSet<Long>();
		for (TagStereotypeAssignmentSO tsaSO : so.getAssignedStereotypes()) {
			tagDefPOIds.addAll(SOUtil.getTagDefinitionIds(tsaSO));
		}
		// execute query to get tag definition POs
		Map<Long, IElement> tagDefPOs = modelAPI.getElementsById(tagDefPOIds,
				ElementKind.TAG_DEFINITION.getSingleton(), true);

		// execute query to get referred elements
		Map<Long, IElement> referred = getReferredElements(so, tagDefPOs);

		for (TagStereotypeAssignmentSO saSO : so.getAssignedStereotypes()) {
			for (TagValueSO tvSO : saSO.getTagValues()) {
				Long tagDefPOId = IdUtil.asPO(tvSO.getTagDefId());
				IElement element = tagDefPOs.get(tagDefPOId);
				// Tag definitions without version detail are skipped, as are, below, those that
				// are not of kind REFERENCES.
				if (!element.hasVersionDetail()) {
					continue;
				}
				XmTagDefinitionPO tagDefPO = (XmTagDefinitionPO) element
						.getDetail();
				if (TagDefType.REFERENCES != tagDefPO.getTagKind()) {
					continue;
				}

				// find the tag references TagDef allowed valueType set
				EnumSet<ElementKind> applicableKinds = EnumSetConverter
						.<ElementKind> convertStringToEnumSetValues(
								tagDefPO.getDefaultValue(),
								ElementKind.getEnumeratorClass(), null);

				List<String> references = TextWithLinksUtil.getReferences(tvSO
						.getValue());
				for (String refXmlId : references) {
					Long referredId = IdUtil.asPO(refXmlId);
					IElement po = referred.get(referredId);

					// convert package variants to Package, for comparison.
					ElementKind kind = po.getElementKind();
					// Same normalisation as for stereotypes: a reference to any package variant is
					// compared as PACKAGE.
					if (ElementKindUtil.PACKAGE_VARIANTS.contains(kind)) {
						kind = ElementKind.PACKAGE;
					}

					boolean valid = applicableKinds.contains(kind);
					if (!valid) {
						IFullNameFetcher refName = new FullNameModelAPIFetcher(
								modelAPI, referredId);
						IFullNameFetcher tagDefName = new FullNameModelAPIFetcher(
								modelAPI, tagDefPOId);
						// The first reference to an element of a kind not allowed for its tag
						// definition aborts the whole save.
						throw new OperationNotPossibleException(
								RejectedOperation.WRITE_TAGVALUE, fullName,
								refName.fullName()
										+ " may not be referenced by TagValue "
										+ tagDefName.fullName());
					}
				}
			}
		}
	}

	/**
	 * Gets elements referred to from elements via tag references.
	 * 
	 * @param so
	 * @param tagDefPOs
	 */
	private Map<Long, IElement> getReferredElements(TagAssignmentsSO so,
			Map<Long, IElement> tagDefPOs) {
		// A set, so an element referenced by several tag values is requested only once.
		Collection<String> referredIds = new HashSet<String>();

		for (TagStereotypeAssignmentSO tsaSO : so.getAssignedStereotypes()) {

			for (TagValueSO tvSO : tsaSO.getTagValues()) {
				// get the referred ids and retrieve the elements through the
				// model api

				Long tagDefPOId = IdUtil.asPO(tvSO.getTagDefId());
				IElement element = tagDefPOs.get(tagDefPOId);
				if (!element.hasVersionDetail()) {
					continue;
				}
				XmTagDefinitionPO tagDefPO = (XmTagDefinitionPO) element
						.getDetail();
				if (TagDefType.REFERENCES != tagDefPO.getTagKind()) {
					continue;
				}

				referredIds.addAll(TextWithLinksUtil.getReferences(tvSO
						.getValue()));
			}

		}

		return modelAPI.getElementsById(IdUtil.xmlAsPOSet0(referredIds));
	}

}
