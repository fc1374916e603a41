package de.vw.exam.server.bcf.modelling.modul.vc;

import de.vw.exam.server.bcf.modelling.util.IdUtilTOPO;
import de.vw.exam.server.bcf.modelling.util.UserNameBuilder;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.vcontrol.HVBaselineTO;
import de.vw.exam.shared.ws1.vcontrol.HVElementVersionTO;
import de.vw.exam.shared.ws1.vcontrol.ModifiedElementsEntryTO;
import de.vw.exam.shared.ws1.vcontrol.ModifiedElementsMapTO;
import de.vw.exam.shared.ws1.vcontrol.VersionControlMeta;
import de.vw.exam.shared.ws1.vcontrol.impl.VersionControlFactoryImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Static helpers that turn version-control persistence objects into transfer objects. There are no
 * instances.
 */
public class VersionControlTOAssembler {

	/**
	 * private constructor for static class.
	 */
	private VersionControlTOAssembler() {
		// Empty
	}

	/**
	 * <p>Assembles a list of {@link HVElementVersionTO HVElementVersions} based on the following rules: <ul>
	 * <li>One {@link XmElementVersionPO} is picked up in three different situations
	 * <ul>
	 * <li>if the {@link XmVersionPickerPO} that contains it is earlier than the overriding
	 * <li>if the {@link XmVersionPickerPO} that contains it is earlier than the overriding
	 * <li>if the element is written in a different branch.
	 * <li>A {@link XmElementVersionPO} is included in asmany {@link HVElementVersionTO HVElementVersionTOs}
	 * as the amount of {@link XmVersionPickerPO XmVersionPickerPOs} that make reference to it.
	 * <li>A {@link HVElementVersionTO} is considered to be writable if its element branch matches that of
	 * the current branch.
	 * </ul>
	 *
	 * <h3>How is the list of {@link HVElementVersionTO} recreated: </h3>
	 * <p>For a given Branch, the elements that belong to it are scanned, also the elements from
	 * all ancestor branches that are considered to impact the first branch are scanned.
	 * To find out if an element from an ancestor branch is included int he list or not, one of the following
	 * rules applies:</li>
	 * <ul>
	 * <li>An element version that in the Ancestor branch is picked up in the child branch is included
	 * only if the {@link XmVersionPickerPO} in fact includes the element version, it is then included
	 * with the token set up to the {@link XmVersionPickerPO} it belongs to. This scenario is valid when a picker
	 * contains two versions of the same element.
	 * <li>An element version that in the Ancestor branch is re-overriden in the child branch is not included.
	 * <li>An element version that in the Ancestor branch is modified in the child branch is not included.
	 * <li>An element version that in the Ancestor branch is pickded up in the child branch is included.
	 * <li>An element version that in the ancestor branch is added in the child branch is not included.
	 * <li>If a child branch has modified elements and these next version elements are reuses from
	 * a parent version pickers, the version pickers that were the starting point are also included in
	 * the list to be able display it properly.</li>
	 * </ul></p>
	 * <p>Example: Consider Parent branch version piackers RV1(baseline B1) and RV2(baseline B2). RV2 overwrites
	 * several elements from RV1. Consider a Child Branch with Version Pickers CVP1(baseline K1) and CVP2
	 * (baseline K2). CV1 copies all elements from RV2 and modifies Elem1. CVP2 copies all elements from RV1
	 * plus Elem1_1. Then in RV1 token B1 I want to show: Elem1, in the K1 token I want to show Elem1, in the
	 * K2 token I dont show Elem1 at all. If in Baseline B1 I added ElemA, then I want to associate it with
	 * the K1 baseline</p>
	 * <p><b>Note</b> that there exists the possibility that the same baseline token (version picker) includes
	 * the same element twice. This can happen if on a previously empty branch the first version picked is
	 * generated. </p>
	 *
	 * @param elementVersions	all {@link XmElementVersionPO elements} that will be included in the
	 * 	{@link HVElementVersionTO HVElementVersionsTOs} return value.
	 * @param branchesMap	all branches indexed by id necessary to render all {@link HVElementVersionTO HVElementVersionsTOs}
	 * @param versionPickerMap	all version pickers indexed by id necessary to render all
	 * 	{@link HVElementVersionTO HVElementVersionsTOs}
	 * @param versionPickedElementsMap	the maps includes all {@link XmVersionPickedElementPO} that
	 * establish a relationship between an element version and a version picker (baseline).
	 * These elements version are the ones that are picked by those baselines.
	 * @param branchElementIsWritableIn	the name of the branch in which the elements are writable
	 * @return the assembled {@link HVElementVersionTO HVElementVersionTOs}
	 */
	public static List<HVElementVersionTO> assembleHVElementVersionTOList(
			List<XmElementVersionPO> elementVersions,
			Map<Integer, XmVersionBranchPO> branchesMap,
			Map<Long, XmVersionPickerPO> versionPickerMap,
			Map<IdObjBranchVersion, List<XmVersionPickedElementPO>> versionPickedElementsMap,
			String branchElementIsWritableIn) {
		// Output order follows elementVersions. Each element version adds one entry, or one entry
		// per usable picker plus any root-baseline entries.
		List<HVElementVersionTO> ret = new ArrayList<>();

		// from the filtered branches, create a map with all the branch- root- baseline ids
		Map<Integer, Long> mapBranchRootBaseline = createBranchRootBaselineMap(branchesMap.values());

		// Built once per call and shared by every element version. An entry removed below stays
		// removed for the rest of the loop.
		for (XmElementVersionPO evPO : elementVersions) {
			// retrieve all the elements that are picked by version pickers
			List<XmVersionPickedElementPO> vPElements = versionPickedElementsMap.get(evPO.getId());

			// No picker references this element version, so it gets one entry with no baseline.
			// That entry is labelled with the element's own branch, which must be present in
			// branchesMap.
			if (vPElements == null || vPElements.isEmpty()) {
				// if there are no version pickers, then we retrieve the branch name of the element as
				// the element has been written in the current branch

				// if there are no version pickers, then the element is created in that branch
				XmVersionBranchPO branchPO = branchesMap.get(evPO.getId().getBranchId());

				// The writable flag here depends on whether the element's own branch is the
				// writable branch.
				HVElementVersionTO evTO = assembleHVElementVersionTO(evPO, branchPO.getName(),
						branchElementIsWritableIn);
				ret.add(evTO);
				continue;
			}

			// now we take all of the baselines (or version pickers) and create one entry for each
			// element-version+version-picker
			//
			// check if some of these baslines belong to rgas
			for (XmVersionPickedElementPO versionPickedElement : vPElements) {
				// Each picked-element row adds its own entry, so an element picked by three
				// pickers appears three times.
				Long pickerId = versionPickedElement.getId().getPickerId();

				// Every picker id referenced by a picked element must be present in
				// versionPickerMap. The next line dereferences the result.
				XmVersionPickerPO picker = versionPickerMap.get(pickerId);

				XmVersionBranchPO branchPO = branchesMap.get(picker.getTargetBranchId());
				// The picker's target branch is not among the given branches. This row adds
				// nothing, and its root-baseline check is skipped too.
				if (branchPO == null) {
					// this might come from ancestor branches
					continue;
				}
				// The entry is labelled with the picker's target branch, not the element's own
				// branch. Writability therefore follows the branch that picked the element.
				HVElementVersionTO evTO = assembleHVElementVersionTO(evPO, branchPO.getName(),
						branchElementIsWritableIn);
				HVBaselineTO blTO = assembleHVBaselineTO(picker);
				evTO.setBaseline(blTO);
				ret.add(evTO);

				// if the picker is a rga as well create the proper entry and some extra fields
				// (the extra fields are specially handled by the vc to get the data for the picket links)
				Iterator<Entry<Integer, Long>> iter = mapBranchRootBaseline.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<Integer, Long> entry = iter.next();
					Integer key = entry.getKey();
					Long rootPickerId = entry.getValue();
					// Several branches may share one root picker id, so the scan continues after a
					// match. Each matching branch adds its own entry.
					if (pickerId.equals(rootPickerId)) {
						// The key came from branchesMap, so this lookup finds a branch.
						evTO = assembleHVElementVersionTO(evPO, branchesMap.get(key).getName(),
								branchElementIsWritableIn);
						// rootPickerId equals pickerId here, so this converts the same picker
						// again into a fresh baseline object.
						blTO = assembleHVBaselineTO(versionPickerMap.get(rootPickerId));
						// Only the root-baseline copy has its creation date cleared. The entry
						// added above keeps the picker's date.
						blTO.setCreationDate(null);
						evTO.setBaseline(blTO);
						// The first entry for this picker was already added, so reassigning evTO
						// does not change it.
						ret.add(evTO);
						// remove the root baseline picker entry
						iter.remove();
					}
				}
			}
		}
		return ret;
	}

	/**
	 * return a map with the branch id as keys and root picker ids as values
	 * @param branches	the branches to scan
	 * @return the map of branch id to root baseline id
	 */
	private static Map<Integer, Long> createBranchRootBaselineMap(Collection<XmVersionBranchPO> branches) {
		// Only branches with a root baseline are included. Keys are unique branch ids, while
		// values may repeat.
		Map<Integer, Long> map = new HashMap<>(); // key -> branch id, value -> root id
		for (XmVersionBranchPO branch : branches) {
			if (branch.getRootBaselineId() != null) {
				map.put(branch.getId(), branch.getRootBaselineId());
			}
		}
		return map;
	}

	/**
	 * @param po
	 * 	The {@link XmElementVersionPO} that we use as a base to create the id.
	 * 	This po will be converted into a {@link HVElementVersionTO HVElementVersionSimpleTO}}
	 * @param branchName
	 * 	This comes from the {@link XmVersionBranchPO} that owns the {@link XmElementVersionPO}.
	 * 	In particular, if the {@link XmElementVersionPO} was found from {@link XmVersionPickedElementPO}
	 * 	this may not be the branch is comes from.
	 * 	@param	branchElementIsWritableIn This is the name of the branch where a element to be rendered is writable in
	 * @return the new {@link HVElementVersionTO HVElementVersionTO object}
	 * 	The following fields are set:
	 * 	<ul>
	 * 	<li>ID
	 * 	<li>Type
	 * 	<li>Author
	 * 	<li>publish comment
	 * 	<li>branch name
	 * 	</ul>
	 * 	To finish the object, we still need to set
	 * 	<ul>
	 * 	<li>the label
	 * 	<li>the baseline(s)
	 * 	<li>childNodes, they will be set separately in vc to avoid creating them twice
	 * 	</ul>
	 */
	public static HVElementVersionTO assembleHVElementVersionTO(XmElementVersionPO po, String branchName,
			String branchElementIsWritableIn) {
		ElementVersionIdTO id = IdUtilTOPO.asEVI(po);
		HVElementVersionTO evTO = VersionControlFactoryImpl.eINSTANCE.createHVElementVersionTO();
		evTO.setId(id);
		// leave the label to null here
		evTO.setType(po.getElementKind());
		evTO.setAuthor(UserNameBuilder.getLastWriteByFullname(po.getLastWriteBy()));
		// The element version's last write date is used as the creation date.
		evTO.setCreationDate(po.getLastWriteDate());
		evTO.setPublishComment(po.getPublishComment());
		evTO.setBranchName(branchName);

		// branchName must not be null. A null branchElementIsWritableIn gives false.
		evTO.setWritableBranch(branchName.equals(branchElementIsWritableIn));
		return evTO;
	}

	// Auxiliary:  Helper methods
	/**
	 * @param po	the version picker to convert
	 * @return the new {@link HVBaselineTO}
	 */
	public static HVBaselineTO assembleHVBaselineTO(XmVersionPickerPO po) {
		HVBaselineTO baselineTO = VersionControlFactoryImpl.eINSTANCE.createHVBaselineTO();
		baselineTO.setDescription(SOGetterSetter.deserializeSingleLangText(po.getDescriptionSerialized()));
		baselineTO.setId(IdUtil.asXML(po.getId()));
		baselineTO.setName(po.getName());
		baselineTO.setBaselineType(po.getPickerKind());
		baselineTO.setAuthor(UserNameBuilder.getLastWriteByFullname(po.getLastWriteBy()));
		// The last write date of the picker is used as the creation date.
		baselineTO.setCreationDate(po.getLastWriteDate());
		return baselineTO;
	}

	/**
	 * Produces one domain entry per key of modifiedMap. modifiedMap must not be null, while
	 * addedMap may be null.
	 */
	public static ModifiedElementsMapTO assembleModifiedElementsMap(
			Map<Long, Set<Long>> modifiedMap,
			Map<Long, Set<Long>> addedMap) {
		ModifiedElementsMapTO result = VersionControlMeta.FACTORY.createModifiedElementsMapTO();

		for (Entry<Long, Set<Long>> entry : modifiedMap.entrySet()) {
			ModifiedElementsEntryTO modifiedElementsEntry = VersionControlMeta.FACTORY.createModifiedElementsEntryTO();
			modifiedElementsEntry.setDomainId(IdUtil.asXML(entry.getKey().longValue()));
			modifiedElementsEntry.getModifiedIds().addAll(IdUtil.poAsXMLList0(entry.getValue()));
			if (addedMap != null) {
				// Added ids are taken only for domains that also appear in modifiedMap. Domains
				// found only in addedMap are dropped.
				Set<Long> addedSet = addedMap.get(entry.getKey());
				if (addedSet != null) {
					modifiedElementsEntry.getAddedIds().addAll(IdUtil.poAsXMLList0(addedSet));
				}
			}
			result.getDomains().add(modifiedElementsEntry);
		}
		return result;
	}
}
