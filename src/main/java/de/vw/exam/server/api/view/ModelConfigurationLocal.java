/*
 * Declares model-configuration operations, each taking the session id first. They cover browsing
 * children, branches, baselines, configurations, test suites and parents, and creating, deleting
 * and renaming objects. They also load, save and auto-fill configurations and provide load and
 * save pairs for rights, relation and detail properties. Baselines and release configs can be
 * locked. createVCObjects and deleteVCObjects each come as an int-returning form and a void form
 * that adds an IJobProgressMonitor. Several flags are BooleanOrNull rather than a primitive
 * boolean.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.ws1.base.TestCaseSyncInfoTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.BrowserObjectTO;
import de.vw.exam.shared.ws1.browser.ConfigurationBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.ModelDomainBrowserTO;
import de.vw.exam.shared.ws1.browser.ReleaseConfigBrowserTO;
import de.vw.exam.shared.ws1.browser.TestSuiteBrowserTO;
import de.vw.exam.shared.ws1.properties.VCConfigInheritancePropertiesTO;
import de.vw.exam.shared.ws1.properties.VCRightsPropertiesTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.CreateVCObjectTO;
import de.vw.exam.shared.ws1.vcontrol.MCInheritanceTreeCTO;
import de.vw.exam.shared.ws1.vcontrol.MCModelConfigGroupTO;
import de.vw.exam.shared.ws1.vcontrol.MCModelConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.MCVersionConfigurationCTO;
import de.vw.exam.shared.ws1.vcontrol.MCVersionConfigurationTO;
import de.vw.exam.shared.ws1.vcontrol.VCBranchBaselinesTO;
import de.vw.exam.shared.ws1.vcontrol.VCDetailPropertiesTO;
import de.vw.exam.shared.ws1.vcontrol.VCDomainBranchesTO;

import java.util.List;

/**
 * Local view of {@code modul.mc.ModelConfigurationSessionFacade}: the operations its clients call.
 */
public interface ModelConfigurationLocal {

	/**
	 * memberOnly is a BooleanOrNull and includedTypes a list of ElementKind values, both passed
	 * with the parent object id.
	 */
	List<BrowserObjectTO> getMCChildren(String sessionId, String objectId, BooleanOrNull memberOnly, List<ElementKind> includedTypes);

	List<VCDomainBranchesTO> getBranches(String sessionId, List<String> domainId);

	/**
	 * Takes a list of branch ids, an MCVersionConfigurationTO and a BooleanOrNull showLocked, and
	 * returns VCBranchBaselinesTO values.
	 */
	List<VCBranchBaselinesTO> getBaselines(String sessionId, List<String> branchId, MCVersionConfigurationTO config, BooleanOrNull showLocked);

	/**
	 * Takes one baseline id and a BooleanOrNull and returns nothing, unlike
	 * setReleaseConfigLocked, which returns a BooleanOrNull.
	 */
	void setBaselineLocked(String sessionId, String baselineId, BooleanOrNull visible);

	int createVCObjects(String sessionId, List<CreateVCObjectTO> newObjects);

	void createVCObjects(String sessionId, List<CreateVCObjectTO> newObjects, IJobProgressMonitor monitor);

	int deleteVCObjects(String sessionId, List<String> objectIds);

	void deleteVCObjects(String sessionId, List<String> objectIds, IJobProgressMonitor monitor);

	String renameVCObject(String sessionId, String newName, String toRename);

	/**
	 * load returns an MCVersionConfigurationCTO, but save takes an MCModelConfigurationTO and
	 * returns an int.
	 */
	MCVersionConfigurationCTO load(String sessionId, String configId);

	int save(String sessionId, MCModelConfigurationTO config);

	/**
	 * Takes an MCVersionConfigurationTO and returns an MCVersionConfigurationCTO, the type that
	 * load returns.
	 */
	MCVersionConfigurationCTO autoFillModelConfiguration(String sessionId, MCVersionConfigurationTO config);

	List<TestSuiteBrowserTO> getAllTestSuitesWithReleaseConfigs(String sessionId, String domainId);

	List<ReleaseConfigBrowserTO> getAllReleaseConfigs(String sessionId, String testSuiteId);

	/**
	 * count is an int passed before the test suite id.
	 */
	List<ReleaseConfigBrowserTO> getLatestReleaseConfigs(String sessionId, int count, String testSuiteId);

	List<ConfigurationBrowserTO> findConfigByUuid(String sessionId, List<String> uuid);

	VCRightsPropertiesTO loadRightsProperties(String sessionId, String config);

	VCRightsPropertiesTO saveRightsProperties(String sessionId, VCRightsPropertiesTO properties);

	VCConfigInheritancePropertiesTO loadRelationProperties(String sessionId, String config);

	VCConfigInheritancePropertiesTO saveRelationProperties(String sessionId, VCConfigInheritancePropertiesTO properties);

	/**
	 * incoming is a BooleanOrNull placed before the object id, in the same order as
	 * getInheritanceTree and getDependencyTree in ModelerLocal.
	 */
	MCInheritanceTreeCTO getMCInheritanceTree(String sessionId, BooleanOrNull incoming, String objectId);

	List<String> getPickersForConfig(String sessionId, List<String> configUuids);

	VCDetailPropertiesTO loadDetailPropertiesTO(String sessionId, String configDetailsId);

	/**
	 * Takes and returns VCDetailPropertiesTO, the same type that loadDetailPropertiesTO returns.
	 */
	VCDetailPropertiesTO saveDetailPropertiesTO(String sessionId, VCDetailPropertiesTO detailProperties);

	List<MCModelConfigGroupTO> getAllModelConfigs(String sessionId);

	List<ModelDomainBrowserTO> getMissingModelDomains(String sessionId, String configId);

	void updateGroupAssignment(String sessionId, List<ModelConfigBrowserTO> config);

	/**
	 * Both saveAs methods return an int. This one takes a release config id and a
	 * CreateVCModelConfigurationTO; saveAsModelDomainBaseline takes a release picker id, a name
	 * and a description.
	 */
	int saveAsModelConfiguration(String sessionId, String releaseConfigId, CreateVCModelConfigurationTO createVCModelConfigurationTO);

	int saveAsModelDomainBaseline(String sessionId, String releasePickerId, String name, String description);

	/**
	 * Takes a BooleanOrNull and returns one.
	 */
	BooleanOrNull setReleaseConfigLocked(String sessionId, String configId, BooleanOrNull locked);

	List<TestCaseSyncInfoTO> getTestCaseSyncInfoForReleaseConfig(String sessionId, String releaseConfigId);

	BrowserObjectTO getParent(String sessionId, String id);
}
