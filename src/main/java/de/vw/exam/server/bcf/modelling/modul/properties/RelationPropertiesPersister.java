/*
 * Saves the version constraints of a model domain's outgoing domain relations and then reloads the
 * resulting relation properties. The constraints are a lower and upper picker date plus a branch.
 * Both public save entry points turn their input into a map of constraints keyed by target domain
 * id. persistDomainRelations then validates the domain, prepares the version configuration,
 * compares desired against stored constraints, and saves every changed relation object in one
 * call. loadDomainRelations builds the reply through the shared relation assembler: it calls
 * useDomain first, then adds referenced domains and pickers, then assembles. LATEST and
 * LATEST_PUBLISHED pickers are encoded as fixed dates rather than real write dates.
 */
package de.vw.exam.server.bcf.modelling.modul.properties;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.DomainRelationPropertiesTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.BrowserElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmModelDomainRelationPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.BooleanConverter;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.properties.DomainRelationItemTO;
import de.vw.exam.shared.ws1.properties.DomainRelationTO;
import de.vw.exam.shared.ws1.properties.RelationPropertiesCTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class RelationPropertiesPersister
	{
	/**
	 * Fixed dates encode the moving picker kinds: LATEST becomes 0 as a lower bound and
	 * Long.MAX_VALUE as an upper bound, and LATEST_PUBLISHED becomes 1 and Long.MAX_VALUE - 1.
	 * This keeps the two kinds distinguishable when stored and compared.
	 */
	private static final Long MIN_DATE_OF_LATEST = Long.valueOf(0);
	private static final Long MIN_DATE_OF_LATEST_PUBLISHED = Long.valueOf(1);
	private static final Long MAX_DATE_OF_LATEST = Long.valueOf(Long.MAX_VALUE);
	private static final Long MAX_DATE_OF_LATEST_PUBLISHED = Long.valueOf(Long.MAX_VALUE - 1);
	
	// instance variables
	private String sessionId;
	private IModelAPI modelApi;
	private IVersionConfigAPI versionConfigApi;
	private BrowserElementTOAssembler beAssembler;
	/**
	 * Kept across calls; loadDomainRelations points it at a domain with useDomain before feeding
	 * it referenced domains and pickers.
	 */
	private DomainRelationPropertiesTOAssembler relAssembler;
	
	
	/**
	 * Holds one relation's bounds and branch. The maps built in this class key each instance by
	 * its targetDomainId.
	 */
	class DomainRelationConstraints
		{
		Long targetDomainId;
		Long minPickerDate;
		Long maxPickerDate;
		Integer maxBranchId;
		
		DomainRelationConstraints(Long targetDomainId, Long minPickerDate, Long maxPickerDate, Integer maxBranchId)
			{
			this.targetDomainId = targetDomainId;
			this.minPickerDate = minPickerDate;
			this.maxPickerDate = maxPickerDate;
			this.maxBranchId = maxBranchId;
			}
		
		/**
		 * Compares all four fields, treating null as equal to null. Both targetDomainId and other
		 * must be non-null. Example: min 5 and max null against min 5 and max 7 fails at the max
		 * check.
		 */
		boolean matches(DomainRelationConstraints other)
			{
			if (!targetDomainId.equals(other.targetDomainId))
				return false;
			if (minPickerDate == null ? other.minPickerDate != null : !minPickerDate.equals(other.minPickerDate))
				return false;
			if (maxPickerDate == null ? other.maxPickerDate != null : !maxPickerDate.equals(other.maxPickerDate))
				return false;
			if (maxBranchId == null)
				return (other.maxBranchId == null);
			return maxBranchId.equals(other.maxBranchId);
			}
		}
	
	
	// ============================================================ construction
	public RelationPropertiesPersister(String sessionId, HasChangeModelAPI hcmApi, IVersionConfigAPI vcApi)
		{
		// Takes the model API from the change-capable holder and builds its own browser assembler
		// for the same session.
		this.sessionId = sessionId;
		this.modelApi = hcmApi.modelAPI();
		this.versionConfigApi = vcApi;
		this.beAssembler = new BrowserElementTOAssembler(sessionId, hcmApi);
		this.relAssembler = new DomainRelationPropertiesTOAssembler();
		}
	
	/**
	 * This constructor uses the given browser assembler and looks the version config API up by its
	 * global JNDI name.
	 */
	public RelationPropertiesPersister(String sessionId, HasChangeModelAPI hcmApi, BrowserElementTOAssembler beAsm)
		{
		this.sessionId = sessionId;
		this.modelApi = hcmApi.modelAPI();
		this.beAssembler = beAsm;
		this.relAssembler = new DomainRelationPropertiesTOAssembler();
		this.versionConfigApi = PreparePOModification.versionConfigAPI();
		}
	
	
	// ============================================================ public layer
	public RelationPropertiesCTO persistDesiredDomainRelations(String xmlDomainId, List<DomainRelationItemTO> domainRelationItems)
		{
		// Targets missing from the items keep their stored constraints, because
		// saveDomainRelations skips relations that have no desired entry.
		Map<Long, DomainRelationConstraints> desiredRelations = domainRelationConstraintsFromTO(domainRelationItems);
		RelationPropertiesCTO reloadedDomRelations = persistDomainRelations(xmlDomainId, desiredRelations);
		return reloadedDomRelations;
		}
	
	public RelationPropertiesCTO persistMultipleDomainRelations(
		String xmlDomainId, List<String> referencedDomainIds, VersionPickerKind min, VersionPickerKind max)
		{
		// Each referenced domain gets bounds from the given picker kinds, looked up on its Main
		// branch.
		Map<Long, DomainRelationConstraints> desiredRelations =
			domainRelationConstraintsFromMultiple(referencedDomainIds, min, max);
		return persistDomainRelations(xmlDomainId, desiredRelations);
		}
	
	
	// ============================================================ main workflow
	private RelationPropertiesCTO persistDomainRelations(
		String xmlDomainId, Map<Long, DomainRelationConstraints> desiredRelations)
		{
		// Sanity checks
		Long domainId = IdUtil.asPO(xmlDomainId);
		// A null id is rejected before the authorization check and the element lookup.
		if (IdUtil.isNull(domainId))
			throw new NonExistentElementException(domainId);
		AuthModelHolder.getAuthAccess().checkManagable(domainId);
		IElement domainElement = modelApi.getElementById(domainId, null, true);
		// A domain with no version in the current configuration cannot be saved, so the operation
		// is rejected with the SAVE reason.
		if (!domainElement.hasVersion())
			{
			throw new OperationNotPossibleException(RejectedOperation.SAVE, xmlDomainId,
				"Model domain is not part of current model configuration");
			}

		// Prepare the version configuration for the relation change
		List<XmElementRelationPO> relations = modelApi.findRelation(domainId, null, null);
		// Preparation gets all relations of the domain and runs before the outgoing relations that
		// are about to be modified are read.
		versionConfigApi.prepareElementRelationChange(sessionId, domainElement, relations, null);
		
		// Load the relations that actually exist
		List<XmModelDomainRelationPO> outgoingRels = modelApi.findOutgoingDomainRelations(
			sessionId, Collections.singleton(domainElement.getIElementVersionPO()), null).get(domainId);
		// These stored constraints are the baseline that each desired entry is compared to in
		// saveDomainRelations.
		Map<Long, DomainRelationConstraints> actualRelations = domainRelationConstraintsFromPO(outgoingRels);
		
		// Persist changes
		saveDomainRelations(outgoingRels, desiredRelations, actualRelations);
		
		// Generate and return the updated structure
		return loadDomainRelations(domainId, BooleanOrNull.NULL);
		}
	
	/**
	 * When incomingOnly converts to true, no relation TO is added and the returned structure has
	 * an empty relation list.
	 */
	public RelationPropertiesCTO loadDomainRelations(Long domainId, BooleanOrNull incomingOnly)
		{
		IElement domainElement = modelApi.getElementById(domainId);
		IElementVersionPO domain = domainElement.getIElementVersionPO();
		this.relAssembler.useDomain(domainId);

		// Load outgoing relations
		ArrayList<DomainRelationTO> relations = new ArrayList<>(2);
		if (!BooleanConverter.asBool(incomingOnly))
			{
			List<XmModelDomainRelationPO> outgoingRelations =
				modelApi.findOutgoingDomainRelations(sessionId, Collections.singleton(domain), null).get(domainId);
			// Target domains are registered with the assembler before the pickers and the outgoing
			// TO are assembled.
			relAssembler.addReferencedDomains(targetDomainsIn(outgoingRelations));
			// A picker on the relation's branch whose date, as saved, equals a limit is that limit's baseline
			for (XmModelDomainRelationPO r : outgoingRelations)
				{
				// A relation without a branch has no pickers to list.
				if (r.getMaxBranchId() == null)
					continue;
				// Each flag compares the picker's derived date with the stored bound. Example: a
				// LATEST picker on a relation whose max date is Long.MAX_VALUE is flagged as the
				// max baseline but not the min, since its min date is 0.
				for (XmVersionPickerPO p : versionConfigApi.getVersionPickers(sessionId, r.getMaxBranchId(), null, (Boolean) null))
					relAssembler.addPicker(r.getId(), p,
						dateForMinPicker(p).equals(r.getMinPickerDate()), dateForMaxPicker(p).equals(r.getMaxPickerDate()));
				}
			relations.add(relAssembler.assembleOutgoingDomainRelationTO(outgoingRelations));
			}
		
		// Return result
		return relAssembler.assembleRelationPropertiesCTO(relations);
		}
	
	/**
	 * Only stored relations are visited. A desired target without a stored relation is ignored,
	 * and a stored relation without a desired entry is left unchanged.
	 */
	private void saveDomainRelations(List<XmModelDomainRelationPO> relPOs,
		Map<Long, DomainRelationConstraints> desiredRelations, Map<Long, DomainRelationConstraints> actualRelations)
		{
		// Save any constraints of existing relations that have been changed
		ArrayList<Object> posToChange = new ArrayList<>(relPOs.size() + 1);
		for (XmModelDomainRelationPO relPO : relPOs)
			{
			// Check if constraints have been changed
			Long targetDomainId = relPO.getId().getToElementId();
			DomainRelationConstraints actualConstraints = actualRelations.get(targetDomainId);
			DomainRelationConstraints desiredConstraints = desiredRelations.get(targetDomainId);
			// actualConstraints always exists here, because actualRelations was built from the
			// same relation objects.
			if ((desiredConstraints != null) && (!desiredConstraints.matches(actualConstraints)))
				{
				Long sourceDomainId = relPO.getId().getFromElementId();
				// The caller's picker for the source domain decides which object receives the new
				// constraints.
				VersionPicker sourceDomainPicker = CallerContext.getVersionPickerForDomain(sourceDomainId);
				XmModelDomainRelationPO pickerRelPO = relPO;
				// The stored relation is changed in place when the source picker is LATEST or
				// LATEST_READONLY, or when it carries the relation's own picker id. Otherwise a
				// picker-specific relation is created from it and changed instead, and the
				// original object is not modified.
				if (!(       VersionPickerKind.LATEST.equals(sourceDomainPicker.getPickerKind())
				          || VersionPickerKind.LATEST_READONLY.equals(sourceDomainPicker.getPickerKind())
				          || (sourceDomainPicker.getId() == relPO.getId().getPickerId())))
					{
					pickerRelPO = versionConfigApi.createPickerSpecificDomRelation(
						sessionId, sourceDomainPicker.getId(), relPO);
					}
				
				// All three fields are overwritten, so a null in the desired entry clears the
				// stored value.
				pickerRelPO.setMinPickerDate(desiredConstraints.minPickerDate);
				pickerRelPO.setMaxPickerDate(desiredConstraints.maxPickerDate);
				pickerRelPO.setMaxBranchId(desiredConstraints.maxBranchId);
				// Changed objects are collected so that one save call persists them all; if
				// nothing changed, an empty list is passed.
				posToChange.add(pickerRelPO);
				}
			}
		
		// Persist changes
		versionConfigApi.saveVersionControlObjects(sessionId, posToChange);
		}
	
	
	// ============================================================ helper methods
	private Collection<BrowserElementTO> targetDomainsIn(List<XmModelDomainRelationPO> relations)
		{
		// All target elements are fetched in one lookup; because the result is a map keyed by id,
		// repeated targets collapse to a single browser TO.
		ArrayList<Long> targetIds = new ArrayList<>(relations.size());
		for (XmModelDomainRelationPO r : relations)
			{
			targetIds.add(Long.valueOf(r.getId().getToElementId()));
			}
		Map<Long, IElement> targetElementMap = modelApi.getElementsById(targetIds);
		return beAssembler.assembleFromElements(targetElementMap.values());
		}
	
	private Map<Long, DomainRelationConstraints> domainRelationConstraintsFromPO(List<XmModelDomainRelationPO> relations)
		{
		// If two relations share a target domain, the later one replaces the earlier in the map.
		HashMap<Long, DomainRelationConstraints> result = new HashMap<>(relations.size());
		for (XmModelDomainRelationPO r : relations)
			{
			Long targetDomainId = r.getId().getToElementId();
			DomainRelationConstraints c = new DomainRelationConstraints(
				targetDomainId, r.getMinPickerDate(), r.getMaxPickerDate(), r.getMaxBranchId());
			result.put(targetDomainId, c);
			}
		return result;
		}
	
	private Map<Long, DomainRelationConstraints> domainRelationConstraintsFromTO(List<DomainRelationItemTO> relationItems)
		{
		// Picker ids from both baseline fields are gathered first, so all pickers come from a
		// single query. The query is skipped when no baseline is set.
		HashMap<Long, DomainRelationConstraints> result = new HashMap<>(relationItems.size());
		HashSet<Long> pickerIds = new HashSet<>();
		for (DomainRelationItemTO r : relationItems)
			{
			if (!IdUtil.isNull(r.getMinBaselineId()))
				{
				pickerIds.add(IdUtil.asPO(r.getMinBaselineId()));
				}
			if (!IdUtil.isNull(r.getMaxBaselineId()))
				{
				pickerIds.add(IdUtil.asPO(r.getMaxBaselineId()));
				}
			}
		Map<Long, XmVersionPickerPO> pickers = Collections.emptyMap();
		if (pickerIds.size() > 0)
			pickers = versionConfigApi.findVersionPickers(sessionId, pickerIds);
		for (DomainRelationItemTO r : relationItems)
			{
			DomainRelationConstraints c = createRelationConstraints(r, pickers);
			// Items naming the same referenced domain overwrite each other; the last one wins.
			result.put(c.targetDomainId, c);
			}
		return result;
		}
	
	/**
	 * Gets version pickers within the main branches of the referenced domains and
	 * returns them as a set of DomainRelationConstraints objects. LATEST and
	 * LATEST_PUBLISHED are mapped to fixed date values.
	 */
	private Map<Long, DomainRelationConstraints> domainRelationConstraintsFromMultiple(
		List<String> referencedDomainIds, VersionPickerKind min, VersionPickerKind max)
		{
		HashMap<Long, DomainRelationConstraints> result = new HashMap<>();
		Map<Long, XmVersionPickerPO> pickers = new HashMap<>();
		// Declared outside the loop, so a domain without a Main branch keeps the previous domain's
		// branch id, while its dates become null.
		Integer maxBranchId = null;
		for (String domainId : referencedDomainIds)
			{
			// Find the main branch to be used for creating all pickers
			XmVersionPickerPO minPicker = null;
			XmVersionPickerPO maxPicker = null;
			List<XmVersionBranchPO> branches =
				versionConfigApi.getDomainBranches(sessionId, IdUtil.asPO(domainId));
			for (XmVersionBranchPO branch : branches)
				{
				// Only a branch named exactly Main is used, and the first match ends the search.
				if (!branch.getName().equals("Main"))
					continue;
				maxBranchId = branch.getId();
				minPicker = versionConfigApi.getVersionPicker(sessionId, branch.getId(), min);
				pickers.put(minPicker.getId(), minPicker);
				maxPicker = versionConfigApi.getVersionPicker(sessionId, branch.getId(), max);
				pickers.put(maxPicker.getId(), maxPicker);
				break;
				}
			
			// Add DomainRelationConstraints object to result
			Long targetDomainId = IdUtil.asPO(domainId);
			// Example: min LATEST_PUBLISHED and max LATEST give dates 1 and Long.MAX_VALUE; if no
			// Main branch is found, both pickers stay null and both dates are null.
			Long minPickerDate = dateForMinPicker(minPicker);
			Long maxPickerDate = dateForMaxPicker(maxPicker);
			DomainRelationConstraints c = new DomainRelationConstraints(
				targetDomainId, minPickerDate, maxPickerDate, maxBranchId);
			result.put(c.targetDomainId, c);
			}
		return result;
		}
	
	/**
	 * A null picker yields null, so a missing lower baseline clears the bound. Kinds other than
	 * the two moving ones use the picker's last write date.
	 */
	private static Long dateForMinPicker(XmVersionPickerPO picker)
		{
		if (picker == null)
			return null;
		if (VersionPickerKind.LATEST.equals(picker.getPickerKind()))
			return MIN_DATE_OF_LATEST;
		if (VersionPickerKind.LATEST_PUBLISHED.equals(picker.getPickerKind()))
			return MIN_DATE_OF_LATEST_PUBLISHED;
		return picker.getLastWriteDate();
		}
	
	/**
	 * Mirrors dateForMinPicker but uses the upper sentinels, so LATEST gives Long.MAX_VALUE and
	 * LATEST_PUBLISHED gives Long.MAX_VALUE - 1.
	 */
	private static Long dateForMaxPicker(XmVersionPickerPO picker)
		{
		if (picker == null)
			return null;
		if (VersionPickerKind.LATEST.equals(picker.getPickerKind()))
			return MAX_DATE_OF_LATEST;
		if (VersionPickerKind.LATEST_PUBLISHED.equals(picker.getPickerKind()))
			return MAX_DATE_OF_LATEST_PUBLISHED;
		return picker.getLastWriteDate();
		}
	
	private DomainRelationConstraints createRelationConstraints(
		DomainRelationItemTO r, Map<Long, XmVersionPickerPO> pickers)
		{
		Long targetDomainId = IdUtil.asPO(r.getReferenced().getId());
		
		Long minBaselineId = IdUtil.asPO(r.getMinBaselineId());
		// A baseline id that is not among the fetched pickers yields a null picker and therefore a
		// null date.
		XmVersionPickerPO minPicker = pickers.get(minBaselineId);
		Long minPickerDate = dateForMinPicker(minPicker);
		
		Long maxBaselineId = IdUtil.asPO(r.getMaxBaselineId());
		XmVersionPickerPO maxPicker = pickers.get(maxBaselineId);
		Long maxPickerDate = dateForMaxPicker(maxPicker);
		
		Integer maxBranchId = null;
		// The branch comes from the min picker and falls back to the max picker. Example: with
		// only a max baseline on branch 4, maxBranchId is 4; with neither baseline, it stays null.
		if (minPicker != null)
			maxBranchId = minPicker.getTargetBranchId();
		else if (maxPicker != null)
			maxBranchId = maxPicker.getTargetBranchId();
		
		return new DomainRelationConstraints(targetDomainId, minPickerDate, maxPickerDate, maxBranchId);
		}
	
	} // END public class RelationPropertiesPersister
