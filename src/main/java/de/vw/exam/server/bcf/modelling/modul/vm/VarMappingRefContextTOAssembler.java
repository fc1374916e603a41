/*
 * Builds, for each requested variable-mapping element, a reference context. The context holds a
 * transfer object of the mapping grouped by mapping class, plus a flat pool of every class,
 * variable and shortname the mapping refers to. assemble deserializes each mapping and hands it to
 * assembleCTO. assembleCTO first calls loadAllPOs to batch-load classes, variables, shortnames and
 * default shortnames into the instance maps. It then seeds one default mapping per child variable
 * and overlays the stored mappings. Later steps read those maps rather than the model, so
 * loadAllPOs must run before any class or mapping TO is built.
 */
package de.vw.exam.server.bcf.modelling.modul.vm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.util.IdUtilTOPO;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.so.vm.VMMappingClassSO;
import de.vw.exam.server.data.design.so.vm.VMMappingSO;
import de.vw.exam.server.data.design.so.vm.VMVariableMappingSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.MappingClassTO;
import de.vw.exam.shared.ws1.base.MappingVariableTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.base.ShortnameTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;
import de.vw.exam.shared.ws1.varmapping.VMMappingClassTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingTO;
import de.vw.exam.shared.ws1.varmapping.VMVariableMappingCTO;
import de.vw.exam.shared.ws1.varmapping.VarMappingMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.ECollections;

public class VarMappingRefContextTOAssembler extends LockedObjectTOAssembler {

  /**
   * Maps a mapping class id to its element. loadAllPOs replaces it for each mapping, and
   * assembleCTO then extends it with classes that appear only as parents of mapped variables.
   */
  protected Map<Long, IElement> mapClassElements;
  /**
   * Maps a variable id to its element. loadAllPOs fills it with the children of the listed
   * classes, and the mapping builders add any other variable they fetch on demand.
   */
  protected Map<Long, IElement> mapVarElements;
  /**
   * Maps a shortname id to its element, for shortnames referred to explicitly by stored mappings;
   * ids the lookup did not return are absent.
   */
  protected Map<Long, IElement> shortnameElements;
  /**
   * Maps a variable id to its default shortname. It is created once per assembler and only written
   * by put, so entries from an earlier mapping in the same call remain. A value is null when the
   * related shortname was not in the map returned by the lookup.
   */
  protected Map<Long, IElement> defaultShortnameElements = new HashMap<Long, IElement>();

  public VarMappingRefContextTOAssembler(String sessionId, HasModelAPI hasModelAPI, VersionConfigAPILocal vcAPI) {
    super(sessionId, hasModelAPI, vcAPI);
  }

  /**
   * Read access is checked for all ids before anything is loaded. The result holds one
   * RefContextTO per element found, in the iteration order of the loaded map rather than the order
   * of toIDs.
   */
  public List<RefContextTO> assemble(List<ElementVersionIdTO> toIDs) {
    List<Long> poIDs = IdUtilTOPO.eviAsPO0(toIDs);

    AuthModelHolder.getAuthModel().checkReadable(poIDs);

    // If any one requested id is versioned, every returned mapping is marked read-only below, not
    // just the versioned one.
    boolean hasVersioned = toIDs.stream().anyMatch(t -> t.isVersioned());

    List<RefContextTO> refContextTOs = new ArrayList<RefContextTO>();
    Map<Long, IElement> varMappings = getElementsById(toIDs, ElementKind.VARIABLE_MAPPING.getSingleton(), true);
    for (IElement element : varMappings.values()) {
      XmElementDetailPO vmPO = element.getDetail();
      IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, vmPO);
      // The stored mapping content is deserialized from the element's detail, with the full-name
      // fetcher built above passed in.
      VMVariableMappingSO mappingsDeserialized = SOGetterSetter.getVariableMappingSO(fullName, vmPO);
      String elementId = IdUtilPO.asXML(vmPO);
      VMVariableMappingCTO varMappingCTO = assembleCTO(mappingsDeserialized, elementId);

      fillEditableElementTOOnLoad(varMappingCTO, vmPO.getElementKind(), element, true);
      // This runs after fillEditableElementTOOnLoad, so the read-only setting overrides whatever
      // writable state that call set.
      if (hasVersioned) {
        varMappingCTO.setWritable(false);
      }

      RefContextTO refContextTO = AnyEditorMeta.FACTORY.createRefContextTO();
      refContextTO.setContextResident(varMappingCTO);

      // This runs after assembleCTO has filled the classes, because the pool is built from them.
      assembleReferredElements(varMappingCTO, refContextTO);

      refContextTOs.add(refContextTO);
    }
    return refContextTOs;
  }

  /**
   * Flattens every element the mapping refers to into the context's pool: each class, each mapped
   * variable, and the explicit and default shortnames where present. assembleVMMappingTO creates
   * the explicit and default shortname as separate TO objects, so both are added when set.
   */
  private static void assembleReferredElements(VMVariableMappingCTO vmVarMappingCTO, RefContextTO refContextTO) {
    List<ModelElementTO> pool = refContextTO.getContainedElementsPool();
    for (VMMappingClassTO vmMappingClassTO : vmVarMappingCTO.getClasses()) {
      pool.add(vmMappingClassTO.getMappingClass());
      for (VMMappingTO vmMappingTO : vmMappingClassTO.getMappings()) {
        pool.add(vmMappingTO.getReferredAttribute());

        ShortnameTO shortname = vmMappingTO.getShortnameRef();
        if (shortname != null) {
          pool.add(shortname);
        }
        ShortnameTO defaultShortname = vmMappingTO.getDefaultShortname();
        if (defaultShortname != null) {
          pool.add(defaultShortname);
        }
      }
    }
  }

  /**
   * Returns one class TO per mapping class involved, each with its mappings sorted. Example:
   * listed class C1 has variables V1 and V2, and stored mappings exist for V2 and for V3, whose
   * parent C2 is not listed. Seeding gives default mappings for V1 and V2. The stored V2 mapping
   * then replaces its default, V3 is added, and C2 is recorded as missing. The result is C1 with
   * V1 and V2, and C2 with V3.
   */
  protected VMVariableMappingCTO assembleCTO(VMVariableMappingSO mappingsDeserialized, String varMappingId) {

    VMVariableMappingCTO response = VarMappingMeta.FACTORY.createVMVariableMappingCTO();
    response.setId(varMappingId);

    // This must come first, because createVMMappingClassTO and getDefaultMappings read the maps it
    // fills.
    loadAllPOs(mappingsDeserialized);

    Map<Long, VMMappingClassTO> vmMappingClasses = new HashMap<Long, VMMappingClassTO>();
    Map<Long, VMMappingTO> vmMappings = new HashMap<Long, VMMappingTO>();

    for (VMMappingClassSO vmMappingClassSO : mappingsDeserialized.getClasses()) {
      Long mappingClassId = IdUtil.asPO(vmMappingClassSO.getClazzId());
      VMMappingClassTO vmMappingClassTO = createVMMappingClassTO(mappingClassId);
      vmMappingClasses.put(mappingClassId, vmMappingClassTO);
    }

    // Every child variable of a listed class gets a mapping even without a stored entry; the
    // stored mappings below replace these by variable id.
    vmMappings.putAll(getDefaultMappings(mapVarElements.values()));

    Set<Long> missingClassIds = new HashSet<Long>();

    for (VMMappingSO vmMappingSO : mappingsDeserialized.getMappings()) {
      VMMappingTO vmMappingTO = assembleVMMappingTO(vmMappingSO);
      Long mappingVariableId = IdUtilTO.asPO(vmMappingTO.getReferredAttribute());
      // A mapping whose variable id is null is not keyed, so it is never attached to a class.
      if (!IdUtil.isNull(mappingVariableId)) {
        vmMappings.put(mappingVariableId, vmMappingTO);
      }

      IElement mappingVariablePO = mapVarElements.get(mappingVariableId);
      // assembleVMMappingTO has already put an entry for this id into mapVarElements, so this
      // lookup reads that entry.
      Long parentId = mappingVariablePO.getParentId();
      /* remember mc, if we do not have it already */
      if (parentId != null && vmMappingClasses.get(parentId) == null) {
        missingClassIds.add(parentId);
      }
    }

    /*
     * mapping classes not listed in the variable mapping, but parents of mapped variables
     */
    if (!missingClassIds.isEmpty()) {
      // Missing classes are fetched in one batch and added to mapClassElements before
      // createVMMappingClassTO reads them.
      Map<Long, IElement> missingClasses = modelAPI.getElementsById(missingClassIds, ElementKind.MAPPING_CLASS, false);
      mapClassElements.putAll(missingClasses);
      for (Long missingId : missingClassIds) {
        VMMappingClassTO vmMappingClassTO = createVMMappingClassTO(missingId);
        vmMappingClasses.put(missingId, vmMappingClassTO);
      }
    }

    for (VMMappingTO vmMappingTO : vmMappings.values()) {
      Long mappingVariableId = IdUtilTO.asPO(vmMappingTO.getReferredAttribute());
      if (IdUtil.isNull(mappingVariableId)) {
        continue;
      }
      // Both seeded and stored mappings already have their variables in mapVarElements, so this
      // fetch runs only when the id is still absent.
      IElement mappingVarElement = mapVarElements.get(mappingVariableId);
      if (mappingVarElement == null) {
        mappingVarElement = modelAPI.getElementById(mappingVariableId);
        mapVarElements.put(mappingVariableId, mappingVarElement);
      }
      Long mappingClassId = mappingVarElement.getParentId();
      // variables without class are "abandoned children" -> add a pseudo class for them
      if (mappingClassId == null) {
        // Key 0 is shared by all parentless variables, so the pseudo class is created once and
        // collects every one of them.
        mappingClassId = 0L;
        if (!vmMappingClasses.containsKey(mappingClassId)) {
          vmMappingClasses.put(mappingClassId, createDummyMappingClass());
        }
      }
      if (mappingClassId != null) {
        vmMappingClasses.get(mappingClassId).getMappings().add(vmMappingTO);
      }
    }

    // Sorting runs only after all mappings are attached, once per class.
    sortVmMapping(vmMappingClasses);

    // Classes are added in HashMap iteration order, so the code defines no order for them in the
    // result.
    response.getClasses().addAll(vmMappingClasses.values());

    return response;
  }

  /**
   * Builds the pseudo class that collects variables without a parent. It is made from constants
   * rather than a model element, so createVMMappingClassTO cannot build it.
   */
  private static VMMappingClassTO createDummyMappingClass() {
    VMMappingClassTO dummyMappingClass = VarMappingMeta.FACTORY.createVMMappingClassTO();
    MappingClassTO mappingClassTO = BaseMeta.FACTORY.createMappingClassTO();
    mappingClassTO.setName(NameUtil.createSimpleNameTO("<DeadLinks>"));
    mappingClassTO.setId("I0");
    mappingClassTO.setType(ElementKind.MAPPING_CLASS);
    mappingClassTO.setVisible(true);
    dummyMappingClass.setMappingClass(mappingClassTO);
    return dummyMappingClass;
  }

  /**
   * Builds one comparator from the details of every known variable that has a version detail, then
   * sorts each class's mapping list in place with it. Variables without a version detail get no
   * entry in the map handed to VmMappingComparator.
   */
  private void sortVmMapping(Map<Long, VMMappingClassTO> vmMappingClasses) {
    Map<Long, XmElementDetailPO> mappingVarDetails = new HashMap<Long, XmElementDetailPO>(mapVarElements.size());
    for (IElement mappingVariable : mapVarElements.values()) {
      if (mappingVariable.hasVersionDetail()) {
        mappingVarDetails.put(mappingVariable.getPOId(), mappingVariable.getDetail());
      }
    }
    Comparator<VMMappingTO> cmp = new VmMappingComparator(mappingVarDetails);
    for (VMMappingClassTO vmMappingClassTO : vmMappingClasses.values()) {
      ECollections.sort(vmMappingClassTO.getMappings(), cmp);
    }
  }

  /**
   * The id must be a key of mapClassElements; otherwise mappingClass is null and getElementKind
   * throws a NullPointerException.
   */
  private VMMappingClassTO createVMMappingClassTO(Long mappingClassId) {
    VMMappingClassTO response = VarMappingMeta.FACTORY.createVMMappingClassTO();
    MappingClassTO mappingClassTO = BaseMeta.FACTORY.createMappingClassTO();
    IElement mappingClass = mapClassElements.get(mappingClassId);
    fillElementTO(mappingClassTO, mappingClass.getElementKind(), mappingClass);
    response.setMappingClass(mappingClassTO);
    return response;
  }

  /**
   * Builds a mapping TO for each mapping variable, carrying only the variable and, if one is
   * related, its default shortname; no explicit shortname ref or name is set.
   */
  private Map<Long, VMMappingTO> getDefaultMappings(Collection<IElement> mappingVariables) {
    Map<Long, VMMappingTO> response = new HashMap<Long, VMMappingTO>();
    // Ids are copied into a set first, so the put into mapVarElements below does not happen while
    // the caller's values view of that map is being iterated.
    Set<Long> mappingVariablePOIds = new HashSet<Long>();
    for (IElement mappingVariable : mappingVariables) {
      // Only elements of kind MAPPING_VARIABLE are kept; any others in the collection get no
      // default mapping.
      if (ElementKind.MAPPING_VARIABLE == mappingVariable.getElementKind()) {
        mappingVariablePOIds.add(mappingVariable.getPOId());
      }
    }
    for (Long mappingVariableId : mappingVariablePOIds) {
      IElement mv = mapVarElements.get(mappingVariableId);
      if (mv == null) {
        mv = modelAPI.getElementById(mappingVariableId, ElementKind.MAPPING_VARIABLE, true);
        mapVarElements.put(mappingVariableId, mv);
      }
      
      VMMappingTO vmMappingTO = VarMappingMeta.FACTORY.createVMMappingTO();
      MappingVariableTO mappingVariableTO = BaseMeta.FACTORY.createMappingVariableTO();
      fillElementTO(mappingVariableTO, mv.getElementKind(), mv);
      vmMappingTO.setReferredAttribute(mappingVariableTO);

      IElement defaultShortName = defaultShortnameElements.get(mappingVariableId);
      if (defaultShortName != null) {
        ShortnameTO shortnameTO = BaseMeta.FACTORY.createShortnameTO();
        fillElementTO(shortnameTO, ElementKind.SHORT_NAME, defaultShortName);
        vmMappingTO.setDefaultShortname(shortnameTO);
      }
      response.put(mappingVariableId, vmMappingTO);
    }
    return response;
  }

  /**
   * Converts one stored mapping into a TO. If loadAllPOs did not load its variable, the variable
   * is fetched here and cached in mapVarElements.
   */
  private VMMappingTO assembleVMMappingTO(VMMappingSO vmMappingSO) {
    VMMappingTO response = VarMappingMeta.FACTORY.createVMMappingTO();

    MappingVariableTO mappingVariableTO = BaseMeta.FACTORY.createMappingVariableTO();

    Long mappingVariableId = IdUtil.asPO(vmMappingSO.getAttrId());
    IElement mappingVariablePO = mapVarElements.get(mappingVariableId);
    if (mappingVariablePO == null) {
      mappingVariablePO = modelAPI.getElementById(mappingVariableId);
      mapVarElements.put(mappingVariableId, mappingVariablePO);
    }
    fillElementTO(mappingVariableTO, mappingVariablePO.getElementKind(), mappingVariablePO);
    response.setReferredAttribute(mappingVariableTO);

    ShortnameTO shortnameTO = BaseMeta.FACTORY.createShortnameTO();
    String shortName = vmMappingSO.getShortNameId();
    // A non-empty shortname id points to a shortname element, and the ref and name are set only if
    // loadAllPOs found it; otherwise both stay unset. An empty id means the mapping stores its
    // shortname as plain text instead.
    if (!shortName.isEmpty()) {
      IElement shortname = shortnameElements.get(IdUtil.asPO(shortName));
      if (shortname != null) {
        fillElementTO(shortnameTO, shortname.getElementKind(), shortname);
        response.setShortnameRef(shortnameTO);
        response.setShortnameName(shortname.getName());
      }
    }
    else {
      response.setShortnameName(vmMappingSO.getShortNameString());
    }

    // The default shortname is set independently of the explicit one, so a mapping may carry both.
    IElement defaultShortName = defaultShortnameElements.get(mappingVariableId);
    if (defaultShortName != null) {
      ShortnameTO defaultShortnameTO = BaseMeta.FACTORY.createShortnameTO();
      fillElementTO(defaultShortnameTO, ElementKind.SHORT_NAME, defaultShortName);
      response.setDefaultShortname(defaultShortnameTO);
    }

    response.setSimulationVariable(vmMappingSO.getSimulationVariable());
    response.setUnit(vmMappingSO.getUnit());
    response.setTask(vmMappingSO.getTask());
    response.setDescription(vmMappingSO.getDescription());

    return response;
  }

  private void loadAllPOs(VMVariableMappingSO mappingsDeserialized) {

    Set<Long> mappingClassPOIds = new HashSet<Long>();
    for (VMMappingClassSO vmMappingClassSO : mappingsDeserialized.getClasses()) {
      mappingClassPOIds.add(IdUtil.asPO(vmMappingClassSO.getClazzId()));
    }
    // we load the mapping class elements here as well
    mapClassElements = modelAPI.getElementsById(mappingClassPOIds, ElementKind.MAPPING_CLASS, false);

    // Variables are loaded as children of the listed classes, not from the ids in the stored
    // mappings; variables of other classes are fetched later, one by one.
    mapVarElements = modelAPI.findElementsByParentId(mappingClassPOIds, ElementKind.MAPPING_VARIABLE.getSingleton(), true);

    Set<Long> shortnamePOIds = new HashSet<Long>();
    for (VMMappingSO vmMappingSO : mappingsDeserialized.getMappings()) {
      String shortName = vmMappingSO.getShortNameId();
      if (!shortName.isEmpty()) {
        shortnamePOIds.add(IdUtil.asPO(shortName));
      }
    }

    shortnameElements = modelAPI.getElementsById(shortnamePOIds, ElementKind.SHORT_NAME, false);

    // Gathers the ids whose visibility is collected in one call at the end of this method.
    Set<Long> allIds = new HashSet<Long>(mappingClassPOIds.size() + mapVarElements.size() + shortnamePOIds.size() + mapVarElements.size());
    allIds.addAll(mappingClassPOIds);
    allIds.addAll(mapVarElements.keySet());
    allIds.addAll(shortnamePOIds);

    // Skipped when there are no variables, so findRelation is never called with an empty id set.
    if (!mapVarElements.isEmpty()) {
      List<XmElementRelationPO> relations = modelAPI.findRelation(mapVarElements.keySet(), null, RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME);
      Set<Long> toIds = IdUtilPO.toAsPOSet1(relations);
      Map<Long, IElement> shortNames = modelAPI.getElementsById(toIds, ElementKind.SHORT_NAME, false);

      for (XmElementRelationPO relation : relations) {
        Long fromId = IdUtilPO.fromAsPO(relation);
        Long toId = IdUtilPO.toAsPO(relation);
        // Keyed by the relation's source variable; if a variable has several such relations, the
        // last one in the list wins.
        defaultShortnameElements.put(fromId, shortNames.get(toId));
        allIds.add(toId);
      }
    }

    // Visibilities are collected in one batch for every id loaded in this method, including the
    // default shortnames.
    AuthModelHolder.getAuthModel().collectVisibilities(allIds, null);
  }

}
