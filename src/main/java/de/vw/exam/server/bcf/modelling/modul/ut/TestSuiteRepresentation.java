/*
 * Builds the wanted state of one named test suite in a package, together with its test groups and
 * the calls inside them, and then reports how that state differs from what is stored. The
 * constructor finds the suite by name among the package's suites. If it exists, the constructor
 * loads the suite's inheritance and default-system-configuration relations and its child groups;
 * if not, it creates a fresh suite PO. Callers then register groups, calls, metadata,
 * descriptions, parent suites and system configurations, and may prune or sort calls. Afterwards
 * the get methods return what to create, delete or modify. Name-keyed group maps and target-keyed
 * relation maps hold the existing and the requested state side by side, and getElementsToModify
 * behaves differently once sort has run.
 */
package de.vw.exam.server.bcf.modelling.modul.ut;

import de.vw.exam.server.bcf.modelling.create.TestGroupPOCreator;
import de.vw.exam.server.bcf.modelling.create.TestSuitePOCreator;
import de.vw.exam.server.bcf.modelling.create.factories.CreateElementManager;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.data.design.po.testexecution.XmTestGroupPO;
import de.vw.exam.server.data.design.po.testexecution.XmTestSuitePO;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.tg.TGCalledSO;
import de.vw.exam.server.data.design.so.tg.TGGroupSO;
import de.vw.exam.server.data.design.so.tg.TgMeta;
import de.vw.exam.server.data.design.so.tu.TUMetaDataEntrySO;
import de.vw.exam.server.data.design.so.tu.TUMetaDataSO;
import de.vw.exam.server.data.design.so.tu.TuMeta;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.NonExistentVersionException;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TestGroupType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateTestGroupTO;
import de.vw.exam.shared.ws1.create.CreateTestSuiteTO;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * Collects the requested changes for one test suite across many calls and derives create, modify
 * and delete sets by comparing the name-keyed and target-keyed maps below.
 */
public class TestSuiteRepresentation extends ElementTOAssembler {
    /**
     * True when the constructor found a suite with the given name in the package. It then decides
     * whether the suite PO is created or modified.
     */
    private boolean isPersistent;
    /**
     * Set only by sort. Once it is set, getElementsToModify checks every existing group, not just
     * the used ones, because sorting rewrites the call order of all existing groups.
     */
    private boolean wasSorted;
    private XmTestSuitePO testSuitePO;
    private IFullNameFetcher fullName;

    /**
     * Groups already stored under the suite when it was loaded, keyed by group name. This map
     * stays empty for a new suite.
     */
    private final Map<String, XmTestGroupPO> nameToExistingGroup = new HashMap<>();
    /**
     * Groups requested in this run, keyed by name. Insertion order is kept, so create and modify
     * lists follow the order of addTestGroup calls.
     */
    private final Map<String, XmTestGroupPO> nameToUsedGroup = new LinkedHashMap<>();
    /**
     * Stored inheritance and system-config relations of the suite, keyed by their target id in XML
     * form.
     */
    private final Map<String, XmElementRelationPO> targetToExistingRelation = new HashMap<>();
    /**
     * Relations built in this run for targets that had no stored relation, keyed by target id.
     */
    private final Map<String, XmElementRelationPO> targetToCreatedRelation = new HashMap<>();
    /**
     * Called groups and test cases handed to addCallsToTestGroup, keyed by XML id. getOrLoad reads
     * this first, so sort needs no model lookup for them.
     */
    private final Map<String, IElementVersionPO> idToCalled = new HashMap<>();
    /**
     * Per group name, the ids that were called in this run. deleteOldCalls keeps only these.
     */
    private final Map<String, List<String>> elementsCalledByGroup = new HashMap<>();
    /**
     * Versions that getOrLoad fetched from the model API, so each id is loaded once per instance.
     */
    private final Map<String, IElementVersionPO> versionCache = new HashMap<>();

    /**
     * Parent suite ids requested through addParentTestSuites. Stored inheritance relations whose
     * target is missing here are reported for deletion.
     */
    private final Set<String> parentIds = new HashSet<>();
    /**
     * System configuration ids requested through addSystemConfiguration. These are used the same
     * way for default-system-config relations.
     */
    private final Set<String> sysConfigIds = new HashSet<>();

    private final CreateElementManager createManager;
    /**
     * Domain id cache shared by every suite and group creator made here, so all new POs draw from
     * one cache.
     */
    private final Map<Long, Long> element2DomainId = new HashMap<>();

    /**
     * Resolves the suite by name within packageId and preloads the stored relations and groups
     * that the diff methods compare against.
     */
    public TestSuiteRepresentation(Long packageId, String name, String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
        this.createManager = new CreateElementManager(this.sessionId, this.modelAPI);
        Map<Long, IElement> testSuitesOfPackage = this.modelAPI.findElementsByParentId(packageId,
                ElementKind.TEST_SUITE.getSingleton(), true);
        this.isPersistent = false;
        this.wasSorted = false;
        // Only the first suite whose name matches exactly is used; the break stops at it.
        for (IElement testSuite : testSuitesOfPackage.values()) {
            if (!name.equals(testSuite.getName())) {
                continue;
            }
            this.isPersistent = true;
            XmTestSuitePO po = (XmTestSuitePO) testSuite.getDetail();
            this.testSuitePO = po;
            this.fullName = new FullNameModelAPIFetcher(this.modelAPI, testSuite);
            // Readies the stored suite PO for changes before any setter touches it. addTestGroup
            // does the same for reused groups.
            PreparePOModification.prepare(this.sessionId, po);
            break;
        }
        if (!this.isPersistent) {
            // No match was found, so a new suite PO is created under the package. The full name is
            // then built from the package id and name, because no stored element exists yet.
            this.testSuitePO = getNewTestSuitePO(IdUtil.asXML(packageId), name);
            this.fullName = new FullNameModelAPIFetcher(this.modelAPI, packageId, name);
        } else {
            Long testSuiteId = IdUtilPO.asPO(getTestSuitePO());
            List<Long> fromIds = IdUtil.asPOList0(testSuiteId);
            List<RelationKind> relationKinds = new ArrayList<>();
            relationKinds.add(RelationKind.TEST_SUITE_INHERITANCE);
            relationKinds.add(RelationKind.TEST_SUITE_DEFAULT_SYSTEM_CONFIG);
            // Loads relations starting at this suite, restricted to the two kinds listed, with no
            // target filter.
            List<XmElementRelationPO> relations = this.modelAPI.findRelation(fromIds, null, relationKinds);
            for (XmElementRelationPO relation : relations) {
                String target = IdUtilPO.toAsXML(relation);
                // Keyed by target only. A later relation to the same target, whatever its kind,
                // replaces the earlier entry.
                this.targetToExistingRelation.put(target, relation);
            }
            Map<Long, IElement> testGroups = this.modelAPI.findElementsByParentId(
                    Collections.singleton(testSuiteId), ElementKind.TEST_GROUP.getSingleton(), true);
            for (IElement testGroup : testGroups.values()) {
                XmTestGroupPO group = (XmTestGroupPO) testGroup.getDetail();
                this.nameToExistingGroup.put(testGroup.getName(), group);
            }
        }
    }

    public Long getTestSuiteId() {
        return IdUtilPO.asPO(this.testSuitePO);
    }

    /**
     * Returns the new suite first when it was not persistent, then each used group whose name was
     * not stored. For example, with stored groups A and B and used groups B and C, only C is
     * returned for a persistent suite.
     */
    public List<IElementVersionPO> getElementsToCreate() {
        List<IElementVersionPO> posToCreate = new ArrayList<>();
        if (!this.isPersistent) {
            posToCreate.add(getTestSuitePO());
        }
        for (XmTestGroupPO usedGroup : this.nameToUsedGroup.values()) {
            String usedGroupName = usedGroup.getName();
            if (!this.nameToExistingGroup.containsKey(usedGroupName)) {
                posToCreate.add(usedGroup);
            }
        }
        return posToCreate;
    }

    /**
     * A stored group is deleted when it was not used in this run, unless its name matches a
     * TestGroupType. Such groups stay even when unused. For example, with stored A and B, used A,
     * and B not a TestGroupType name, only B's id is returned.
     */
    public List<Long> getElementIdsToDelete() {
        List<Long> poIdsToDelete = new ArrayList<>();
        for (XmTestGroupPO existingGroup : this.nameToExistingGroup.values()) {
            String existingGroupName = existingGroup.getName();
            if (TestGroupType.getByName(existingGroupName) != null) {
                continue;
            }
            if (this.nameToUsedGroup.containsKey(existingGroupName)) {
                continue;
            }
            poIdsToDelete.add(IdUtilPO.asPO(existingGroup));
        }
        return poIdsToDelete;
    }

    /**
     * Builds SO updates for elements that already exist. For a persistent suite these are its
     * metadata, checked against lockv2, and its doc, checked against lockv. Each used group that
     * was stored gets its group SO, checked against its lockv2.
     */
    public List<ModifySOData<EObject>> getModifyDatas() {
        List<ModifySOData<EObject>> modifyDatas = new ArrayList<>();
        if (this.isPersistent) {
            XmTestSuitePO po = getTestSuitePO();
            Long id = IdUtilPO.asPO(po);
            ModifySOData<EObject> metaData = new ModifySOData<EObject>(id,
                    SOGetterSetter.getMetaDataSO(this.fullName, po), po.getLockv2());
            modifyDatas.add(metaData);
            ModifySOData<EObject> doc = new ModifySOData<EObject>(id, SOGetterSetter.getDocSO(this.fullName, po),
                    po.getLockv());
            modifyDatas.add(doc);
        }
        for (XmTestGroupPO usedGroup : this.nameToUsedGroup.values()) {
            String usedGroupName = usedGroup.getName();
            if (this.nameToExistingGroup.containsKey(usedGroupName)) {
                Long id = IdUtilPO.asPO(usedGroup);
                ModifySOData<EObject> metaData = new ModifySOData<EObject>(id,
                        SOGetterSetter.getGroupSO(this.fullName, usedGroup), usedGroup.getLockv2());
                modifyDatas.add(metaData);
            }
        }
        return modifyDatas;
    }

    /**
     * Returns the suite when its stored form differs, plus each checked group whose serialized
     * implementation differs from the stored copy. Both checks read the database again.
     */
    public List<IElementVersionPO> getElementsToModify() {
        List<IElementVersionPO> modifyElements = new ArrayList<>();
        if (this.isPersistent && testSuiteChanged()) {
            modifyElements.add(getTestSuitePO());
        }

        Map<Long, XmTestGroupPO> idToGroupToCheck = new HashMap<>();
        for (String group : nameToExistingGroup.keySet()) {
            // Before sort only stored groups that were used again are checked. After sort every
            // stored group is checked, because sorting may have reordered calls even in unused
            // groups.
            if (!wasSorted && !nameToUsedGroup.containsKey(group)) {
                continue;
            } else {
                XmTestGroupPO existingGroupToCheck = nameToExistingGroup.get(group);
                idToGroupToCheck.put(IdUtilPO.asPO(existingGroupToCheck), existingGroupToCheck);
            }
        }

        // Compare group implementation of origin and updated versions
        Map<Long, IElement> groupMap = this.modelAPI.findElementsById(idToGroupToCheck.keySet(),
                ElementKind.TEST_GROUP.getSingleton(), true);
        for (Long groupId : idToGroupToCheck.keySet()) {
            // Each checked id is expected in groupMap, since the id came from a group loaded at
            // construction.
            XmTestGroupPO origGroupPO = (XmTestGroupPO) groupMap.get(groupId).getDetail();
            XmTestGroupPO updatedGroupPO = idToGroupToCheck.get(groupId);
            String origGroupSO = origGroupPO.getImplementationSerialized();
            String updatedGroupSO = updatedGroupPO.getImplementationSerialized();
            // A plain string comparison, so reordering calls alone also counts as a change.
            if (!origGroupSO.equals(updatedGroupSO)) {
                modifyElements.add((IElementVersionPO) updatedGroupPO);
            }
        }

        return modifyElements;
    }

    /**
     * Reloads the stored suite and reports a change on any difference in description or metadata,
     * or on any pending relation creation or deletion.
     */
    private boolean testSuiteChanged() {
        // Inspect Origin TestSuite from Database
        Map<Long, IElement> tsMap = this.modelAPI.findElementsById(Arrays.asList(getTestSuiteId()),
                ElementKind.TEST_SUITE.getSingleton(), true);
        IElement elem = tsMap.get(getTestSuiteId());
        XmTestSuitePO origTsPO = (XmTestSuitePO) elem.getDetail();

        // Compare descriptions
        String origDescription = origTsPO.getDescriptionSerialized();
        String newDescription = this.testSuitePO.getDescriptionSerialized();
        // The stored description is dereferenced directly, so it must not be null here.
        if (!origDescription.equals(newDescription)) {
            return true;
        }

        // Compare MetaDatas
        String origMetadatas = origTsPO.getMetaDataSerialized();
        String newMetadatas = this.testSuitePO.getMetaDataSerialized();
        // Metadata may be null on the stored side. Equal non-null strings, or null on both sides,
        // mean no change. Stored null against new non-null counts as a change.
        if (origMetadatas != null) {
            if (!origMetadatas.equals(newMetadatas)) {
                return true;
            }
        } else if (origMetadatas != newMetadatas) {
            return true;
        }

        // side check relations for changes
        if (!getRelationsToCreate().isEmpty()) {
            return true;
        }

        if (!getRelationsToDelete().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Returns the live values view of targetToCreatedRelation rather than a copy.
     */
    public Collection<XmElementRelationPO> getRelationsToCreate() {
        return this.targetToCreatedRelation.values();
    }

    /**
     * Selects stored relations whose target was not requested in this run. For example, with
     * stored inheritance to A and B and addParentTestSuites([A]), only the relation to B is
     * returned. If addParentTestSuites was never called, every stored inheritance relation is
     * returned.
     */
    public List<XmElementRelationPO> getRelationsToDelete() {
        List<XmElementRelationPO> result = new ArrayList<>();
        for (Entry<String, XmElementRelationPO> entry : this.targetToExistingRelation.entrySet()) {
            String target = entry.getKey();
            XmElementRelationPO relation = entry.getValue();
            IdRelation relationId = relation.getId();
            if (RelationKind.TEST_SUITE_INHERITANCE.equals(relationId.getRelationType())) {
                if (!this.parentIds.contains(target)) {
                    result.add(relation);
                }
            } else if (RelationKind.TEST_SUITE_DEFAULT_SYSTEM_CONFIG.equals(relationId.getRelationType())) {
                if (!this.sysConfigIds.contains(target)) {
                    result.add(relation);
                }
            }
        }
        return result;
    }

    /**
     * Marks a group as used and returns its XML id. A stored group with that name is reused after
     * being readied for changes; otherwise a new group PO is created under the suite.
     */
    public String addTestGroup(String name) {
        XmTestGroupPO groupPO = this.nameToExistingGroup.get(name);
        if (groupPO == null) {
            groupPO = getNewTestGroupPO(name);
        } else {
            PreparePOModification.prepare(this.sessionId, groupPO);
        }
        this.nameToUsedGroup.put(name, groupPO);
        return IdUtilPO.asXML(groupPO);
    }

    /**
     * Returns a new list of the used groups in the order they were added.
     */
    public List<XmTestGroupPO> getAllGroupPOs() {
        List<XmTestGroupPO> result = new ArrayList<>();
        for (XmTestGroupPO groupPO : nameToUsedGroup.values()) {
            result.add(groupPO);
        }
        return result;
    }

    /**
     * Appends calls to the named group, creating or reusing the group if it is not yet used. Ids
     * that were already called when the method began are not added again. Every id passed is
     * recorded in elementsCalledByGroup and idToCalled, whether or not it was new.
     */
    public void addCallsToTestGroup(String groupName, List<XmTestGroupPO> calledGroups,
                                    List<XmAbstractTestCasePO> calledTestCases, boolean removeNotCalled) {
        XmTestGroupPO groupPO = this.nameToUsedGroup.get(groupName);
        if (groupPO == null) {
            addTestGroup(groupName);
            groupPO = nameToUsedGroup.get(groupName);
            groupPO.getId();
        }
        IFullNameFetcher fullNameGroup = new FullNameModelAPIFetcher(this.modelAPI, groupPO);
        TGGroupSO groupSO = SOGetterSetter.getGroupSO(fullNameGroup, groupPO);

        // bereits existierende Calls auslesen, um doppelte Calls zu vermeiden
        Set<String> existingCallIds = new HashSet<>();
        // Snapshot of the calls the group already holds. It is not updated inside the loops below.
        for (TGCalledSO so : groupSO.getCalled()) {
            existingCallIds.add(so.getCalledElementId());
        }

        if (calledGroups != null) {
            Set<String> calledGroupIds = new HashSet<String>();
            for (XmTestGroupPO calledGroup : calledGroups) {
                String groupId = IdUtilPO.asXML(calledGroup);
                this.idToCalled.put(groupId, calledGroup);
                calledGroupIds.add(groupId);
                if (!existingCallIds.contains(groupId)) {
                    TGCalledSO calledSO = TgMeta.FACTORY.createTGCalledSO();
                    calledSO.setCalledElementId(groupId);
                    // Each new call gets the next local id from the group SO, so calls stay
                    // distinguishable inside the group.
                    calledSO.setLocalId(groupSO.createNextLocalId());
                    groupSO.getCalled().add(calledSO);
                }
            }
            List<String> list = this.elementsCalledByGroup.get(groupName);
            if (list == null) {
                list = new ArrayList<>();
                this.elementsCalledByGroup.put(groupName, list);
            }
            // Appends to any ids recorded by earlier calls for this group, so repeated calls add
            // to the list rather than replace it.
            list.addAll(calledGroupIds);
        }
        if (calledTestCases != null) {
            Set<String> calledFlowIds = new HashSet<String>();
            for (XmAbstractTestCasePO calledTestCase : calledTestCases) {
                String testCaseId = IdUtilPO.asXML(calledTestCase);
                this.idToCalled.put(testCaseId, calledTestCase);
                calledFlowIds.add(testCaseId);
                if (!existingCallIds.contains(testCaseId)) {
                    TGCalledSO calledSO = TgMeta.FACTORY.createTGCalledSO();
                    calledSO.setCalledElementId(testCaseId);
                    calledSO.setLocalId(groupSO.createNextLocalId());
                    groupSO.getCalled().add(calledSO);
                }
            }
            List<String> list = this.elementsCalledByGroup.get(groupName);
            if (list == null) {
                list = new ArrayList<>();
                this.elementsCalledByGroup.put(groupName, list);
            }
            list.addAll(calledFlowIds);
        }
        // Stores the edited group SO on the group PO again, which makes the additions part of the
        // group's implementation.
        SOGetterSetter.setGroupSO(fullNameGroup, groupPO, groupSO);
    }

    /**
     * Removes, from each used group, every call whose id was not recorded by addCallsToTestGroup
     * in this run. Each used group needs an entry in elementsCalledByGroup, because the lookup
     * result is used without a null check.
     */
    public void deleteOldCalls() {
        for (Entry<String, XmTestGroupPO> entry : nameToUsedGroup.entrySet()) {
            IFullNameFetcher fullNameGroup = new FullNameModelAPIFetcher(this.modelAPI, entry.getValue());
            TGGroupSO groupSO = SOGetterSetter.getGroupSO(fullNameGroup, entry.getValue());
            Iterator<TGCalledSO> it = groupSO.getCalled().iterator();
            while (it.hasNext()) {
                if (!elementsCalledByGroup.get(entry.getKey()).contains(it.next().getCalledElementId())) {
                    it.remove();
                }
            }
            SOGetterSetter.setGroupSO(fullNameGroup, entry.getValue(), groupSO);
        }
    }

    /**
     * Removes, from every used group, the calls whose target id is in idsToRemove. Stored groups
     * that were not used are left alone.
     */
    public void deleteCalls(List<String> idsToRemove) {
        for (XmTestGroupPO groupPO : this.getAllGroupPOs()) {
            IFullNameFetcher fullNameGroup = new FullNameModelAPIFetcher(this.modelAPI, groupPO);
            TGGroupSO groupSO = SOGetterSetter.getGroupSO(fullNameGroup, groupPO);
            EList<TGCalledSO> called = groupSO.getCalled();
            // The matches are collected into a separate list first, so the EList is not changed
            // while it is being streamed.
            called.removeAll(called.stream().filter(c -> idsToRemove.contains(c.getCalledElementId()))
                    .collect(Collectors.toList()));
            SOGetterSetter.setGroupSO(fullNameGroup, groupPO, groupSO);
        }
    }

    /**
     * Merges key/value pairs into the suite metadata. An unknown key always adds an entry, even
     * with a null or empty value. A known key is overwritten only by a non-empty value, so for
     * example {k: ""} leaves an existing k unchanged.
     */
    public void addMetadata(Map<String, String> keyValuePairs) {
        XmTestSuitePO po = getTestSuitePO();
        TUMetaDataSO metaDataSO = SOGetterSetter.getMetaDataSO(this.fullName, po);
        Map<String, TUMetaDataEntrySO> existingMetas = new HashMap<>();
        for (TUMetaDataEntrySO entry : metaDataSO.getMeta()) {
            existingMetas.put(entry.getKey(), entry);
        }
        for (Entry<String, String> entry : keyValuePairs.entrySet()) {
            TUMetaDataEntrySO entrySO = existingMetas.get(entry.getKey());
            final String value = entry.getValue();
            if (entrySO == null) {
                entrySO = TuMeta.FACTORY.createTUMetaDataEntrySO();
                entrySO.setKey(entry.getKey());
                entrySO.setValue(value);
                metaDataSO.getMeta().add(entrySO);
            } else if (value != null && !value.isEmpty()) {
                entrySO.setValue(value);
            }
        }
        SOGetterSetter.setMetaDataSO(this.fullName, po, metaDataSO);
    }

    /**
     * Records each id as a wanted parent. A relation is built only when none is stored and none
     * was built earlier in this run, so repeated ids add nothing.
     */
    public void addParentTestSuites(List<String> parentTestSuiteIds) {
        for (String parentId : parentTestSuiteIds) {
            this.parentIds.add(parentId);
            if (!this.targetToExistingRelation.containsKey(parentId)) {
                if (this.targetToCreatedRelation.containsKey(parentId)) {
                    continue;
                }
                XmElementRelationPO relation = StructureUtil.createRelation(getTestSuitePO(),
                        RelationKind.TEST_SUITE_INHERITANCE, parentId);
                this.targetToCreatedRelation.put(parentId, relation);
            }
        }
    }

    /**
     * Works like addParentTestSuites, but for default-system-configuration relations.
     */
    public void addSystemConfiguration(List<String> systemConfigurationIds) {
        for (String sysConfigId : systemConfigurationIds) {
            this.sysConfigIds.add(sysConfigId);
            if (!this.targetToExistingRelation.containsKey(sysConfigId)) {
                if (this.targetToCreatedRelation.containsKey(sysConfigId)) {
                    continue;
                }
                XmElementRelationPO relation = StructureUtil.createRelation(getTestSuitePO(),
                        RelationKind.TEST_SUITE_DEFAULT_SYSTEM_CONFIG, sysConfigId);
                this.targetToCreatedRelation.put(sysConfigId, relation);
            }
        }
    }

    /**
     * Returns null for a name that was not passed to addTestGroup or addCallsToTestGroup, even if
     * a stored group has that name.
     */
    public String getTestGroupId(String name) {
        XmTestGroupPO groupPO = nameToUsedGroup.get(name);
        if (groupPO == null) {
            return null;
        }
        return IdUtilPO.asXML(groupPO);
    }

    /**
     * Sets both text fields on the suite's doc SO and stores the SO back on the suite PO.
     */
    public void setDescriptions(String description, String beschreibung) {
        XmTestSuitePO po = getTestSuitePO();
        DocSO docSO = SOGetterSetter.getDocSO(this.fullName, po);
        DescriptionUtil.setBeschreibung(docSO, beschreibung);
        DescriptionUtil.setDescription(docSO, description);
        SOGetterSetter.setDocSO(this.fullName, po, docSO);
    }

    /**
     * Resolves a called element version in order: the POs passed to addCallsToTestGroup, then the
     * cache, then the model API. Only successful model lookups are cached, and a
     * NonExistentVersionException from the lookup is passed to the caller.
     */
    protected IElementVersionPO getOrLoad(String id) {
        IElementVersionPO result = this.idToCalled.get(id);
        if (result != null) {
            return result;
        }
        result = this.versionCache.get(id);
        if (result == null) {
            result = this.modelAPI.getElementById(IdUtil.asPO(id)).getVersion();
            this.versionCache.put(id, result);
        }
        return result;
    }

    /**
     * Reorders the calls of every stored group and every newly created used group, then sets
     * wasSorted. Unresolvable calls go last, test cases come before test groups, and ties are
     * broken by locale-aware name comparison.
     */
    public void sort() {
        Comparator<TGCalledSO> calledComparator = new Comparator<TGCalledSO>() {
            @Override
            public int compare(TGCalledSO o1, TGCalledSO o2) {
                IElementVersionPO o1PO = null;
                IElementVersionPO o2PO = null;
                try {
                    o1PO = getOrLoad(o1.getCalledElementId());
                } catch (NonExistentVersionException e) {
                    o1PO = null;
                }
                try {
                    o2PO = getOrLoad(o2.getCalledElementId());
                } catch (NonExistentVersionException e) {
                    o2PO = null;
                }
                if (o1PO == null || o2PO == null) {
                    // Dummy Calls am Ende sortieren
                    return o1PO == null ? (o2PO == null ? 0 : 1) : -1;
                }
                if (ElementKind.TEST_GROUP == o1PO.getElementKind()) {
                    if (ElementKind.TEST_GROUP != o2PO.getElementKind()) {
                        // TestFälle zuerst, dann die TestGruppen
                        return 1;
                    }
                } else {
                    if (ElementKind.TEST_GROUP == o2PO.getElementKind()) {
                        // TestFälle zuerst, dann die TestGruppen
                        return -1;
                    }
                }
                // ansonsten Sortierung nach Namen
                return Collator.getInstance().compare(o1PO.getName(), o2PO.getName());
            }
        };
        // Stored groups are included even if unused, because sort also reorders their calls.
        List<XmTestGroupPO> groups = new ArrayList<>(this.nameToExistingGroup.values());
        for (XmTestGroupPO usedGroup : this.nameToUsedGroup.values()) {
            String usedGroupName = usedGroup.getName();
            if (!this.nameToExistingGroup.containsKey(usedGroupName)) {
                groups.add(usedGroup);
            }
        }
        for (XmTestGroupPO group : groups) {
            IFullNameFetcher fullNameGroup = new FullNameModelAPIFetcher(this.modelAPI, group);
            TGGroupSO groupSO = SOGetterSetter.getGroupSO(fullNameGroup, group);
            EList<TGCalledSO> called = groupSO.getCalled();
            // ECollections.sort reorders the EList in place.
            ECollections.sort(called, calledComparator);
            SOGetterSetter.setGroupSO(fullNameGroup, group, groupSO);
        }
        this.wasSorted = true;
    }

    /**
     * Builds a new group PO under the current suite, passing the same string for both name
     * arguments and sharing the domain id cache.
     */
    private XmTestGroupPO getNewTestGroupPO(String name) {
        CreateTestGroupTO createTO = CreateMeta.FACTORY.createCreateTestGroupTO();
        createTO.setName(createNameTO(name, name));
        createTO.setContainerElementId(IdUtilPO.asXML(getTestSuitePO()));
        TestGroupPOCreator groupCreator = (TestGroupPOCreator) createManager.createPOCreator(ElementKind.TEST_GROUP);
        groupCreator.setDomainIdCache(this.element2DomainId);
        XmTestGroupPO groupPO = groupCreator.createPO(createTO);
        return groupPO;
    }

    /**
     * Builds a new suite PO in the container given as an XML id, using the shared domain id cache.
     */
    private XmTestSuitePO getNewTestSuitePO(String parentId, String name) {
        CreateTestSuiteTO createTO = CreateMeta.FACTORY.createCreateTestSuiteTO();
        createTO.setName(createNameTO(name, name));
        createTO.setContainerElementId(parentId);
        TestSuitePOCreator suiteCreator = (TestSuitePOCreator) createManager.createPOCreator(ElementKind.TEST_SUITE);
        suiteCreator.setDomainIdCache(this.element2DomainId);
        return (XmTestSuitePO) suiteCreator.createPO(createTO);
    }

    /**
     * Returns the suite PO fixed at construction, either the stored one that was found or the one
     * newly created.
     */
    public XmTestSuitePO getTestSuitePO() {
        XmTestSuitePO po = this.testSuitePO;
        po.getId();
        return po;
    }

}
