package de.vw.exam.server.bcf.modelling.modul.mc;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.au.AuthorizationObjectAssembler;
import de.vw.exam.server.bcf.modelling.modul.generator.RebuildAllHostProvider;
import de.vw.exam.server.bcf.modelling.toassembler.VCObjectTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.generator.base.api.jmx.ModelConfigRebuildAllInfo;
import de.vw.exam.server.generator.base.api.local.RebuildAllHostLocal;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.shared.ws1.base.ConfigurationTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RebuildAllState;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;
import de.vw.exam.shared.ws1.browser.AdminBrowserTO;
import de.vw.exam.shared.ws1.browser.BackupBaselineBrowserTO;
import de.vw.exam.shared.ws1.browser.BranchBrowserTO;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.BrowserMeta;
import de.vw.exam.shared.ws1.browser.BrowserObjectTO;
import de.vw.exam.shared.ws1.browser.DomainBaselineBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelDomainBrowserTO;
import de.vw.exam.shared.ws1.browser.ReleaseConfigBrowserTO;
import de.vw.exam.shared.ws1.types.FullnameTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that turn version-control POs into browser TOs. The class is not instantiable.
 */
public class VersionControlTOAssembler {

	private VersionControlTOAssembler() {
		// NOOP
	}

	/**
	 * Assembles a new TO object to represent given model or release configuration.
	 *
	 * @param mcPO configuration to be represented by TO.
	 * @param canEdit is current user allowed to modify this configuration.
	 * @param rebuildAllState generator status of the configuration.
	 *
	 * @return assembled configuration TO representing the given configuration.
	 */
	public static ModelConfigBrowserTO assembleConfigurationTOFrom(XmVersionConfigPO mcPO,
			boolean canEdit, RebuildAllState rebuildAllState) {
		ModelConfigBrowserTO mcTO = BrowserMeta.FACTORY.createModelConfigBrowserTO();
		ElementKind mcType = ElementKindUtil.getFor(mcPO.getConfigKind());
		fillConfigurationTO(mcTO,mcType,mcPO);
		mcTO.setCanEdit(canEdit);
		mcTO.setDescription(SOGetterSetter.deserializeSingleLangText(mcPO.getDescriptionSerialized()));
		mcTO.setGroup(mcPO.getGroup());
		// A null state leaves the TO's own generator status unchanged.
		if (rebuildAllState != null) mcTO.setGeneratorStatus(rebuildAllState);
		return mcTO;
	}

	/**
	 * Assembles a new list of TOs that represent given map of model configurations.
	 *
	 * @param configs model configurations that should be represented as TOs.
	 *
	 * @return list of TOs representing given configurations.
	 */
	public static List<ModelConfigBrowserTO> assembleModelConfigs(Map<XmVersionConfigPO,Boolean> configs) {
		// States for all configs are looked up in one pass rather than once per config.
		Map<Long, RebuildAllState> configStates = determineRebuildAllStates(configs.keySet());

		List<ModelConfigBrowserTO> resultList = new ArrayList<ModelConfigBrowserTO>(configs.size());
		for (Map.Entry<XmVersionConfigPO,Boolean> vc : configs.entrySet()) {
			Long confId = IdUtilPO.asPO(vc.getKey());
			RebuildAllState rebState = configStates.get(confId);
			resultList.add(assembleConfigurationTOFrom(vc.getKey(), vc.getValue(),rebState));
		}
		return resultList;
	}

	/**
	 * Helper that retrieves status of rebuildAll operations for all given model configurations
	 */
	private static Map<Long, RebuildAllState> determineRebuildAllStates(Collection<XmVersionConfigPO> configs) {
		// Every config id is pre-seeded with null, so configs with no rebuild info still map to
		// null. The key set also serves as the query set.
		Map<Long, RebuildAllState> result = new HashMap<Long, RebuildAllState>(configs.size());
		for (XmVersionConfigPO config : configs) {
			result.put(IdUtilPO.asPO(config), null);
		}

		RebuildAllHostLocal rebuildAllHost = RebuildAllHostProvider.getRebuildAllHostLocal();
		// When no rebuild host is available, every state stays null.
		if (rebuildAllHost != null) {
			// rebuild all host accessible, lookup for rebuild alls
			Set<Long> configsRequiringRebuildAll = new HashSet<Long>();
			Set<Long> configsWithScheduledRebuildAll = new HashSet<Long>();

			String modelName = CallerContext.getCurrentModelName();
			Set<Long> requiredRebuildAlls = rebuildAllHost.getRequiredRebuildAlls(modelName, result.keySet());
			configsRequiringRebuildAll.addAll(requiredRebuildAlls);

			Set<ModelConfigRebuildAllInfo> schedRebuildAlls = rebuildAllHost.getScheduledRebuildAlls(modelName);
			// The scheduled list covers the whole model. Only ids already in the result are
			// updated below.
			for (ModelConfigRebuildAllInfo rai : schedRebuildAlls) configsWithScheduledRebuildAll.add(rai.getConfigurationID());

			// Scheduled takes precedence: a config that is both scheduled and required is shown as
			// PROCESSING.
			for (Long confId : result.keySet()) {
				if (configsWithScheduledRebuildAll.contains(confId))
					result.put(confId, RebuildAllState.PROCESSING);
				else if (configsRequiringRebuildAll.contains(confId))
					result.put(confId, RebuildAllState.REQUIRED);
			}
		}
		return result;
	}

	/**
	 * Assembles a new TO object to represent given release configuration.
	 *
	 * @param rcPO release configuration to be represented by TO.
	 * @param testSuiteName name of the test suite.
	 * @param testSuiteId id of the test suite.
	 *
	 * @return assembled release configuration TO representing the given configuration.
	 */
	public static ReleaseConfigBrowserTO assembleReleaseConfigurationTO(
			XmVersionConfigPO rcPO,
			String testSuiteName,
			String testSuiteId) {
		ReleaseConfigBrowserTO rcTO = BrowserMeta.FACTORY.createReleaseConfigBrowserTO();
		fillConfigurationTO(rcTO,ElementKind.RELEASE_CONFIGURATION, rcPO);
		rcTO.setCreationDate(rcPO.getCreationDate());
		// Locked is the inverse of deletable.
		rcTO.setLocked(!rcPO.isDeletable());
		rcTO.setTestSuiteName(testSuiteName);
		rcTO.setTestSuiteId(testSuiteId);
		return rcTO;
	}

	/**
	 * Fills given configuration TO with data that are common for all executables configurations.
	 *
	 * @param configTO configuration TO to be filled. It may be usually top-level body TO.
	 * @param kind kind of configuration to be filled.
	 * @param configPO configuration PO containing data to be used.
	 */
	public static void fillConfigurationTO(ConfigurationTO configTO, ElementKind kind,XmVersionConfigPO configPO) {
		configTO.setType(kind);
		// The TO id is the id of the config's element, encoded as an element xml id.
		configTO.setId(IdUtil.asXML(configPO.getElement().getId()));
		configTO.setName(configPO.getName());
		configTO.setUuid(configPO.getUuid());
	}

	public static ModelDomainBrowserTO assembleDomainTOFrom(BrowserElementTO elem) {
		boolean canManage = AuthModelHolder.getAuthAccess().isManagable(IdUtil.asPO(elem.getId()));
		// Assumes elem is a ModelDomainBrowserTO. Any other type raises ClassCastException.
		ModelDomainBrowserTO domainTO = (ModelDomainBrowserTO) elem;
		domainTO.setCanManage(canManage);
		return domainTO;
	}

	/**
	 * Assembles ModelDomainBrowserTO
	 *
	 * @param domain
	 * @param baselineName  Name of baseline
	 * @param versionConfigApi
	 * @return A new ModelDomainBrowserTO if the domain exists and has a version.
	 *         null is returned otherwise.
	 */
	public static ModelDomainBrowserTO assembleDomainTOFrom(IElement domain, String baselineName, IVersionConfigAPI versionConfigApi) {
		if ((domain != null) && domain.hasVersion()) {
			// Manage rights are checked against the element's domain id.
			boolean canManage = AuthModelHolder.getAuthAccess().isManagable(domain.getDomainId());
			return new VCObjectTOAssembler(versionConfigApi).assembleModelDomainTO(domain, baselineName, canManage);
		}
		else
			return null; // no versioned domain available
	}

	/**
	 * Create a TO for a baseline
	 *
	 * @param picker Appropriate DomainBaseline
	 * @param branchName Appropriate branch name (can be given explicitly for
	 * frozen branches, where the picker points to a different branch than the
	 * version element instance itself
	 * @param domainPO Domain for which this baseline exists
	 * @return assembled baseline TO
	 */
	public static DomainBaselineBrowserTO assembleBaselineTO(
			XmVersionPickerPO picker, String branchName, XmElementVersionPO domainPO, FullnameTO fullname, boolean latestROFlag) {
		VersionPickerKind pickerKind = picker.getPickerKind();
		DomainBaselineBrowserTO vcBaselineTO = BrowserMeta.FACTORY.createDomainBaselineBrowserTO();
		vcBaselineTO.setType(ElementKind.DOMAIN_BASELINE);

		vcBaselineTO.setDomainId(IdUtil.asXML(picker.getDomainId()));
		vcBaselineTO.setDomainName(domainPO.getName());
		vcBaselineTO.setDomainType(domainPO.getElementKind());

		// latestROFlag changes the encoded id, so one picker yields separate ids for its read-only
		// and normal views.
		vcBaselineTO.setId(IdUtil.asXML(picker.getId(), latestROFlag));
		vcBaselineTO.setBaselineType(latestROFlag ? VersionPickerKind.LATEST_READONLY : pickerKind);
		// Only a LATEST picker that is not shown as read-only is writable.
		vcBaselineTO.setWritable(pickerKind == VersionPickerKind.LATEST && !latestROFlag);

		String baselineName = latestROFlag ?
				EnumPresentationUtil.getEnglishText(VersionPickerKind.LATEST_READONLY) : picker.getName();
		// For example, baseline "B1" on branch "main" is shown as "B1 [main]".
		vcBaselineTO.setName(String.format("%s [%s]", baselineName, branchName));
		// Locked is the inverse of the picker's visibility.
		vcBaselineTO.setLocked(!picker.isVisible());
		vcBaselineTO.setDomainFullname(fullname);
		return vcBaselineTO;
	}

	public static BackupBaselineBrowserTO assembleBackupBaselineTOFrom(XmVersionPickerPO picker) {
		BackupBaselineBrowserTO vcBaselineTO = BrowserMeta.FACTORY.createBackupBaselineBrowserTO();

		vcBaselineTO.setId(IdUtil.asXML(picker.getId()));
		vcBaselineTO.setName(picker.getName());
		vcBaselineTO.setType(ElementKind.BACKUP_BASELINE);
		vcBaselineTO.setBaselineType(picker.getPickerKind());
		return vcBaselineTO;
	}

	public static BranchBrowserTO assembleBranchTOFrom(XmVersionBranchPO branch, String domainName) {
		BranchBrowserTO vcBranch = BrowserMeta.FACTORY.createBranchBrowserTO();
		// The branch id uses branch encoding, while its domain id below uses element encoding.
		vcBranch.setId(IdUtilBranch.asXML(branch.getId()));
		vcBranch.setType(ElementKind.BRANCH);
		// A null or empty domainName gives the bare branch name.
		if ((domainName != null) && !domainName.isEmpty())
			vcBranch.setName(String.format("%s [%s]", branch.getName(), domainName));
		else
			vcBranch.setName(branch.getName());
		vcBranch.setDomainId(IdUtil.asXML(branch.getDomainId()));
		return vcBranch;
	}

	/**
	 * Assembles an AU subject TO
	 *
	 * @param subjectPO
	 *        a PO with data for subject
	 * @return
	 * 	  assembled TO containing PO's data
	 */
	public static BrowserObjectTO assembleSubjectTOFrom(XmAuthUserGroupOrCirclePO subjectPO)
	{
		AdminBrowserTO subjTO =
			AuthorizationObjectAssembler.assembleAUSubjectTO(subjectPO);
		return subjTO;
	}

}
