package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads information about which service specification has been imported
 * to which domain. The domains are identified by a tag and association
 * to a specific root-package.
 *
 */
public class ServiceDomainCollection {
	private final ApiSessionLogger asl;
	
	private long rootPackageId;
	private long tagId;
	
	/**
	 * serviceToDomain is filled by collectAllModelDomains and addDomainForService. domainToPicker
	 * is filled only by addPickerForService.
	 */
	private Map<Integer, Long> serviceToDomain;
	private Map<Long, Long> domainToPicker;
	
	public ServiceDomainCollection(ApiSessionLogger asl, long rootPackageId, long tagId) {
		this.asl = asl;
		this.rootPackageId = rootPackageId;
		this.tagId = tagId;
		serviceToDomain = new HashMap<Integer, Long>();
		domainToPicker = new HashMap<Long, Long>();
	}

	/**
	 * Retrives the root package ID.
	 * @return root
	 */
	public long getRootPackageId() {
		return rootPackageId;
	}
	
	/**
	 * Collect all domains from the root package of the run. For each domain
	 * with the tag sid filled, an entry will be added to the map with the 
	 * service id as the key and the model domain ID as the value.
	 */
	public void collectAllModelDomains() {		
		asl.getLogger().info(LogCode.DBG, "Collecting existing services");
		List<IdObjBranchVersion> allDomains = asl.getModelApi().getContainedPOs(
				Collections.singletonList(rootPackageId), EnumSet.of(ElementKind.TEST_LOGIC), false);
		Set<Long> domainIds = IdUtilPO.versionAsPOSet0(allDomains);
		Map<Long, IElement> domainMap = asl.getModelApi().findElementsById(domainIds, EnumSet.of(ElementKind.TEST_LOGIC), true);
		for(Map.Entry<Long, IElement> domainData: domainMap.entrySet()) {
		    IFullNameFetcher fnf = new FullNameModelAPIFetcher(asl.getModelApi(), domainData.getKey());

		    final TagAssignmentsSO assignment = SOGetterSetter.getTagAssignmentsSO(fnf, domainData.getValue().getIElementVersionPO());
			TagValueSO tagValSid = SOUtil.getTagValue(assignment, IdUtil.asXML(tagId));
			// Domains without the tag, or with an empty value, are skipped and count as no
			// service.
			if(tagValSid != null && tagValSid.getValue() != null && tagValSid.getValue().length() > 0) {
				String serviceIdString = tagValSid.getValue();
				// A non-numeric tag value makes Integer.valueOf throw NumberFormatException, which
				// aborts the whole collection. If two domains carry the same service ID, the one
				// visited later overwrites the other, and the HashMap iteration order decides
				// which that is.
				Integer serviceId = Integer.valueOf(serviceIdString);
				serviceToDomain.put(serviceId, domainData.getKey());
			}
		}
		asl.getLogger().info(LogCode.DBG, "Found " + serviceToDomain.size() + " ModelDomains from previous service imports.");
	}
	
	/**
	 * Finds the ModelDomain ID for a given service id. This can only be used
	 * if {@link #collectAllModelDomains()} has been used before.
	 * @param serviceId to search for
	 * @return ID of a matching ModelDomain, null if none was found.
	 */
	public Long getDomainForService(int serviceId) {
		// Returns null for unknown IDs. Before collectAllModelDomains runs, only entries added by
		// addDomainForService are found.
		return serviceToDomain.get(serviceId);
	}
	
	/**
	 * Adds a ModelDomain instance to the currently known instances.
	 * @param serviceId to define the inner-model service ID
	 * @param domainId to put as id
	 */
	public void addDomainForService(int serviceId, Long domainId) {
		serviceToDomain.put(serviceId, domainId);
	}
	
	/**
	 * Retrieve a previously used baseline ID for the given ModelDomain.
	 * @param domainId to check
	 * @param baselineName name of the baseline to search for
	 * @return ID of a matching picker/baseline or null if no such baseline was found.
	 */
	public Long getPickerForService(Long domainId, String baselineName) {
		// A picker registered for the domain is returned without comparing baselineName. The cache
		// is keyed by domain only.
		if(domainToPicker.containsKey(domainId)) {
			return domainToPicker.get(domainId);
		}
		List<XmVersionPickerPO> baselines = asl.getVersionConfApi().getVersionPickers(
			asl.getSessionId(),
			domainId,
			EnumSet.of(VersionPickerKind.MODEL_DOMAIN_BASELINE),
			false);
		for(XmVersionPickerPO baseline: baselines) {
			// The first baseline whose name matches exactly is returned. This result is not added
			// to domainToPicker.
			if(baseline.getName().equals(baselineName)) {
				return baseline.getId();
			}
		}
		return null;
	}
	
	/**
	 * Adds a version picker for a model domain.
	 * @param domainId
	 * @param pickerId
	 */
	public void addPickerForService(Long domainId, Long pickerId) {
		domainToPicker.put(domainId, pickerId);
	}
	
	/**
	 * Creates a copy of the map with the picker IDs as values,
	 * mapped to the domain IDs as keys.
	 * @return copy of the map.
	 */
	public Map<Long, Long> getPickersForModelConfig() {
		// This is a shallow copy, so changes to the returned map do not affect the collection.
		return new HashMap<Long, Long>(domainToPicker);
	}
}
