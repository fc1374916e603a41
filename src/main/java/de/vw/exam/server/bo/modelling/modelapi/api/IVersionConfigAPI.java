package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.bo.modelling.modelapi.api.change.ModelDomainData;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.VersionConfigData;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmModelDomainRelationPO;
import de.vw.exam.server.data.design.po.structure.XmVersionBranchPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickedElementPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdUserElementRelation;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TestCaseState;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Version control of the current model: version configurations (model and release
 * configurations) with their lines and base configurations, version pickers (the system pickers
 * latest, latest published, latest read-only and non versioned, and the domain, release and backup
 * baselines), the elements they pick, branches, and the element versions themselves.
 * <p>
 * Every method works on the current entity manager of the given session id with model. Methods
 * named <code>get...</code> throw a NonExistentElementException (or NonExistentObjectException)
 * when the object does not exist; <code>find...</code> methods return <code>null</code> or leave it
 * out. Returned lists, sets and maps are modifiable.
 */
public interface IVersionConfigAPI {

	// ---------------------------------------------------------------------------------------------
	// Version configurations

	/**
	 * @return the configuration
	 */
	XmVersionConfigPO getVersionConfig(String sessionId, Long configId);

	/**
	 * @return the configuration or <code>null</code>
	 */
	XmVersionConfigPO findVersionConfig(String sessionId, Long configId);

	/**
	 * @return the existing configurations of the ids, in the order of the ids
	 */
	List<XmVersionConfigPO> getVersionConfigs(String sessionId, Collection<Long> configIds);

	/**
	 * @return id to configuration, for the ids that exist
	 */
	Map<Long, XmVersionConfigPO> findVersionConfigs(String sessionId, Collection<Long> configIds);

	/**
	 * Finds configurations by the subjects holding rights on them.
	 *
	 * @param parentSubjectIds only configurations on which one of these subjects holds a right;
	 *            <code>null</code> for all configurations
	 * @param subjectIds only configurations visible for one of these subjects (the memberships of
	 *            a user); <code>null</code> for no restriction
	 * @return configuration to whether the subjects may manage it (<code>null</code> when no
	 *         subjects are given)
	 */
	Map<XmVersionConfigPO, Boolean> findVersionConfigs(String sessionId, Set<Integer> parentSubjectIds,
			Set<Integer> subjectIds);

	/**
	 * @return ids of the configurations of the kinds
	 */
	List<Long> getVersionConfigIDs(String sessionId, Collection<VersionConfigKind> configKinds);

	/**
	 * @return name to id of the configurations with one of the names
	 */
	Map<String, Long> findVersionConfigIdsByNames(String sessionId, Collection<String> names);

	/**
	 * @return UUID to id of the configurations with one of the UUIDs
	 */
	Map<String, Long> findVersionConfigIdsByUuids(String sessionId, Collection<String> uuids);

	/**
	 * @return ids of the configurations last written by the user (full name)
	 */
	Collection<Long> getVersionConfigByLastWriteBy(String sessionId, String userFullName);

	/**
	 * @return the release configurations of the test suite (XML id)
	 */
	List<XmVersionConfigPO> findReleaseConfigs(String sessionId, String testSuiteXmlId);

	/**
	 * @param includeDeleted whether test suites deleted in the current configuration count as well
	 * @return the test suites of the model domain that release configurations were made for
	 */
	Collection<IElement> findTestSuitesWithReleaseConfigs(String sessionId, Long domainId, boolean includeDeleted);

	/**
	 * @return whether the current user may see (<code>writeAccess</code> false) or manage
	 *         (<code>writeAccess</code> true) the configuration
	 */
	boolean isVisibleConfig(String sessionId, Long configId, boolean writeAccess);

	/**
	 * Loads a configuration with its direct and inherited domain picker mappings.
	 *
	 * @throws de.vw.exam.server.shared.common.exception.NonExistentElementException if it does not
	 *             exist
	 */
	VersionConfigData loadVersionConfiguration(String sessionId, Long configId);

	/**
	 * Like {@link #loadVersionConfiguration(String, Long)}, plus the domains and branches of all
	 * pickers.
	 */
	VersionConfigData loadFullVersionConfiguration(String sessionId, Long configId);

	/**
	 * @param domainToPicker model domain to the picker a configuration uses for it
	 * @return the domains together with all domains they use (their domain relations, as the
	 *         pickers define them), transitively
	 */
	Set<Long> findReferencedModelDomainIds(String sessionId, Map<Long, Long> domainToPicker);

	/**
	 * @return the pickers the configuration uses: its own lines, and for the other domains those it
	 *         inherits from its base configurations
	 */
	Set<XmVersionPickerPO> getEffectiveVersionPickersForConfig(String sessionId, Long configId);

	/**
	 * @return the union of the effective pickers of the configurations
	 */
	Set<XmVersionPickerPO> getEffectiveVersionPickersForConfigs(String sessionId, Collection<Long> configIds);

	/**
	 * @return the lines of the configuration
	 */
	List<XmVersionConfigLinePO> getConfigLinesForConfig(String sessionId, long configId);

	/**
	 * Stores new lines; each line gets the next free local id of its configuration.
	 */
	void createConfigLines(String sessionId, List<XmVersionConfigLinePO> configLines);

	/**
	 * Removes the lines of the configuration that use one of the pickers.
	 */
	void deleteConfigLines(String sessionId, Long configId, List<Long> pickerIds);

	/**
	 * Deletes a model or release configuration with its lines, base relations and rights; the
	 * release baselines of a release configuration that no other configuration uses go with it.
	 */
	void deleteModelConfiguration(String sessionId, XmVersionConfigPO config);

	/**
	 * @return ids of the configurations the configuration is directly based on
	 */
	List<Long> findBaseVersionConfigIds(String sessionId, Long configId);

	/**
	 * @return ids of the configurations directly based on the configuration
	 */
	Collection<Long> findDerivedVersionConfigIds(String sessionId, Long configId);

	/**
	 * @return ids of all configurations based on the configuration, directly or not
	 */
	Set<Long> findDescendantVersionConfigIds(String sessionId, Long configId);

	/**
	 * Checks that the configuration may be based on the given configurations (they exist, are model
	 * configurations and are not based on the configuration themselves).
	 */
	void checkVersionConfigRelations(String sessionId, Long configId, Set<Long> baseConfigIds);

	/**
	 * Checks that none of the base configurations (nor their bases) uses a latest picker.
	 *
	 * @param configName name of the configuration to report
	 */
	void checkBaseConfigForLatestPickers(String sessionId, String configName, Collection<Long> baseConfigIds);

	/**
	 * Removes and adds base configurations of the configuration.
	 */
	void saveVersionControlBases(String sessionId, Long configId, Set<Long> basesToDelete, Set<Long> basesToCreate);

	/**
	 * @param subjectKind only subjects of this kind (user, user group or user circle);
	 *            <code>null</code> for all
	 * @param memberOnly only subjects the current user is or belongs to
	 * @return subject id to whether it may manage the configuration, for the subjects holding a
	 *         right on it
	 */
	Map<Integer, Boolean> findVersionConfigSubjectIds(String sessionId, Long configId, ElementKind subjectKind,
			boolean memberOnly);

	/**
	 * Stores new rights and removes rights on configurations.
	 */
	void updateModelConfigurationRights(String sessionId, List<XmAuthRelUser2ElementPO> toCreate,
			List<IdUserElementRelation> toRemove);

	/**
	 * Starts a RebuildAll of the configuration in the host generator, when one is deployed.
	 */
	void triggerRebuildAll(String sessionId, Long configId);

	/**
	 * Copies the model problems the current model configuration has for the elements to the
	 * (release) configuration.
	 */
	void cloneCurrentProblems(String sessionId, Long configId, Set<Long> elementIds);

	// ---------------------------------------------------------------------------------------------
	// Configurations using pickers

	/**
	 * @return ids of the configurations with a line using the picker
	 */
	Collection<Long> getVersionConfigContainingPickerId(String sessionId, long pickerId);

	/**
	 * @return ids of the configurations with a line using one of the pickers
	 */
	Set<Long> getVersionConfigContainingPickerIds(String sessionId, Set<Long> pickerIds);

	/**
	 * @param writable only lines with this writable flag; <code>null</code> for all
	 * @param inherited whether configurations inheriting such a line from a base count as well
	 * @return ids of the configurations using one of the pickers
	 */
	Set<Long> getVersionConfigsContainingPickerIds(String sessionId, Collection<Long> pickerIds, Boolean writable,
			boolean inherited);

	/**
	 * @param inherited whether configurations inheriting such a picker from a base count as well
	 * @return ids of the configurations using a picker targeting the branch
	 */
	List<Long> findVersionConfigIdsUsingBranch(String sessionId, Integer branchId, boolean inherited);

	/**
	 * @return the configurations using the picker in a writable line
	 */
	List<XmVersionConfigPO> getVersionConfigUsingWritablePicker(String sessionId, long pickerId);

	// ---------------------------------------------------------------------------------------------
	// Version pickers

	/**
	 * @return the system picker (latest, latest published, latest read-only) of the branch
	 */
	XmVersionPickerPO getVersionPicker(String sessionId, int branchId, VersionPickerKind pickerKind);

	/**
	 * @return the picker
	 */
	XmVersionPickerPO getVersionPicker(String sessionId, Long pickerId);

	/**
	 * @return id to picker, for the ids that exist
	 */
	Map<Long, XmVersionPickerPO> findVersionPickers(String sessionId, Collection<Long> pickerIds);

	/**
	 * @param sessionIdOrModelId session id with model or plain model id
	 * @return the pickers of the kind on the branches with the name
	 */
	List<XmVersionPickerPO> findVersionPicker(String sessionIdOrModelId, String branchName, VersionPickerKind pickerKind);

	/**
	 * @return UUID to id of the pickers with one of the UUIDs
	 */
	Map<String, Long> findVersionPickerIdsByUuids(String sessionId, Collection<String> uuids);

	/**
	 * @param pickerKinds accepted kinds, <code>null</code> for all
	 * @param visibleOnly whether only visible (not locked) pickers are returned
	 * @return the pickers of the model domain
	 */
	List<XmVersionPickerPO> getVersionPickers(String sessionId, Long domainId, Collection<VersionPickerKind> pickerKinds,
			boolean visibleOnly);

	/**
	 * @return the pickers of the model domains
	 * @see #getVersionPickers(String, Long, Collection, boolean)
	 */
	List<XmVersionPickerPO> getVersionPickers(String sessionId, Collection<Long> domainIds,
			Collection<VersionPickerKind> pickerKinds, boolean visibleOnly);

	/**
	 * @param pickerKinds accepted kinds, <code>null</code> for all
	 * @param visible only pickers with this visible flag, <code>null</code> for all
	 * @return the pickers targeting the branch
	 */
	List<XmVersionPickerPO> getVersionPickers(String sessionId, Integer branchId, Collection<VersionPickerKind> pickerKinds,
			Boolean visible);

	/**
	 * @return ids of the pickers picking the element version
	 */
	List<Long> getVersionPickersByElementVersionId(String sessionId, IdObjBranchVersion versionId);

	/**
	 * @return the picker of the release configuration that picks the element, <code>null</code> if
	 *         none does
	 */
	Long getReleaseElementPickerId(String sessionId, Long elementId, Long releaseConfigId);

	/**
	 * Deletes a domain or backup baseline with its picked elements.
	 */
	void deleteBaseline(String sessionId, XmVersionPickerPO baseline);

	/**
	 * Makes the target picker pick the versions the source picker picks.
	 *
	 * @param elementIds only these elements; <code>null</code> for all elements of the source
	 */
	void copyPickedElementVersions(String sessionId, long sourcePickerId, long targetPickerId,
			Collection<Long> elementIds);

	/**
	 * Compares the versions two pickers pick for the elements.
	 */
	PickedElementComparison comparePickedElementVersions(String sessionId, long firstPickerId, long secondPickerId,
			Collection<Long> elementIds);

	/**
	 * @return ids of the elements whose latest version differs from the latest published one of the
	 *         same branch
	 */
	Collection<Long> compareLatest(String sessionId, Collection<? extends IElementVersionPO> elementVersions);

	/**
	 * @param includeDeleted whether pickings marked deleted are returned
	 * @return the picking of the element by the picker, <code>null</code> if there is none
	 */
	XmVersionPickedElementPO findVersionPickedElement(String sessionId, Long elementId, Long pickerId,
			boolean includeDeleted);

	/**
	 * @return element id to its picking by the picker
	 */
	Map<Long, XmVersionPickedElementPO> findVersionPickedElementsMap(String sessionId, Collection<Long> elementIds,
			Long pickerId, boolean includeDeleted);

	/**
	 * @return all pickings of the element
	 */
	List<XmVersionPickedElementPO> findVersionPickedElements(String sessionId, Long elementId, boolean includeDeleted);

	/**
	 * @return element version to the pickings of it
	 */
	Map<IdObjBranchVersion, List<XmVersionPickedElementPO>> findVersionPickedElements(String sessionId,
			List<IdObjBranchVersion> versionIds, boolean includeDeleted);

	/**
	 * Copies a picker-independent domain relation for the picker (not yet stored).
	 */
	XmModelDomainRelationPO createPickerSpecificDomRelation(String sessionId, long pickerId,
			XmModelDomainRelationPO relation);

	// ---------------------------------------------------------------------------------------------
	// Branches

	/**
	 * @return the branch or <code>null</code>
	 */
	XmVersionBranchPO findBranch(String sessionId, int branchId);

	/**
	 * @return the branch
	 */
	XmVersionBranchPO getBranch(String sessionId, int branchId);

	/**
	 * @return id to branch, for the ids that exist
	 */
	Map<Integer, XmVersionBranchPO> findBranches(String sessionId, Collection<Integer> branchIds);

	/**
	 * @return the branches of the model domain
	 */
	List<XmVersionBranchPO> getDomainBranches(String sessionId, Long domainId);

	/**
	 * @return domain id to the ids of its branches, for the domains that exist
	 */
	Map<Long, List<Integer>> getDomainBranchIds(String sessionId, Collection<Long> domainIds);

	/**
	 * Deletes a branch with its pickers and the element versions only it holds.
	 */
	void deleteBranch(String sessionId, int branchId);

	// ---------------------------------------------------------------------------------------------
	// Element versions

	/**
	 * @return the newest version of the element (any branch)
	 */
	XmElementVersionPO getNewestElementVersion(String sessionId, Long elementId);

	/**
	 * @return the newest version of the element or <code>null</code>
	 */
	XmElementVersionPO findNewestElementVersion(String sessionId, Long elementId);

	/**
	 * @return the newest versions of the existing elements
	 */
	List<XmElementVersionPO> findNewestElementVersion(String sessionId, Collection<Long> elementIds);

	/**
	 * @return all versions of the element
	 */
	List<XmElementVersionPO> getVersions(String sessionId, Long elementId);

	/**
	 * @return one version (the newest) of every element of the kinds
	 */
	List<IdObjBranchVersion> findAllIdsByKind(String sessionId, Collection<ElementKind> elementKinds);

	/**
	 * @return the version the picker picks of the element, <code>null</code> if it picks none, it
	 *         is deleted there (unless <code>includeDeleted</code>) or of another kind
	 */
	XmElementVersionPO findElementVersionPOByVersionPicker(String sessionId, Long elementId, Long pickerId,
			Collection<ElementKind> elementKinds, boolean includeDeleted);

	/**
	 * @return the element version or <code>null</code> (also when of another kind)
	 */
	XmElementVersionPO findElementVersionPOByIdVersion(String sessionId, IdObjBranchVersion versionId,
			Collection<ElementKind> elementKinds);

	/**
	 * @return version id to element version, for the existing ones of the kinds
	 */
	Map<IdObjBranchVersion, XmElementVersionPO> findElementVersionPOByIdVersions(String sessionId,
			Collection<IdObjBranchVersion> versionIds, Collection<ElementKind> elementKinds);

	/**
	 * @return the element in the version
	 */
	IElement getElementByIdVersion(String sessionId, IdObjBranchVersion versionId, Collection<ElementKind> elementKinds,
			boolean loadDetail);

	/**
	 * @return element id to the element in the version, for the existing ones
	 */
	Map<Long, IElement> getElementsByIdVersions(String sessionId, Collection<IdObjBranchVersion> versionIds,
			Collection<ElementKind> elementKinds, boolean loadDetail);

	/**
	 * @return version id to the element in the version, for the existing ones
	 */
	Map<IdObjBranchVersion, IElement> findElementsByIdVersions(String sessionId, Collection<IdObjBranchVersion> versionIds,
			Collection<ElementKind> elementKinds, boolean loadDetail);

	/**
	 * @param includeStartElements whether the start elements are part of the result
	 * @param pickerIds the pickers through which the elements are seen
	 * @return the elements contained (transitively) in the start elements, as picked
	 */
	List<IdObjBranchVersion> getContainedPOs(String sessionId, Collection<Long> startIds,
			Collection<ElementKind> elementKinds, boolean includeStartElements, Collection<Long> pickerIds);

	/**
	 * @param relationKinds accepted kinds, <code>null</code> for all
	 * @return the relations going out from the element version
	 */
	List<XmElementRelationPO> findRelationsFrom(String sessionId, IdObjBranchVersion versionId,
			Collection<RelationKind> relationKinds);

	/**
	 * @return for each element the branch it is changed on in the current configuration
	 */
	Collection<IdObjBranch> getIdObjBranch(String sessionId, Collection<Long> elementIds);

	/**
	 * Copies an element version (with detail and outgoing relations) to a new version.
	 *
	 * @return the new version
	 */
	XmElementVersionPO duplicateElementVersionWithRelations(String sessionId, IdObjBranchVersion sourceVersionId,
			ElementKind elementKind, int newVersionId, int targetBranchId);

	/**
	 * Deletes an element version with its detail and outgoing relations.
	 */
	void deleteElementVersionWithRelations(String sessionId, IdObjBranchVersion versionId, ElementKind elementKind);

	/**
	 * Makes sure the current latest picker has a version of its own of the element before its
	 * relations change (a version other pickers share is copied to a new one first).
	 *
	 * @param relations relations of the element to move along to a new version
	 * @param relationsToAdd relations to store afterwards on the element's version, may be
	 *            <code>null</code>
	 */
	void prepareElementRelationChange(String sessionId, IElement element, List<XmElementRelationPO> relations,
			List<XmElementRelationPO> relationsToAdd);

	/**
	 * Sets the state of test cases directly on their (baselined) versions.
	 */
	void setTestCaseState(String sessionId, List<IElementVersionPO> testCaseVersions, TestCaseState state);

	// ---------------------------------------------------------------------------------------------
	// Model domains, saving

	/**
	 * Creates new model domains (element, branch Main, system pickers, rights, circles, domain
	 * relations) and adds them to the current model configuration.
	 *
	 * @return the new domains
	 */
	List<IElement> saveModelDomains(String sessionId, List<ModelDomainData> domains, ParentHierarchy parentHierarchy);

	/**
	 * Like {@link #saveModelDomains(String, List, ParentHierarchy)}, for domains created by an
	 * import (the importing user needs no rights on the parent package).
	 */
	List<IElement> saveModelDomainsOnImport(String sessionId, List<ModelDomainData> domains,
			ParentHierarchy parentHierarchy);

	/**
	 * Makes a package outside every model domain a new model domain of the given kind, with
	 * everything it contains (branch Main, system pickers picking version 1 of each element there,
	 * a line in the current model configuration, as for a new domain); the given versions are no
	 * longer picked and go.
	 *
	 * @param versions the versions of the package (first) and of the elements it contains
	 * @return the domain
	 */
	IElement convertToModelDomain(String sessionId, List<IdObjBranchVersion> versions, ElementKind domainKind);

	/**
	 * Deletes model domains with all their elements, versions, branches and pickers.
	 */
	void deleteModelDomains(String sessionId, List<Long> domainIds);

	/**
	 * Stores new or changed version control objects (elements, configurations, lines, base
	 * relations, pickers, picked elements, branches, domain relations, rights) in the given order.
	 */
	void saveVersionControlObjects(String sessionId, Object... objects);

	/**
	 * @see #saveVersionControlObjects(String, Object...)
	 */
	void saveVersionControlObjects(String sessionId, Collection<?> objects);
}
