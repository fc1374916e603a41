/*
 * Turns persisted version configurations into transfer objects for the client, and wraps them in
 * container objects that also carry the referenced objects. The instance path takes a
 * VersionConfigData, builds one configuration line per list of domain picker mappings, and fills
 * each line with a domain TO and its direct and inherited baselines. The static path builds lines
 * from plain domain ids and fills in domains only. The inheritance methods build either a
 * recursive tree or a flat list of neighbouring configurations. The only state is the
 * VCObjectTOAssembler, which the instance path uses to build domain TOs.
 */
package de.vw.exam.server.bcf.modelling.toassembler;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.mc.VersionControlTOAssembler;
import de.vw.exam.server.bcf.modelling.util.MCUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.DomainPickerMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.VersionConfigData;
import de.vw.exam.server.bo.modelling.modelapi.api.model.ElementImpl;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.shared.ws1.base.ConfigurationTO;
import de.vw.exam.shared.ws1.base.DomainBaselineTO;
import de.vw.exam.shared.ws1.base.DomainRefBaselineTO;
import de.vw.exam.shared.ws1.base.ObjectTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserMeta;
import de.vw.exam.shared.ws1.browser.ConfigurationBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelDomainBrowserTO;
import de.vw.exam.shared.ws1.properties.PropertiesMeta;
import de.vw.exam.shared.ws1.properties.VCInheritanceTO;
import de.vw.exam.shared.ws1.vcontrol.MCConfigLineTO;
import de.vw.exam.shared.ws1.vcontrol.MCInheritanceTreeNodeTO;
import de.vw.exam.shared.ws1.vcontrol.MCModelConfigGroupTO;
import de.vw.exam.shared.ws1.vcontrol.MCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.MCReleaseConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.MCVersionConfigurationCTO;
import de.vw.exam.shared.ws1.vcontrol.MCVersionConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.VersionControlMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.EList;

/**
 * Assembler creates TO objects based on PO objects.
 *
 */
public class MCObjectTOAssembler {

	/**
	 * Created once in the constructor from the given version config API, and used only when a
	 * line's domain TO is built.
	 */
	private VCObjectTOAssembler vcObjectTOAssembler;

	public MCObjectTOAssembler(IVersionConfigAPI versionConfigApi) {
		vcObjectTOAssembler = new VCObjectTOAssembler(versionConfigApi);
	}

	/**
	 * Works in two steps: the configuration TO is built first, and then assembleModelConfigCTO
	 * collects every line's domain and baselines into the CTO's pool.
	 */
	public MCVersionConfigurationCTO assembleVersionConfigCTO(VersionConfigData configData, boolean canEdit) {
		MCVersionConfigurationTO mcTO = assembleVersionConfigTO(configData, canEdit);
		MCVersionConfigurationCTO mcCTO = assembleModelConfigCTO(mcTO);
		return mcCTO;
	}

	/**
	 * Creates TO objects for the specified domains.
	 * Baseline and inherited baseline is ignored here.
	 */
	public static MCVersionConfigurationCTO assembleConfigurationCTOFrom(XmVersionConfigPO mcPO, Set<Long> domainIds,
			IModelAPI modelApi, IVersionConfigAPI vcApi, boolean canEdit) {
		MCVersionConfigurationTO mcTO = assembleConfigurationTOFrom(mcPO, domainIds, modelApi, vcApi, canEdit);
		MCVersionConfigurationCTO mcCTO = assembleModelConfigCTO(mcTO);
		return mcCTO;
	}

	/**
	 * Each requested domain id yields one line that holds only a domain TO, and an empty id set
	 * yields a configuration with no lines. Baselines stay unset, and so does the latest-readonly
	 * flag, because assembleModelDomainTO is not used here. The session id is read once and reused
	 * for every newest-version lookup in the loop.
	 */
	public static MCVersionConfigurationTO assembleConfigurationTOFrom(XmVersionConfigPO mcPO, Set<Long> domainIds, IModelAPI modelApi,
			IVersionConfigAPI versionConfigApi, boolean canEdit) {
		MCVersionConfigurationTO vcTO = createMcVersionConfigurationTO(mcPO, canEdit);
		String sessionId = CallerContext.getCurrentSessionIdWithModel();
		for (Long domainId : domainIds) {
			boolean inherit = false;
			IElement domainElem = modelApi.getElementById(domainId, ElementKindUtil.MODEL_DOMAINS, inherit);

			// Use the element's own version if it has one, otherwise the newest version.
			IElementVersionPO domainElemVersion = domainElem.hasVersion() ? domainElem.getVersion() : versionConfigApi.getNewestElementVersion(
					sessionId, domainId);

			// Known domains are assembled to TOs. Baselines from real picker are not evaluated.
			MCConfigLineTO lineTO = VersionControlMeta.FACTORY.createMCConfigLineTO();
			lineTO.setDomain(VersionControlTOAssembler.assembleDomainTOFrom(new ElementImpl(domainElemVersion), null, versionConfigApi));
			vcTO.getLines().add(lineTO);
		}
		return vcTO;
	}

	/**
	 * Each config in the map is converted by VersionControlTOAssembler, and the results are put
	 * under the given group name in the order that call returns them.
	 */
	public static MCModelConfigGroupTO assembleModelConfigGroupTO(Map<XmVersionConfigPO, Boolean> configs, String name) {
		List<ModelConfigBrowserTO> modelConfigs = VersionControlTOAssembler.assembleModelConfigs(configs);
		MCModelConfigGroupTO groupTO = VersionControlMeta.FACTORY.createMCModelConfigGroupTO();
		groupTO.setName(name);
		groupTO.getConfigs().addAll(modelConfigs);
		return groupTO;
	}

	public MCVersionConfigurationTO assembleVersionConfigTO(VersionConfigData configData, boolean canEdit) {
		MCVersionConfigurationTO vcTO = createMcVersionConfigurationTO(configData.getConfig(), canEdit);
		// The map's keys are not used; each value list becomes one line, in the map's value
		// iteration order.
		for (List<DomainPickerMapping> m : configData.getClientRelevantMappings().values()) {
			MCConfigLineTO lineTO = assembleVersionConfigTOLine(configData, m);
			vcTO.getLines().add(lineTO);
		}
		return vcTO;
	}

	private MCConfigLineTO assembleVersionConfigTOLine(VersionConfigData configData, List<DomainPickerMapping> m) {
		// The position in the list carries the meaning: entry 0 is the direct mapping and entry 1
		// the inherited one, and later entries are never read. For example, a list of size 1 gives
		// a direct mapping only, while a list whose entry 0 is null falls back to entry 1 as the
		// effective mapping.
		DomainPickerMapping directMapping = m.size() > 0 ? m.get(0) : null;
		DomainPickerMapping inheritedMapping = m.size() > 1 ? m.get(1) : null;
		DomainPickerMapping effectiveMapping = directMapping != null ? directMapping : inheritedMapping;
		boolean isValid = directMapping != null || m.size() <= 2;
		// At least one of the first two entries must be a non-null mapping, because
		// effectiveMapping is dereferenced from here on.
		IElement effectiveDomain = configData.getDomainForPickerId(effectiveMapping.getPickerPOId());
		XmVersionPickerPO effectivePicker = effectiveMapping.getPicker();
		XmVersionBranchPO effectiveBranch = configData.getBranchWithId(effectivePicker.getTargetBranchId());
		// The name shown with the domain comes from the effective picker, so a line with only an
		// inherited mapping shows the inherited picker's name.
		String baselineName = effectivePicker.getName();

		// Manage rights are only queried for domains that carry a version; a domain without a
		// version is always reported as not manageable.
		boolean isCanManage = effectiveDomain.hasVersion() ? AuthModelHolder.getAuthAccess().isManagable(effectiveMapping.getDomainPOId())
				: false;
		ModelDomainBrowserTO vcDomain = vcObjectTOAssembler.assembleModelDomainTO(effectiveDomain, baselineName, isCanManage);

		DomainRefBaselineTO directBaseline = null;
		DomainBaselineTO to = null;
		// When a direct mapping exists, it is the effective mapping, so the effective picker,
		// domain and branch are the direct ones. The result must be a DomainRefBaselineTO at
		// runtime, because of the cast.
		if (directMapping != null) {
			directBaseline = (DomainRefBaselineTO) VCObjectTOAssembler.assembleBaselineTO(effectivePicker, effectiveDomain, effectiveBranch,
					effectiveMapping.isPickerWritable());
		}

		// The inherited baseline is built from the inherited mapping's own picker, domain and
		// target branch, not from the effective ones.
		if (inheritedMapping != null) {
			XmVersionPickerPO inhPicker = inheritedMapping.getPicker();
			IElement inhDomain = configData.getDomainForPickerId(inheritedMapping.getPickerPOId());
			XmVersionBranchPO inhBranch = configData.getBranchWithId(inhPicker.getTargetBranchId());
			to = (DomainBaselineTO) VCObjectTOAssembler.assembleBaselineTO(inhPicker, inhDomain, inhBranch, inheritedMapping.isPickerWritable());
		}

		// The inherited baseline is passed on as a DomainRefBaselineTO, so the cast only succeeds
		// if assembleBaselineTO returned that subtype.
		return assembleModelDomainTO(vcDomain, directBaseline, (DomainRefBaselineTO) to);
	}

	/**
	 * The latest-readonly flag of the line follows the direct baseline when there is one, and
	 * otherwise the inherited baseline.
	 */
	public static MCConfigLineTO assembleModelDomainTO(ModelDomainBrowserTO vcDomainTO, DomainRefBaselineTO baseline,
			DomainRefBaselineTO inheritedBaseline) {
		MCConfigLineTO lineTO = VersionControlMeta.FACTORY.createMCConfigLineTO();
		lineTO.setDomain(vcDomainTO);
		lineTO.setBaseline(baseline);
		lineTO.setInheritedBaseline(inheritedBaseline);

		// At least one of the two baselines must be non-null, because the chosen one is
		// dereferenced in setLatestReadonly.
		if (baseline != null) {
			setLatestReadonly(lineTO, baseline);
		} else {
			setLatestReadonly(lineTO, inheritedBaseline);
		}
		return lineTO;
	}

	/**
	 * The CTO keeps the configuration plus a pool that lists, for each line in order, its domain,
	 * its direct baseline and its inherited baseline. Null entries are skipped, so a line built
	 * from domain ids alone adds only its domain.
	 */
	public static MCVersionConfigurationCTO assembleModelConfigCTO(MCVersionConfigurationTO mcTO) {
		MCVersionConfigurationCTO mcCTO = VersionControlMeta.FACTORY.createMCVersionConfigurationCTO();
		mcCTO.setConfig(mcTO);

		// Fill ContainedObjectPool:
		EList<ObjectTO> containedObjects = mcCTO.getContainedObjectsPool();
		for (MCConfigLineTO lineTO : mcTO.getLines()) {
			ModelDomainBrowserTO vcDom = lineTO.getDomain();
			if (vcDom != null) {
				containedObjects.add(vcDom);
			}
			DomainRefBaselineTO bl = lineTO.getBaseline();
			if (bl != null) {
				containedObjects.add(bl);
			}
			bl = lineTO.getInheritedBaseline();
			if (bl != null) {
				containedObjects.add(bl);
			}

		}

		return mcCTO;
	}

	/**
	 * Each configuration returned by loadNextLevelConfigs gets its own subtree in the same
	 * direction. The recursion stops where that call returns an empty list, so the depth of the
	 * tree equals the longest chain of configurations it reports.
	 */
	public static MCInheritanceTreeNodeTO assembleInheritanceTreeNodeTO(boolean isIncoming, XmVersionConfigPO vcPO, IVersionConfigAPI vcApi) {
		MCInheritanceTreeNodeTO inheritanceTreeNodeTO = VersionControlMeta.FACTORY.createMCInheritanceTreeNodeTO();
		inheritanceTreeNodeTO.setType(ElementKind.MODEL_CONFIGURATION);
		setIdUuidNameAndVisible(vcApi, vcPO, inheritanceTreeNodeTO);

		List<XmVersionConfigPO> nextLevelConfigs = MCUtil.loadNextLevelConfigs(isIncoming, vcPO, vcApi);
		List<MCInheritanceTreeNodeTO> nextLevel = new ArrayList<MCInheritanceTreeNodeTO>();
		for (XmVersionConfigPO configPO : nextLevelConfigs) {
			nextLevel.add(assembleInheritanceTreeNodeTO(isIncoming, configPO, vcApi));
		}
		inheritanceTreeNodeTO.getNextLevel().addAll(nextLevel);
		return inheritanceTreeNodeTO;
	}

	/**
	 * Builds a flat list with one browser TO per configuration, in collection order. Release
	 * configurations get a release browser TO; every other kind, including non-versioned ones,
	 * gets a model config browser TO.
	 */
	public static VCInheritanceTO assembleInheritanceTO(Collection<XmVersionConfigPO> mcPOs, boolean incomingDirection, IVersionConfigAPI vcApi) {
		VCInheritanceTO inhTO = PropertiesMeta.FACTORY.createVCInheritanceTO();
		inhTO.setIncoming(incomingDirection);
		for (XmVersionConfigPO vcPO : mcPOs) {
			// Create TO for release or model config.
			ConfigurationBrowserTO confTO = null;
			if (VersionConfigKind.RELEASE_CONFIG == vcPO.getConfigKind()) {
				confTO = BrowserMeta.FACTORY.createReleaseConfigBrowserTO();
				confTO.setType(ElementKind.RELEASE_CONFIGURATION);
			} else {
				confTO = BrowserMeta.FACTORY.createModelConfigBrowserTO();
				confTO.setType(ElementKind.MODEL_CONFIGURATION);
			}
			setIdUuidNameAndVisible(vcApi, vcPO, confTO);
			inhTO.getReferenced().add(confTO);
		}
		return inhTO;
	}

	/**
	 * A configuration that is not visible to the current session gets its XML id as its name
	 * instead of its real name. Such a TO therefore carries the id in both the name and the id
	 * field, and the visible flag tells the two cases apart.
	 */
	private static void setIdUuidNameAndVisible(IVersionConfigAPI vcApi, XmVersionConfigPO vcPO, ConfigurationTO confTO) {
		// Set visible flag and name (the id instead of the name for invisible configs).
		boolean visible = vcApi.isVisibleConfig(CallerContext.getSessionIdWithModel(), IdUtilPO.asPO(vcPO), false);
		if (!visible) {
			confTO.setName(IdUtilPO.asXML(vcPO));
		} else {
			confTO.setName(vcPO.getName());
		}
		confTO.setVisible(visible);

		confTO.setId(IdUtilPO.asXML(vcPO));
		confTO.setUuid(vcPO.getUuid());
	}

	/**
	 * LATEST_READONLY maps to TRUE and LATEST maps to FALSE. Any other picker kind leaves the flag
	 * null, so the flag only has a value for the two "latest" kinds.
	 */
	private static void setLatestReadonly(MCConfigLineTO lineTO, DomainRefBaselineTO baseline) {
		VersionPickerKind baselineType = baseline.getBaselineType();
		if (VersionPickerKind.LATEST_READONLY == baselineType) {
			lineTO.setLatestReadOnly(BooleanOrNull.TRUE);
		} else if (VersionPickerKind.LATEST == baselineType) {
			lineTO.setLatestReadOnly(BooleanOrNull.FALSE);
		} else {
			lineTO.setLatestReadOnly(null);
		}
	}

	/**
	 * NON_VERSIONED and MODEL_CONFIG both produce a model configuration TO that carries the edit
	 * flag and the lock version. A release configuration TO gets neither, and any other kind
	 * raises IllegalStateException with the kind's name.
	 */
	private static MCVersionConfigurationTO createMcVersionConfigurationTO(XmVersionConfigPO vcPO, boolean canEdit)
			throws IllegalStateException {
		MCVersionConfigurationTO vcTO;
		switch (vcPO.getConfigKind()) {
		case NON_VERSIONED:
		case MODEL_CONFIG:
			MCModelConfigurationTO mcTO = VersionControlMeta.FACTORY.createMCModelConfigurationTO();
			mcTO.setCanEdit(canEdit);
			mcTO.setLockVersion(vcPO.getLockv());
			vcTO = mcTO;
			vcTO.setType(ElementKind.MODEL_CONFIGURATION);
			break;
		case RELEASE_CONFIG:
			MCReleaseConfigurationTO rcTO = VersionControlMeta.FACTORY.createMCReleaseConfigurationTO();
			vcTO = rcTO;
			vcTO.setType(ElementKind.RELEASE_CONFIGURATION);
			break;
		default:
			throw new IllegalStateException("Unbekannte VersionConfigKind: " + vcPO.getConfigKind().getName());
		}

		// The id comes from the configuration's element id, whereas setIdUuidNameAndVisible
		// derives it from the configuration PO itself.
		vcTO.setId(IdUtil.asXML(vcPO.getElement().getId()));
		vcTO.setName(vcPO.getName());
		vcTO.setUuid(vcPO.getUuid());
		return vcTO;
	}

}
