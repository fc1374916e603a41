/*
 * Imports a synchronization configuration from XML into a target package and returns a SaveContext
 * describing what to persist. importFromXML parses the XML, then checks the existing element with
 * the same UUID and the target package's domain. It then resolves every referenced UUID into
 * uuidPOMap and builds a new PO with its relations, documentation, tag values and attribute
 * mappings. If a versioned element with that UUID already exists, that new PO is only used as a
 * data source for a second SaveContext, which modifies the existing element and syncs its
 * relations. The fields syncConfigPO and uuidPOMap are overwritten by each import, and
 * checkReferredElements must fill uuidPOMap before any method that resolves references runs.
 */
package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.bcf.modelling.create.SynchronizationConfigurationPOCreator;
import de.vw.exam.server.bcf.modelling.create.factories.CreateElementManager;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.modeldoc.XmSynchronizationConfigurationPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.rq.RQAttributeMappingSO;
import de.vw.exam.server.data.design.so.rq.RQAttributeMappingsSO;
import de.vw.exam.server.data.design.so.rq.RqMeta;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagMeta;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ecore.converter.XmlJavaStringConverter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.TSSAttributeType;
import de.vw.exam.shared.ws1.basetypes.TSSGenerator;
import de.vw.exam.shared.ws1.basetypes.TestCaseField;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateSynchronizationConfigurationTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SyncConfigImporter {
  private final String sessionId;
  private final IModelAPI modelAPI;
  /**
   * Set by createPOAndRelations and then read by the updateDocSO, updateTagAssignmentSO and
   * updateAttributeMappingsSO steps, so it is null until the PO has been created.
   */
  private XmSynchronizationConfigurationPO syncConfigPO;
  /**
   * Maps each referenced UUID to its model element, built by checkReferredElements; it is null
   * before that call, so any reference lookup made earlier would fail.
   */
  private Map<String, IElement> uuidPOMap;

  public SyncConfigImporter(String sessionId, IModelAPI modelAPI) {
    this.sessionId = sessionId;
    this.modelAPI = modelAPI;
  }

  /**
   * Produces one of three results: a context with only the new element when no element has the
   * UUID, or that same context plus a destroy of an old element that has no version and cannot be
   * loaded, or a separate new-version context for a versioned element already in the target
   * package. Every other case is rejected with an OperationNotPossibleException.
   */
  public SaveContext importFromXML(String syncConfigXML, String targetPkgId) {
    SynchronizationConfiguration syncConfig = unmarshall(syncConfigXML);

    Long targetPkgPOId = IdUtil.asPO(targetPkgId);
    IElement syncConfigElement = checkSyncConfig(syncConfig, targetPkgPOId);
    // Must run before createSyncConfigAndRelations, because the creation steps resolve references
    // through uuidPOMap, which this call fills.
    checkReferredElements(syncConfig);

    // The new PO is built even when the element already exists, because
    // createSaveContextForNewVersion copies its serialized fields and SO data into the existing
    // element.
    SaveContext saveContext = createSyncConfigAndRelations(syncConfig, targetPkgId);
    if (syncConfigElement == null) {
      return saveContext;
    } else if (!syncConfigElement.hasVersion()) {
      Long syncConfigPOId = syncConfigElement.getPOId();
      // a deleted element that can still be loaded must be restored first; otherwise it is destroyed and recreated
      try {
        syncConfigElement = (IElement) modelAPI.getElementsById(Collections.singleton(syncConfigPOId), Collections.singleton(ElementKind.SYNCHRONIZATION_CONFIGURATION), false, true).get(syncConfigPOId);
        throw new OperationNotPossibleException(RejectedOperation.IMPORT_SYNC_CONFIG, syncConfig.getName(), "Synchronization Configuration is marked as deleted. Please restore an arbitrary version first and then start the import again.");
      } catch (NonExistentElementException e) {
        // The unloadable element's id is destroyed in the same save that creates the new element
        // carrying the same UUID.
        saveContext.addElementToDestroy(syncConfigElement.getPOId());
        return saveContext;
      }
    } else if (!targetPkgPOId.equals(syncConfigElement.getParentId())) {
      throw new OperationNotPossibleException(RejectedOperation.IMPORT_SYNC_CONFIG, syncConfig.getName(), "Synchronization Configuration exists under another package.");
    }
    // Reached only for a versioned element whose parent is the target package.
    return createSaveContextForNewVersion(saveContext, syncConfigElement);
  }

  /**
   * createPOAndRelations must come first, since it sets syncConfigPO, which the full-name fetcher
   * and all three SO updates read.
   */
  private SaveContext createSyncConfigAndRelations(SynchronizationConfiguration syncConfig, String targetPkgId) {
    SaveContext saveCtxt = createPOAndRelations(syncConfig, targetPkgId);
    IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, syncConfigPO.getParentId(), syncConfigPO.getName());
    updateDocSO(syncConfig, fullName);
    updateTagAssignmentSO(syncConfig, fullName);
    updateAttributeMappingsSO(syncConfig, fullName);
    return saveCtxt;
  }

  /**
   * Each MappedAttribute becomes one mapping entry, and the set of mappings built here is stored
   * on the PO. The exam value may be an element UUID or a TestCaseField name, so both the exam id
   * and the exam field are set and at most one normally resolves. For example, a field name was
   * skipped by add(), so it is absent from uuidPOMap and its exam id is null.
   */
  private void updateAttributeMappingsSO(SynchronizationConfiguration syncConfig, IFullNameFetcher fullName) {
    RQAttributeMappingsSO attrMappingsSO = RqMeta.FACTORY.createRQAttributeMappingsSO();
    for (MappedAttribute ma : syncConfig.getMapping()) {
      RQAttributeMappingSO attrMappingSO = RqMeta.FACTORY.createRQAttributeMappingSO();
      attrMappingSO.setCritical(ma.isCritical());
      attrMappingSO.setVisibleExam(ma.isVisibleExam());
      attrMappingSO.setVisibleTool(ma.isVisibleTool());
      attrMappingSO.setDefaultValue(XmlJavaStringConverter.convertXml2Java(ma.getDefaultValue()));
      attrMappingSO.setType(TSSAttributeType.get(ma.getType()));
      attrMappingSO.setToolName(ma.getTool());
      attrMappingSO.setExamId(getReferredElementId(ma.getExam()));
      attrMappingSO.setExamField(TestCaseField.getByName(ma.getExam()));

      attrMappingsSO.getMappings().add(attrMappingSO);
    }
    SOGetterSetter.setAttributeMappingsSO(fullName, syncConfigPO, attrMappingsSO);
  }

  /**
   * Merges tag values per resolved stereotype id, so two Stereotype entries with the same UUID
   * pool their values into one list. Values are attached only to stereotypes that already appear
   * in the PO's tag assignments.
   */
  private void updateTagAssignmentSO(SynchronizationConfiguration syncConfig, IFullNameFetcher fullName) {
    Map<String, List<TagValue>> assignedTagValueMap = new HashMap<>();
    for (Stereotype stereo : syncConfig.getAssignedStereotype()) {
      String stereoId = getReferredElementId(stereo.getUuid());
      if (!assignedTagValueMap.containsKey(stereoId)) {
        assignedTagValueMap.put(stereoId, new ArrayList<TagValue>());
      }
      assignedTagValueMap.get(getReferredElementId(stereo.getUuid())).addAll(stereo.getTagValue());
    }

    TagAssignmentsSO tagAssignmentsSO = SOGetterSetter.getTagAssignmentsSO(fullName, syncConfigPO);
    for (TagStereotypeAssignmentSO stereoSO : tagAssignmentsSO.getAssignedStereotypes()) {
      // Stereotypes in the XML that have no assignment entry on the PO get no tag values here.
      if (assignedTagValueMap.containsKey(stereoSO.getStereoId())) {
        List<TagValue> tagValues = assignedTagValueMap.get(stereoSO.getStereoId());
        for (TagValue tagValue : tagValues) {
          TagValueSO tagValueSO = TagMeta.FACTORY.createTagValueSO();
          tagValueSO.setTagDefId(getReferredElementId(tagValue.getUuid()));
          // Values are converted from their XML string form before they are stored.
          tagValueSO.setValue(XmlJavaStringConverter.convertXml2Java(tagValue.getValue()));
          stereoSO.getTagValues().add(tagValueSO);
        }
      }
    }

    SOGetterSetter.setTagAssignmentSO(fullName, syncConfigPO, tagAssignmentsSO);
  }

  /**
   * Only the history text comes from the XML; every other documentation field is written back
   * exactly as read from the PO.
   */
  private void updateDocSO(SynchronizationConfiguration syncConfig, IFullNameFetcher fullName) {
    DocSO docSO = SOGetterSetter.getDocSO(fullName, syncConfigPO);
    docSO.setHistory(XmlJavaStringConverter.convertXml2Java(syncConfig.getHistory()));
    SOGetterSetter.setDocSO(fullName, syncConfigPO, docSO);
  }

  /**
   * Creates the element PO through the standard creator, then adds the process and copy template
   * relations. The template UUIDs were checked to exist before this runs, so their map lookups are
   * expected to succeed.
   */
  private SaveContext createPOAndRelations(SynchronizationConfiguration syncConfig, String targetPkgId) {
    CreateSynchronizationConfigurationTO createSyncConfigTO = createCreateSyncConfigTO(syncConfig, targetPkgId);

    CreateElementManager createManager = new CreateElementManager(sessionId, modelAPI);
    SynchronizationConfigurationPOCreator poCreator = (SynchronizationConfigurationPOCreator) createManager.createPOCreator(ElementKind.SYNCHRONIZATION_CONFIGURATION);
    this.syncConfigPO = poCreator.createPO(createSyncConfigTO);
    // The UUID from the XML overrides whatever the creator assigned, so a later import with the
    // same XML finds this element again.
    this.syncConfigPO.getElement().setUuid(syncConfig.getUuid());
    List<XmElementRelationPO> relations = new ArrayList<>();
    poCreator.addRelations(relations, this.syncConfigPO, createSyncConfigTO);
    if (!StringUtil.isEmpty(syncConfig.getProcessTemplate())) {
      relations.add(StructureUtil.createRelation(this.syncConfigPO, RelationKind.SYNC_CONFIG_PROCESSES_TEST_SEQ, uuidPOMap.get(syncConfig.getProcessTemplate()).getPOId()));
    }
    if (!StringUtil.isEmpty(syncConfig.getCopyTemplate())) {
      relations.add(StructureUtil.createRelation(this.syncConfigPO, RelationKind.SYNC_CONFIG_COPIES_TEST_SEQ, uuidPOMap.get(syncConfig.getCopyTemplate()).getPOId()));
    }

    SaveContext saveCtxt = new SaveContext();
    saveCtxt.addNewElement(this.syncConfigPO);
    saveCtxt.addNewRelations(relations);
    return saveCtxt;
  }

  /**
   * All references are translated to XML element ids through uuidPOMap, and any empty or
   * unresolved reference becomes null.
   */
  private CreateSynchronizationConfigurationTO createCreateSyncConfigTO(SynchronizationConfiguration syncConfig, String targetPkgId) {
    CreateSynchronizationConfigurationTO createTO = CreateMeta.FACTORY.createCreateSynchronizationConfigurationTO();
    createTO.setName(NameUtil.createSimpleNameTO(syncConfig.getName()));
    createTO.setBeschreibung(XmlJavaStringConverter.convertXml2Java(syncConfig.getBeschreibung()));
    createTO.setDescription(XmlJavaStringConverter.convertXml2Java(syncConfig.getDescription()));
    createTO.setGenerator(TSSGenerator.get(syncConfig.getGenerator()));
    createTO.setBaseSyncConfigId(getReferredElementId(syncConfig.getParent()));
    createTO.setTestSpecToolId(getReferredElementId(syncConfig.getTool()));
    createTO.setContainerElementId(targetPkgId);
    // Assigned stereotypes are passed to the creator as additional stereotypes, and a duplicate
    // stereotype UUID is added once per occurrence.
    for (Stereotype stereo : syncConfig.getAssignedStereotype()) {
      createTO.getAdditionalStereotypeIds().add(getReferredElementId(stereo.getUuid()));
    }
    return createTO;
  }

  /**
   * Returns null for null, empty or unknown UUIDs, since only references that passed
   * checkReferredElements are in the map.
   */
  private String getReferredElementId(String uuid) {
    if (uuidPOMap.containsKey(uuid)) {
      return IdUtilElement.asXML(uuidPOMap.get(uuid));
    }
    return null;
  }

  /**
   * Returns the element found by UUID, which may be null, after checking it against the target
   * package. If the package has no domain, any versioned element with this UUID blocks the import.
   * If the package has a domain, a versioned element is allowed only in that same domain. Elements
   * without a version pass both checks and are handled by the caller.
   */
  private IElement checkSyncConfig(SynchronizationConfiguration syncConfig, Long targetPackageId) {
    IElement syncConfigElmt = modelAPI.findElementByUUID(syncConfig.getUuid(), null, false);
    try {
      IElement targetPackagePO = modelAPI.getElementById(targetPackageId);
      Long targetDomainId = targetPackagePO.getDomainId();
      if (targetDomainId == null) {
        if (syncConfigElmt != null && syncConfigElmt.hasVersion()) {
          throw new OperationNotPossibleException(RejectedOperation.IMPORT_SYNC_CONFIG, syncConfig.getName(), "Synchronization Configuration already exists.");
        }
      } else if (syncConfigElmt != null && syncConfigElmt.hasVersion() && !targetDomainId.equals(syncConfigElmt.getDomainId())) {
        throw new OperationNotPossibleException(RejectedOperation.IMPORT_SYNC_CONFIG, syncConfig.getName(), "Synchronization Configuration exists in other Model Domain.");
      }
      return syncConfigElmt;
    } catch (NonExistentElementException e) {
      // A target package that cannot be loaded is reported as a rejected import rather than as a
      // missing element.
      throw new OperationNotPossibleException(RejectedOperation.IMPORT_SYNC_CONFIG, syncConfig.getName(), "Target package for import not found");
    }
  }

  /**
   * Collects every UUID the configuration references, resolves them with one bulk lookup, and
   * rejects the import if any cannot be found. It also records which tag definitions are used
   * under each stereotype, which checkTagDefinition then verifies.
   */
  private void checkReferredElements(SynchronizationConfiguration syncConfig) {
    Set<String> uuids = new HashSet<>();
    Map<String, List<String>> stereoTagDefMap = new HashMap<>();

    add(syncConfig.getParent(), uuids);
    add(syncConfig.getProcessTemplate(), uuids);
    add(syncConfig.getCopyTemplate(), uuids);
    add(syncConfig.getTool(), uuids);
    for (Stereotype stereo : syncConfig.getAssignedStereotype()) {
      add(stereo.getUuid(), uuids);
      if (!stereoTagDefMap.containsKey(stereo.getUuid())) {
        stereoTagDefMap.put(stereo.getUuid(), new ArrayList<String>());
      }
      for (TagValue tagValue : stereo.getTagValue()) {
        add(tagValue.getUuid(), uuids);
        // A stereotype listed twice gets the tag definitions of both entries in one list.
        stereoTagDefMap.get(stereo.getUuid()).add(tagValue.getUuid());
      }
    }
    for (MappedAttribute ma : syncConfig.getMapping()) {
      add(ma.getExam(), uuids);
    }
    Map<Long, IElement> elements = modelAPI.findElementsByUUID(uuids, null, false);
    uuidPOMap = new HashMap<>();
    for (IElement element : elements.values()) {
      uuidPOMap.put(element.getUuid(), element);
    }
    // Whatever remains was not found: for example, for references {a, b, c} where only a and c
    // resolve, the error names "b".
    uuids.removeAll(uuidPOMap.keySet());
    if (!uuids.isEmpty()) {
      throw new OperationNotPossibleException(RejectedOperation.IMPORT_SYNC_CONFIG, StringUtil.concat(uuids, ','), "The referred elements are not available in the model");
    }
    checkTagDefinition(stereoTagDefMap);
  }

  /**
   * Each tag definition used under a stereotype must be the source of a
   * TAG_DEFINITION_OF_STEREOTYPE relation to that stereotype in the model. The check stops at the
   * first definition that is not linked.
   */
  private void checkTagDefinition(Map<String, List<String>> stereoTagDefMap) {
    for (Map.Entry<String, List<String>> entry : stereoTagDefMap.entrySet()) {
      IElement stereoPO = uuidPOMap.get(entry.getKey());
      // The result is reduced to the set of ids taken from the relations, which is then searched
      // for each tag definition's PO id.
      List<XmElementRelationPO> relations = modelAPI.findRelation(Collections.EMPTY_LIST, IdUtilElement.asPO(stereoPO), RelationKind.TAG_DEFINITION_OF_STEREOTYPE);
      Set<Long> tagDefIds = IdUtilPO.fromIdAsPOSet1(relations);
      for (String checktagDefUuid : entry.getValue()) {
        Long checkTagDefId = IdUtilElement.asPO(uuidPOMap.get(checktagDefUuid));
        if (!tagDefIds.contains(checkTagDefId)) {
          FullNameModelAPIFetcher fullname = new FullNameModelAPIFetcher(modelAPI, stereoPO);
          throw new OperationNotPossibleException(RejectedOperation.IMPORT_SYNC_CONFIG, fullname, String.format("The tag definition %s is not part of the stereotype", checktagDefUuid));
        }
      }
    }
  }

  /**
   * Empty values and TestCaseField names are not element references, so they are kept out of the
   * lookup set.
   */
  private static void add(String uuid, Set<String> uuids) {
    if (!StringUtil.isEmpty(uuid) && (TestCaseField.getByName(uuid) == null)) {
      uuids.add(uuid);
    }
  }

  /**
   * Parsing or JAXB errors are wrapped in a ServerInternalErrorException. Unmarshalling against
   * the declared type binds the root element to SynchronizationConfiguration whatever its tag name
   * is.
   */
  private static SynchronizationConfiguration unmarshall(String xml) {
    StringReader reader = new StringReader(xml);
    try {
      JAXBContext jc = JAXBContext.newInstance(SynchronizationConfiguration.class);
      Unmarshaller unmarshaller = jc.createUnmarshaller();
      // external entities and DTDs are not resolved for imported XML
      XMLInputFactory xif = XMLInputFactory.newInstance();
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      XMLStreamReader xsr = xif.createXMLStreamReader(reader);
      JAXBElement<SynchronizationConfiguration> jaxbElmt = unmarshaller.unmarshal(xsr, SynchronizationConfiguration.class);
      return jaxbElmt.getValue();
    } catch (JAXBException | XMLStreamException e) {
      throw new ServerInternalErrorException("Failed to deserialize the SynchronizationConfiguration", null, e);
    }
  }

  /**
   * Builds a fresh context that modifies the existing element instead of creating the new one. The
   * serialized generator, description and mapping are copied from the imported PO into the
   * existing detail, documentation and mapping SO updates are added, and the element's relations
   * are synced with the imported ones.
   */
  private SaveContext createSaveContextForNewVersion(SaveContext saveContext, IElement syncConfig) {
    SaveContext newVerSaveContext = new SaveContext();

    // The imported PO is found by UUID among the new elements; it exists because
    // createPOAndRelations added a PO carrying the same UUID that located the existing element.
    XmSynchronizationConfigurationPO importedSyncConfig = determineSyncConfigPO(saveContext, syncConfig.getUuid());

    Long syncConfigPOId = syncConfig.getPOId();
    // The existing element is reloaded with details when it was fetched without them, because its
    // detail object is modified below.
    IElement syncConfigWithDetails = syncConfig.hasVersionDetail() ? syncConfig : (IElement) modelAPI.getElementsById(Collections.singleton(syncConfigPOId), Collections.singleton(ElementKind.SYNCHRONIZATION_CONFIGURATION), true, true).get(syncConfigPOId);
    XmSynchronizationConfigurationPO sc = (XmSynchronizationConfigurationPO) syncConfigWithDetails.getDetail();
    sc.setGeneratorKind(importedSyncConfig.getGeneratorKind());
    sc.setDescriptionSerialized(importedSyncConfig.getDescriptionSerialized());
    sc.setMappingSerialized(importedSyncConfig.getMappingSerialized());
    newVerSaveContext.addModifyElement(sc);

    addSODataToSaveContext(newVerSaveContext, syncConfigWithDetails, importedSyncConfig);

    Collection<XmElementRelationPO> importRelations = saveContext.getUnmodifiableNewRelations();
    // Only these four relation kinds of the existing element are compared, so none of its other
    // relations are ever deleted.
    List<XmElementRelationPO> elemRelations = modelAPI.findRelation(IdUtil.asPOList0(syncConfigPOId), null, EnumSet.of(RelationKind.SYNC_CONFIG_INHERITANCE, RelationKind.TEST_SPEC_TOOL_OF_SYNC_CONFIG, RelationKind.SYNC_CONFIG_PROCESSES_TEST_SEQ, RelationKind.SYNC_CONFIG_COPIES_TEST_SEQ));
    addRelationsToSaveContext(newVerSaveContext, importRelations, elemRelations, sc);
    return newVerSaveContext;
  }

  private static XmSynchronizationConfigurationPO determineSyncConfigPO(SaveContext saveContext, String uuid) {
    for (IElementVersionPO e : saveContext.getUnmodifiableNewElements()) {
      if (ElementKind.SYNCHRONIZATION_CONFIGURATION.equals(e.getElementKind()) && uuid.equals(e.getUuid()) && (e instanceof XmSynchronizationConfigurationPO)) {
        return (XmSynchronizationConfigurationPO) e;
      }
    }
    return null;
  }

  /**
   * Each SO update is taken from the imported PO but addressed to the existing element's id. The
   * documentation update carries the version's lock value and the mapping update carries the
   * detail's second lock value.
   */
  private void addSODataToSaveContext(SaveContext saveContext, IElement syncConfig, XmSynchronizationConfigurationPO importedSyncConfig) {
    IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, syncConfig.getPOId());
    DocSO dso = SOGetterSetter.getDocSO(fullName, importedSyncConfig);
    ModifySOData<DocSO> dsod = new ModifySOData<>(syncConfig.getPOId(), dso, syncConfig.getVersion().getLockv());
    saveContext.addModifySOData(dsod);

    RQAttributeMappingsSO mso = SOGetterSetter.getAttributeMappingsSO(fullName, importedSyncConfig);
    ModifySOData<RQAttributeMappingsSO> msod = new ModifySOData<>(syncConfig.getPOId(), mso, syncConfig.getDetail().getLockv2());
    saveContext.addModifySOData(msod);
  }

  /**
   * Syncs relations in both directions, e.g. existing {inheritance→10, tool→20} and imported
   * {inheritance→11, tool→20}: inheritance→11 is added, inheritance→10 is deleted, tool→20 stays.
   * Only the kinds queried by the caller can ever be deleted; an imported relation of any
   * other kind never matches and is always added.
   */
  private static void addRelationsToSaveContext(SaveContext saveContext, Collection<XmElementRelationPO> importRelations, List<XmElementRelationPO> elemRelations, XmSynchronizationConfigurationPO sc) {
    IdObjBranchVersion scId = sc.getId();
    for (XmElementRelationPO impRel : importRelations) {
      if (!listContainsRelation(elemRelations, impRel)) {
        XmElementRelationPO rel = new XmElementRelationPO();
        // New relations get the existing element's element, branch and version ids rather than the
        // imported PO's id, so they attach to the element being modified.
        IdRelation relId = new IdRelation(scId.getElementId(), scId.getBranchId(), scId.getVersionId(), impRel.getId().getToElementId(), impRel.getId().getRelationType());
        rel.setId(relId);
        saveContext.addNewRelation(rel);
      }
    }
    for (XmElementRelationPO elemRel : elemRelations) {
      if (!listContainsRelation(importRelations, elemRel)) {
        XmElementRelationPO rel = new XmElementRelationPO();
        // Deletions are addressed the same way, by the existing element's ids plus the target and
        // kind.
        IdRelation relId = new IdRelation(scId.getElementId(), scId.getBranchId(), scId.getVersionId(), elemRel.getId().getToElementId(), elemRel.getId().getRelationType());
        rel.setId(relId);
        saveContext.addRelationToDelete(rel);
      }
    }
  }

  /**
   * Relations match on kind and target id only, because imported and existing relations start from
   * different source elements. For example, an imported tool→20 matches an existing tool→20 even
   * though the two sources differ.
   */
  private static boolean listContainsRelation(Collection<XmElementRelationPO> relationList, XmElementRelationPO relToCheck) {
    RelationKind neededKind = relToCheck.getId().getRelationType();
    long neededTargetId = relToCheck.getId().getToElementId();
    for (XmElementRelationPO rel : relationList) {
      if (rel.getId().getRelationType().equals(neededKind) && (rel.getId().getToElementId() == neededTargetId)) {
        return true;
      }
    }
    return false;
  }
}
