/*
 * Imports a parsed communication bus description into the model as a package tree of mapping
 * classes, one per message and direction, and mapping variables, one per signal plus one for the
 * message itself. Matching existing elements are updated rather than duplicated. importBusMapping
 * parses and filters the bus, then persistCommunicationBus resolves stereotypes and the target
 * package path, reuses or creates the RX and TX packages, and generates classes and variables node
 * by node. Existing classes are first collected into deprecatedClassesMap and busIdToClassesMap;
 * each imported message that matches one removes it from the deprecated map, and whatever remains
 * is renamed and flagged deprecated at the end. New and modified elements accumulate in
 * saveContext, which the caller persists.
 */
package de.vw.exam.server.bcf.modelling.modul.bm;

import de.vw.exam.server.bcf.modelling.authorization.InvisibleRefChecker;
import de.vw.exam.server.bcf.modelling.create.MappingClassPOCreator;
import de.vw.exam.server.bcf.modelling.create.MappingVariablePOCreator;
import de.vw.exam.server.bcf.modelling.create.PackagePOCreator;
import de.vw.exam.server.bcf.modelling.create.factories.CreateElementManager;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.BusIdentifier;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.BusmappingParserFactory;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.CommunicationBus;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.CommunicationBusMessage;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.CommunicationBusNode;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.CommunicationBusSignal;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.HistoryLog;
import de.vw.exam.server.bcf.modelling.modul.bm.parser.IFileParser;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.data.design.po.mappings.XmMappingVariablePO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.BusImportBitPositionChangedException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.common.bm.DataRow;
import de.vw.exam.shared.common.util.RichTextConverter;
import de.vw.exam.shared.ws1.basetypes.BusAttributeType;
import de.vw.exam.shared.ws1.basetypes.BusType;
import de.vw.exam.shared.ws1.basetypes.BusTypeDetail;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.busmapping.BMPreferencesTO;
import de.vw.exam.shared.ws1.create.CreateMappingClassTO;
import de.vw.exam.shared.ws1.create.CreateMappingVariableTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreatePackageTO;
import de.vw.exam.shared.ws1.types.FileTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps per-import state in fields, so an instance runs one import at a time.
 * persistCommunicationBus clears the stereotype sets, deprecatedClassesMap, busIdToClassesMap and
 * identifierSet. It does not clear parentId2CreatedPackages, mappingClassId2HighestOrdinal or
 * saveContext, so a second import on the same instance keeps those values.
 */
public class BusMappingImportAssembler extends ElementTOAssembler {

  /**
   * Set from bus.getBusType() in persistCommunicationBus. createMessageIdentifier and
   * createSignalIdentifier compare it case-insensitively against CAN, LIN, MOST and FLEXRAY to
   * choose the identifier format.
   */
  protected String sBusType;
  /**
   * Not reassigned in this class. It is written to every new class and variable, and it is
   * compared against existing ones, so any differing stored value is overwritten and logged as a
   * change.
   */
  protected BusTypeDetail busTypeDetail = BusTypeDetail.NOTAPPLICABLE;
  /**
   * Stereotype element ids resolved from the preferences. setStereotypes makes each imported
   * class's assignments equal exactly this set.
   */
  private final Set<Long> newMappingClassStereotypes = new HashSet<>();
  /**
   * Same as the class set, but applied to every imported mapping variable.
   */
  private final Set<Long> newMappingVariableStereotypes = new HashSet<>();
  /**
   * The vehicle project id with dots replaced by underscores. It is the prefix of every class name
   * and every message bus id.
   */
  protected String projectTitle;

  /* elements that are in the DB but not in the currently imported bus mapping */
  private final Map<String, IElementVersionPO> deprecatedClassesMap = new HashMap<>();
  /* Map to derive mapping class from bus id, ar uuid or pv uuid.
   * must be fed during putAllClassesToDeprecatedList() */
  private final Map<BusIdentifier, XmMappingClassPO> busIdToClassesMap = new HashMap<>();
  /* unique messages from the bus xml */
  private final Set<BusIdentifier> identifierSet = new HashSet<>();

  /**
   * Packages created during the run, keyed by the parent's XML id. getPackage consults this map
   * before the model, so a package created but not yet saved is found again instead of being
   * created twice.
   */
  private final Map<String, List<XmPackagePO>> parentId2CreatedPackages = new HashMap<>();
  /**
   * Last ordinal handed out per mapping class XML id. Consecutive new variables of one class
   * therefore get increasing ordinals without re-reading the model. The first lookup for a class
   * seeds the value from the stored maximum.
   */
  private final Map<String, Integer> mappingClassId2HighestOrdinal = new HashMap<>();

  protected final IChangeModelAPI changeModelAPI;
  protected final IRefactorModelAPI refactorModelApi;
  protected final PackagePOCreator pckPOCreator;
  protected final MappingClassPOCreator mcPOCreator;
  protected final MappingVariablePOCreator mvPOCreator;
  /**
   * Receives every new and modified element. importBusMapping returns it unsaved.
   */
  protected SaveContext saveContext;

  /**
   * Creates the three PO creators from one CreateElementManager and hands all of them the same map
   * instance as domain-id cache.
   */
  public BusMappingImportAssembler(String sessionId, HasRefactorModelAPI hasRefactorModelAPI) {
    super(sessionId, hasRefactorModelAPI);
    this.projectTitle = "";
    this.changeModelAPI = hasRefactorModelAPI.changeModelAPI();
    this.refactorModelApi = hasRefactorModelAPI.refactorModelAPI();
    CreateElementManager createManager = new CreateElementManager(sessionId, modelAPI);
    pckPOCreator = (PackagePOCreator) createManager.createPOCreator(ElementKind.PACKAGE);
    mcPOCreator = (MappingClassPOCreator) createManager.createPOCreator(ElementKind.MAPPING_CLASS);
    mvPOCreator = (MappingVariablePOCreator) createManager.createPOCreator(ElementKind.MAPPING_VARIABLE);
    Map<Long, Long> element2DomainId = new HashMap<>();
    pckPOCreator.setDomainIdCache(element2DomainId);
    mcPOCreator.setDomainIdCache(element2DomainId);
    mvPOCreator.setDomainIdCache(element2DomainId);
    saveContext = new SaveContext();
  }

  /**
   * Parses the file, drops SOME/IP messages and void signals, then builds the model changes.
   * Nothing is stored here: the returned SaveContext must be persisted by the caller.
   */
  public SaveContext importBusMapping(FileTO file, final String vehicleProjectID, final BusType busType,
          final BMPreferencesTO preferences, final IJobProgressMonitor monitor) {
    CommunicationBus bus = createBus(file, busType, preferences, monitor);
    BusMappingFilter.removeSomeIpMessages(bus);
    BusMappingFilter.removeVoidSignals(bus);
    persistCommunicationBus(bus, vehicleProjectID, preferences, monitor);

    return saveContext;
  }

  /**
   * The parser fills dataContainer with one DataRow per node. Rows are keyed by name in a TreeMap,
   * so nodes are read in alphabetical order and rows with a duplicate name collapse to the last
   * one. Each node is imported under its use name.
   */
  private CommunicationBus createBus(final FileTO file, final BusType busType, final BMPreferencesTO preferences,
          final IJobProgressMonitor monitor) {
    // Initialize file parser
    IFileParser<?> parser = BusmappingParserFactory.createParser(busType, file, preferences);
    List<DataRow> dataContainer = new ArrayList<>();
    parser.getMetaInformation(dataContainer);

    CommunicationBus bus = parser.createCommunicationBus("Testproject", busType.getLiteral(), busType.getLiteral());

    // Import nodes
    TreeMap<String, DataRow> nodesToImport = new TreeMap<>();

    // convert to TreeMap
    for (DataRow row : dataContainer) {
      String nodeName = row.getName();
      nodesToImport.put(nodeName, row);
    }

    // Example: 4 nodes give calculateWork = 12. The monitor is then started with 22 units, and
    // this loop reports 4 of them.
    int work = calculateWork(nodesToImport);
    monitor.start(work + 10);

    for (String nodeName : nodesToImport.keySet()) {
      monitor.checkCancel();
      monitor.beginTask("Reading node " + nodeName);
      DataRow row = nodesToImport.get(nodeName);
      String useName = row.getUseName();
      parser.importSelectedNode(bus, nodeName, useName);
      monitor.worked(1);
    }
    return bus;
  }

  /**
   * Counts three units per node: one for reading in createBus and one each for TX and RX in
   * createMappingClassesForNodes. The fixed steps are covered by the extra 10 added in createBus.
   */
  protected int calculateWork(TreeMap<String, DataRow> nodesToImport) {
    // persisting each node: 3 jobs * number of nodes
    return nodesToImport.size() * 3;
  }

  /**
   * The order matters. Stereotypes and the package path are resolved first, then classes are
   * matched or created, and only then is deprecation applied. Only after every node has been
   * processed does deprecatedClassesMap hold just the classes no message matched.
   */
  protected void persistCommunicationBus(CommunicationBus bus, String vehicleProjectID, BMPreferencesTO preferences,
          IJobProgressMonitor monitor) {
    newMappingClassStereotypes.clear();
    newMappingVariableStereotypes.clear();
    deprecatedClassesMap.clear();
    busIdToClassesMap.clear();
    identifierSet.clear();

    sBusType = bus.getBusType();

    monitor.checkCancel();
    monitor.beginTask("Apply user defined settings");

    String targetDir = preferences.getTargetPackage();
    // Both paths are split on dots into nested package names. Example: a target package
    // "Buses.Import" and vehicle project "P.Q" lead to root/Buses/Import/P/Q, and projectTitle
    // becomes "P_Q".
    String[] packageNames = targetDir.split("\\.");
    String[] projectNames = vehicleProjectID.split("\\.");

    // The preferences hold comma-separated stereotype UUIDs. The lookup returns only the ones
    // found, keyed by element id, and only those ids are kept.
    String[] newMappingClassStereotypesArray = preferences.getClassStereotypes().split(",");
    String[] newMappingVariableStereotypesArray = preferences.getAttributeStereotypes().split(",");
    monitor.worked(1);
    monitor.checkCancel();
    monitor.beginTask("Calculating Stereotypes to add");

    if (newMappingClassStereotypesArray.length > 0) {
      Map<Long, IElement> stereotypes = modelAPI.findElementsByUUID(Arrays.asList(newMappingClassStereotypesArray),
              ElementKind.STEREOTYPE.getSingleton(), false);
      newMappingClassStereotypes.addAll(stereotypes.keySet());
    }
    if (newMappingVariableStereotypesArray.length > 0) {
      Map<Long, IElement> stereotypes = modelAPI.findElementsByUUID(Arrays.asList(newMappingVariableStereotypesArray),
              ElementKind.STEREOTYPE.getSingleton(), false);
      newMappingVariableStereotypes.addAll(stereotypes.keySet());
    }
    monitor.worked(1);
    projectTitle = vehicleProjectID.replaceAll("\\.", "_");

    // Create/Get the Parent Packages based on the path provided by user
    Long parentPackageId = createOrGetParentPackage(packageNames, projectNames, monitor);

    // Create mapping classes for nodes (messages)
    createMappingClassesForNodes(bus.getCommunicationNodes(), parentPackageId, monitor);

    monitor.checkCancel();
    monitor.beginTask("Update deprecated messages");
    // Must run after createMappingClassesForNodes, because every matched class has by then been
    // removed from deprecatedClassesMap.
    markDeprecatedClasses();
    monitor.worked(1);

    // actual persisting is done by the calling method
  }

  /**
   * Descends from the root package through the target path, then through the project path. At each
   * step it reuses a package found by getPackage or creates one and registers it in saveContext.
   * It returns the id of the deepest package, which then holds RX and TX.
   */
  private Long createOrGetParentPackage(String[] packageNames, String[] projectNames, IJobProgressMonitor monitor) {
    monitor.checkCancel();
    monitor.beginTask("Preparing package structure");

    Long parentPackageId = SpecialElementIdGetter.getRootPackageId(modelAPI);
    IElementVersionPO parentPackage = null;
    for (String pkgName : packageNames) {
      parentPackage = getPackage(parentPackageId, pkgName);
      if (parentPackage == null) {
        parentPackage = createPackagePO(pkgName, parentPackageId);
        saveContext.addNewElement(parentPackage);
      }
      parentPackageId = IdUtilPO.asPO(parentPackage);
    }

    for (String projectName : projectNames) {
      parentPackage = getPackage(parentPackageId, projectName);
      if (parentPackage == null) {
        parentPackage = createPackagePO(projectName, parentPackageId);
        saveContext.addNewElement(parentPackage);
      }
      parentPackageId = IdUtilPO.asPO(parentPackage);
    }

    monitor.worked(1);
    return parentPackageId;
  }

  /**
   * First searches packages created in this run under the same parent, by exact name. It then asks
   * the model for any package variant with that name. Returns the version, or null when neither
   * lookup finds one.
   */
  protected IElementVersionPO getPackage(Long parentId, String name) {
    List<XmPackagePO> childPackages = parentId2CreatedPackages.get(IdUtil.asXML(parentId));
    if (childPackages != null) {
      for (XmPackagePO pkg : childPackages) {
        if (pkg.getName().equals(name)) {
          return pkg;
        }
      }
    }
    IElement element = modelAPI.findElementByParentIdAndName(parentId, name, ElementKindUtil.PACKAGE_VARIANTS, false);
    return element == null ? null : element.getVersion();
  }

  /**
   * Reuses or creates the RX and TX packages below the project package. It collects their existing
   * classes, then, for each node in list order, generates TX classes followed by RX classes,
   * reporting one monitor unit per step.
   */
  protected void createMappingClassesForNodes(List<CommunicationBusNode> nodes, Long parentPackageId,
          IJobProgressMonitor monitor) {
    monitor.checkCancel();
    monitor.beginTask("Create RX package");
    IElementVersionPO loadedRxPackage = getPackage(parentPackageId, "RX");
    IElementVersionPO rxPackage = null;
    if (loadedRxPackage == null) {
      rxPackage = createPackagePO("RX", parentPackageId);
      saveContext.addNewElement(rxPackage);
    } else {
      rxPackage = loadedRxPackage;
    }
    monitor.worked(1);
    monitor.checkCancel();
    monitor.beginTask("Create TX package");
    IElementVersionPO loadedTxPackage = getPackage(parentPackageId, "TX");
    IElementVersionPO txPackage = null;
    if (loadedTxPackage == null) {
      txPackage = createPackagePO("TX", parentPackageId);
      saveContext.addNewElement(txPackage);
    } else {
      txPackage = loadedTxPackage;
    }
    monitor.worked(1);
    monitor.checkCancel();
    monitor.beginTask("Prepare data structures");
    // load all existing classes from RX package
    putAllClassesToDeprecatedList(loadedRxPackage);
    // load all existing classes from TX package
    putAllClassesToDeprecatedList(loadedTxPackage);

    monitor.worked(1);
    // time to import
    for (CommunicationBusNode node : nodes) {
      monitor.checkCancel();
      monitor.beginTask("Create/update TX messages for node '" + node.getName() + "' in Project '" + projectTitle + "'");
      // create all classes to TX Package
      generateMessageClasses(txPackage, node, "", "TX", sBusType);
      monitor.worked(1);
      monitor.checkCancel();
      monitor.beginTask("Create/update RX messages for node '" + node.getName() + "' in Project '" + projectTitle + "'");
      // create all classes to RX Package
      generateMessageClasses(rxPackage, node, "", "RX", sBusType);
      monitor.worked(1);
    }
  }

  /**
   * Collect all existing mapping classes in deprecated class-map and bus-id map
   */
  protected void putAllClassesToDeprecatedList(IElementVersionPO parent) {
    // check if package exists or not
    if (parent == null) {
      return;
    } else {
      Long parentId = IdUtilPO.asPO(parent);
      Map<Long, IElement> childMappingClasses =
              modelAPI.findElementsByParentId(parentId, ElementKind.MAPPING_CLASS.getSingleton(), true);
      for (IElement element : childMappingClasses.values()) {
        if (element.hasVersion()) {
          XmMappingClassPO mappingClass = (XmMappingClassPO) element.getDetail();
          deprecatedClassesMap.put(mappingClass.getUuid(), mappingClass);
          if (mappingClass.isBus() && !mappingClass.getBusId().isEmpty()) {
            BusIdentifier busIdentifier =
                    new BusIdentifier(mappingClass.getBusId(), mappingClass.getArUuid(), mappingClass.getPvUuid());
            busIdToClassesMap.put(busIdentifier, mappingClass);
          }
        }
      }
    }
  }

  /**
   * Add "_deprecated" flag to the classes which are no longer in the bus mapping
   */
  private void markDeprecatedClasses() {
    // Text to set in History Field
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd ',' HH:mm:ss ");
    // A single timestamp is used for every history entry of this batch.
    Date currentTime = new Date();
    // Rename classes that need to be marked "deprecated"
    Map<String, String> idToNewName = new HashMap<>();
    for (IElementVersionPO deprecatedClass : deprecatedClassesMap.values()) {
      Long classId = IdUtilPO.asPO(deprecatedClass);
      if (!deprecatedClass.isDeprecated()) {
        idToNewName.put(IdUtil.asXML(classId), deprecatedClass.getName() + "_deprecated");
        Map<Long, IElement> attributes =
                modelAPI.findElementsByParentId(classId, ElementKind.MAPPING_VARIABLE.getSingleton(), false);
        markDeprecatedAttributes(attributes.values());
      }
    }
    // Renaming goes through the refactor API rather than setName, and only its returned modified
    // elements are flagged.
    SaveContext ctx = refactorModelApi.rename(sessionId, idToNewName);
    for (IElementVersionPO renamedElement : ctx.getUnmodifiableModifyElements()) {
      // set deprecated flag and history entry
      PreparePOModification.prepare(sessionId, renamedElement);
      IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, renamedElement);
      DocSO docSO = SOGetterSetter.getDocSO(fullName, renamedElement);
      docSO.setHistory("Marked deprecated by BusImportTool " + formatter.format(currentTime));
      SOGetterSetter.setDocSO(fullName, renamedElement, docSO);
      renamedElement.setDeprecated(true);
      saveContext.addModifyElement(renamedElement);
    }
  }

  /**
   * Add "_deprecated" flag to the given deprecated attributes
   * 
   * @param deprecatedAttributes Super-set of attributes from all message
   */
  private void markDeprecatedAttributes(Collection<IElement> deprecatedAttributes) {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd ',' HH:mm:ss ");
    Date currentTime = new Date();
    Map<String, String> idToNewName = new HashMap<>();
    for (IElement deprecatedAttribute : deprecatedAttributes) {
      if (deprecatedAttribute.hasVersion()) {
        XmElementVersionPO daVersion = deprecatedAttribute.getVersion();
        Long attributeId = IdUtilElement.asPO(deprecatedAttribute);
        if (!daVersion.isDeprecated()) {
          idToNewName.put(IdUtil.asXML(attributeId), daVersion.getName() + "_deprecated");
        }
      }
    }
    SaveContext ctx = refactorModelApi.rename(sessionId, idToNewName);
    for (IElementVersionPO renamedElement : ctx.getUnmodifiableModifyElements()) {
      // set deprecated flag and history entry
      PreparePOModification.prepare(sessionId, renamedElement);
      IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, renamedElement);
      DocSO docSO = SOGetterSetter.getDocSO(fullName, renamedElement);
      docSO.setHistory("Marked deprecated by BusImportTool " + formatter.format(currentTime));
      SOGetterSetter.setDocSO(fullName, renamedElement, docSO);
      renamedElement.setDeprecated(true);
      saveContext.addModifyElement(renamedElement);
    }
  }

  /**
   * For each message, builds a BusIdentifier from the bus id and from the AR and PV UUIDs suffixed
   * with the direction, for example "abc" becomes "abc_TX". The same message therefore yields
   * distinct identifiers in TX and RX. It then updates a matching class in this parent or creates
   * a new one, and in both cases reconciles the signal variables.
   */
  protected void generateMessageClasses(IElementVersionPO parent, CommunicationBusNode node, String nameAffix,
          String direction, String busType) {
    Long parentId = IdUtilPO.asPO(parent);

    for (CommunicationBusMessage message : node.getCommunicationBusMessages()) {
      String busIdStr = createMessageIdentifier(message, nameAffix + direction);
      String arIdStr = message.getArUuid() != null ? message.getArUuid() + "_" + direction : null;
      String pvIdStr = message.getPvUuid() != null ? message.getPvUuid() + "_" + direction : null;
      BusIdentifier messageID = new BusIdentifier(busIdStr, arIdStr, pvIdStr);
      // identifierSet is shared across all nodes and both directions. A message whose identifier
      // was already handled in this import is skipped entirely, including its signals.
      boolean messageIDIsUnique = identifierSet.add(messageID);
      if (!messageIDIsUnique) {
        continue; // skip identical messages with identical signals
      }
      // Naming schema: ProjectTitle_TX/RX_MessageName
      String newName = projectTitle + "_" + nameAffix + direction + "_" + message.getName();

      // ! WARNING ! The order must be this:
      XmMappingClassPO existingMappingClass = busIdToClassesMap.values().stream()
              .filter(mapClass -> newName.equals(mapClass.getName())).findAny().orElse(null);
      if (existingMappingClass == null) {
        existingMappingClass = busIdToClassesMap.keySet().stream()
                .filter(mdlElmtId -> mdlElmtId.isMatching(messageID, true)).findAny()
                .map(mdlElmtId -> (XmMappingClassPO) busIdToClassesMap.get(mdlElmtId)).orElse(null);
      }

      if (existingMappingClass != null) {
        // Prepares the PO for modification before any setter runs on it.
        PreparePOModification.prepare(sessionId, existingMappingClass);
        // do not change mapping classes from other projects/packages
        if (!existingMappingClass.getParentId().equals(parentId)) {
          continue;
        }
        // collect changes and update the doc only if something changed
        HistoryLog historyLog = new HistoryLog();
        if (!existingMappingClass.isLean()) {
          historyLog.addEntry("set Lean flag");
          existingMappingClass.setLean(true);
        }
        if (checkStringAttribute(existingMappingClass.getName(), newName, historyLog, "Name")) {
          existingMappingClass.setName(newName);
        }
        BusTypeDetail oldBusTypeDetail = existingMappingClass.getBusTypeDetail();
        if (oldBusTypeDetail != busTypeDetail) {
          historyLog.addEntry("BusTypeDetail changed");
          existingMappingClass.setBusTypeDetail(busTypeDetail);
        }
        if (checkStringAttribute(existingMappingClass.getPvUuid(), messageID.getPvUuid(), historyLog, "PV-UUID")) {
          existingMappingClass.setPvUuid(messageID.getPvUuid());
        }
        if (checkStringAttribute(existingMappingClass.getArUuid(), messageID.getArUuid(), historyLog, "AR-UUID")) {
          existingMappingClass.setArUuid(messageID.getArUuid());
        }
        if (checkStringAttribute(existingMappingClass.getBusId(), messageID.getBusId(), historyLog, "Bus-ID")) {
          existingMappingClass.setBusId(messageID.getBusId());
        }
        IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, existingMappingClass);
        if (setStereotypes(fullName, existingMappingClass, newMappingClassStereotypes)) {
          historyLog.addEntry("Stereotype-Assignment changed");
        }
        // Runs even when the class itself is unchanged. Variable changes are logged and queued on
        // the variables, not on this class.
        generateSignalAttributes(existingMappingClass, message, direction, messageID);
        // Unset "_deprecated"
        if (existingMappingClass.isDeprecated()) {
          existingMappingClass.setDeprecated(false);
          historyLog.addEntry("Unmarked deprecated");
        }
        if (!historyLog.isEmpty()) {
          historyLog.updateDocSO(existingMappingClass, fullName);
          saveContext.addModifyElement(existingMappingClass);
        }
        // Removing the UUID keeps the class from being renamed by markDeprecatedClasses.
        deprecatedClassesMap.remove(existingMappingClass.getUuid());
      } else {
        // create message class
        XmMappingClassPO newMappingClass = createMappingClass(newName, IdUtil.asXML(parentId), messageID, busType);
        newMappingClass.setLean(true);
        // Built from the parent id and the new name rather than from the PO.
        IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, parentId, newName);
        setStereotypes(fullName, newMappingClass, newMappingClassStereotypes);
        DocSO docSO = SOGetterSetter.getDocSO(fullName, newMappingClass);
        String description = message.getAttributeValue("Comment");
        if (!description.isEmpty()) {
          DescriptionUtil.setDescription(docSO, description);
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd ',' HH:mm:ss ");
        Date currentTime = new Date();
        String plainText = "Imported by BusImportTool " + formatter.format(currentTime);
        docSO.setHistory(new RichTextConverter().getRichText(plainText));
        SOGetterSetter.setDocSO(fullName, newMappingClass, docSO);
        saveContext.addNewElement(newMappingClass);
        generateSignalAttributes(newMappingClass, message, direction, messageID);
      }
    }
  }

  /**
   * Reconciles the variables of one mapping class with the message's signals. A pseudo-signal with
   * number -1, named after the class, is inserted at index 0 of the message's own signal list so
   * that a message-level variable is matched or created like any signal. It is removed again at
   * the end, but only when no exception interrupts the loop.
   */
  private void generateSignalAttributes(XmMappingClassPO parent, CommunicationBusMessage message, String direction,
          BusIdentifier messageID) {
    Long parentId = IdUtilPO.asPO(parent);
    List<CommunicationBusSignal> signals = message.getCommunicationBusSignals();
    CommunicationBusSignal messageAttributeSignal = new CommunicationBusSignal(-1, parent.getName());
    signals.add(0, messageAttributeSignal);
    Map<Long, IElement> mappingVars = modelAPI.findElementsByParentId(parentId, ElementKind.MAPPING_VARIABLE.getSingleton(), true);
    List<IElement> attributesInClass = new ArrayList<>();
    for (IElement element : mappingVars.values()) {
      if (element.hasVersion()) {
        attributesInClass.add(element);
      }
    }
    // deprecatedAttributes starts with every versioned variable, keyed by UUID. Matched ones are
    // removed, and the rest are deprecated after the loop.
    TreeMap<String, IElement> deprecatedAttributes = new TreeMap<>();
    Map<BusIdentifier, XmMappingVariablePO> busIdToAttributesMap = new HashMap<>();

    for (IElement existingAttribute : attributesInClass) {
      XmMappingVariablePO mvDetail = (XmMappingVariablePO) existingAttribute.getDetail();
      deprecatedAttributes.put(existingAttribute.getUuid(), existingAttribute);
      BusIdentifier busIdentifier = new BusIdentifier(mvDetail.getBusId(), mvDetail.getArUuid(), mvDetail.getPvUuid());
      // When two stored variables share an identifier, a deprecated one does not replace one
      // already mapped. A non-deprecated later one always replaces the earlier one.
      if (mvDetail.isDeprecated() && busIdToAttributesMap.containsKey(busIdentifier)) {
        // keep the already mapped attribute instead of a deprecated one
      } else {
        busIdToAttributesMap.put(busIdentifier, mvDetail);
      }
    }

    for (CommunicationBusSignal signal : signals) {
      String busIdStr = createSignalIdentifier(signal, messageID.getBusId());
      String arIdStr = signal.getArUuid() != null ? signal.getArUuid() + "_" + direction : null;
      String pvIdStr = signal.getPvUuid() != null ? signal.getPvUuid() + "_" + direction : null;
      // ID = messageID + @[signalID or StartPos]
      BusIdentifier signalID = new BusIdentifier(busIdStr, arIdStr, pvIdStr);

      // m(SignalName)
      String mName = "m" + signal.getName();
      String newName;
      // m(SignalName) + __MPX_[Kennung]
      String muxCode = signal.getAttributeValue("MUX_code");
      if (!muxCode.isEmpty()) {
        // Example:
        // m(SignalName)__MPX_[Kennung]
        newName = mName + "__MPX_" + muxCode;
      } else {
        newName = mName;
      }

      // Name first, then identifier. Here isMatching is called with false, whereas the class
      // lookup passes true.
      XmMappingVariablePO existingAttribute = busIdToAttributesMap.values().stream()
              .filter(attr -> newName.equals(attr.getName())).findAny().orElse(null);
      if (existingAttribute == null) {
        existingAttribute = busIdToAttributesMap.keySet().stream().filter(mdlElmtId -> mdlElmtId.isMatching(signalID, false))
                .findAny().map(k -> busIdToAttributesMap.get(k)).orElse(null);
      }
      if (existingAttribute != null) {
        PreparePOModification.prepare(sessionId, existingAttribute);
        HistoryLog historyLog = new HistoryLog();
        if (checkStringAttribute(existingAttribute.getName(), newName, historyLog, "Name")) {
          // Runs before setName. If another variable of the same class already carries the new
          // name, it throws and the whole import stops.
          checkBitPosition(existingAttribute, newName);
          existingAttribute.setName(newName);
        }
        if (checkStringAttribute(existingAttribute.getPvUuid(), signalID.getPvUuid(), historyLog, "PV-UUID")) {
          existingAttribute.setPvUuid(signalID.getPvUuid());
        }
        if (checkStringAttribute(existingAttribute.getArUuid(), signalID.getArUuid(), historyLog, "AR-UUID")) {
          existingAttribute.setArUuid(signalID.getArUuid());
        }
        if (checkStringAttribute(existingAttribute.getBusId(), signalID.getBusId(), historyLog, "Bus-ID")) {
          existingAttribute.setBusId(signalID.getBusId());
        }
        BusTypeDetail oldBusTypeDetail = existingAttribute.getBusTypeDetail();
        if (oldBusTypeDetail != busTypeDetail) {
          historyLog.addEntry("BusTypeDetail changed");
          existingAttribute.setBusTypeDetail(busTypeDetail);
        }

        IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, existingAttribute);
        if (setStereotypes(fullName, existingAttribute, newMappingVariableStereotypes)) {
          historyLog.addEntry("Stereotype-Assignment changed");
        }
        // signal has been found so remove it from to be implemented deprecated
        // signals
        deprecatedAttributes.remove(existingAttribute.getUuid());
        if (existingAttribute.isDeprecated()) {
          existingAttribute.setDeprecated(false);
          historyLog.addEntry("Unmarked deprecated");
        }
        if (!historyLog.isEmpty()) {
          historyLog.updateDocSO(existingAttribute, fullName);
          saveContext.addModifyElement(existingAttribute);
        }
      } else {
        BusAttributeType bat = BusAttributeType.SIGNAL;
        // The type is MESSAGE only when the signal name equals the class name. That is always true
        // for the pseudo-signal, and also for any real signal with that name.
        if (signal.getName().equals(parent.getName())) {
          bat = BusAttributeType.MESSAGE;
        }

        XmMappingVariablePO signalAttribute =
                createMappingVariable(newName, IdUtil.asXML(parentId), signalID, bat);
        IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, parentId, newName);
        setStereotypes(fullName, signalAttribute, newMappingVariableStereotypes);
        DocSO docSO = SOGetterSetter.getDocSO(fullName, signalAttribute);
        // The message-level variable takes the message's comment, while signal variables take the
        // signal's own comment.
        String description = bat == BusAttributeType.MESSAGE ? message.getAttributeValue("Comment")
                : signal.getAttributeValue("Comment");
        if (description != null && !description.isEmpty()) {
          DescriptionUtil.setDescription(docSO, description);
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd ',' HH:mm:ss ");
        Date currentTime = new Date();
        String plainText = "Imported by BusImportTool " + formatter.format(currentTime);
        docSO.setHistory(new RichTextConverter().getRichText(plainText));
        SOGetterSetter.setDocSO(fullName, signalAttribute, docSO);
        saveContext.addNewElement(signalAttribute);
      }
    }
    // Deprecates the unmatched variables first, then restores the message's signal list by
    // removing the pseudo-signal.
    markDeprecatedAttributes(deprecatedAttributes.values());
    signals.remove(messageAttributeSignal);
  }

  /**
   * Parses the "ID" attribute as hex after removing "0x"; for example, "0x1A" gives 26. A value
   * that is not valid hex, or one beyond the int range such as "0xFFFFFFFF", throws
   * NumberFormatException, so -1 is logged and used. CAN and LIN give "P_Q_TX:26". MOST appends
   * "_" plus OPTypeCode. FLEXRAY uses the raw ID string, unparsed. Any other bus type returns an
   * empty string.
   */
  protected String createMessageIdentifier(CommunicationBusMessage message, String direction) {
    String id = "";
    int idAttribute = -1;
    try {
      String hexString = message.getAttributeValue("ID");
      String s = hexString.replace("0x", "");

      idAttribute = Integer.valueOf(s, 16);
    } catch (NumberFormatException e) {
      ExamLogger.getLogger(BusMappingImportAssembler.class).warn(LogCode.BASE_MODUL_BM,
              "Value of 'ID' attribute does not contain a valid ID for message '%s'. Using -1 instead.",
              new Object[]{message.getName()});
    }
    if (sBusType.equalsIgnoreCase("CAN") || sBusType.equalsIgnoreCase("LIN")) {
      id = projectTitle + "_" + direction + ":" + idAttribute;
    } else if (sBusType.equalsIgnoreCase("MOST")) {
      id = projectTitle + "_" + direction + ":" + idAttribute;
      id = id + "_" + message.getAttributeValue("OPTypeCode");
    } else if (sBusType.equalsIgnoreCase("FLEXRAY")) {
      id = projectTitle + "_" + direction + ":" + message.getAttributeValue("ID");
    }
    return id;
  }

  /**
   * Extends the message bus id per bus type. CAN and LIN add "__MPX_" plus the mux code when
   * present, then "@" plus the bit position, or "msg" when there is none. For example, "P_Q_TX:26"
   * with mux "2" and position "12" gives "P_Q_TX:26__MPX_2@12". MOST always adds "@" plus
   * Position. FLEXRAY adds "@" plus ID, or "msg". Other bus types return the message id unchanged.
   */
  protected String createSignalIdentifier(CommunicationBusSignal signal, String messageID) {
    String id = messageID;
    if (sBusType.equalsIgnoreCase("CAN") || sBusType.equalsIgnoreCase("LIN")) {
      String muxCode = signal.getAttributeValue("MUX_code");
      if (!muxCode.isEmpty()) {
        id = id + "__MPX_" + muxCode;
      }
      String pos = signal.getAttributeValue("Bitposition");
      if (!pos.isEmpty()) {
        id = id + "@" + pos;
      } else {
        id = id + "msg"; // message attribute UUID
      }
    } else if (sBusType.equalsIgnoreCase("MOST")) {
      id = id + "@" + signal.getAttributeValue("Position");
    } else if (sBusType.equalsIgnoreCase("FLEXRAY")) {
      String signalID = signal.getAttributeValue("ID");
      if (!signalID.isEmpty()) {
        id = id + "@" + signalID;
      } else {
        id = id + "msg"; // message attribute UUID
      }
    }

    return id;
  }

  /**
   * Creates the package through the shared creator and records it under its parent's XML id.
   * getPackage can then find it in this run before it is saved.
   */
  protected XmPackagePO createPackagePO(String name, Long parentId) {
    String parentXMLId = IdUtil.asXML(parentId);
    CreatePackageTO createPackage = CreateMeta.FACTORY.createCreatePackageTO();
    createPackage.setContainerElementId(parentXMLId);
    createPackage.setName(createNameTO(name, name));

    XmPackagePO newPackage = pckPOCreator.createPO(createPackage);
    List<XmPackagePO> createdPackages = parentId2CreatedPackages.get(parentXMLId);
    if (createdPackages == null) {
      createdPackages = new ArrayList<>();
      parentId2CreatedPackages.put(parentXMLId, createdPackages);
    }
    createdPackages.add(newPackage);
    return newPackage;
  }

  /**
   * Copies the bus id in through the transfer object, and the name, AR UUID and PV UUID onto the
   * created PO. A bus type string outside the five listed cases leaves whatever bus type the
   * creator set.
   */
  private XmMappingClassPO createMappingClass(String name, String parentId, BusIdentifier messageID, String busType) {
    CreateMappingClassTO createMappingClass = CreateMeta.FACTORY.createCreateMappingClassTO();
    createMappingClass.setContainerElementId(parentId);
    createMappingClass.setName(createNameTO(name, name));
    createMappingClass.setBusId(messageID.getBusId());

    XmMappingClassPO mappingClassPO = mcPOCreator.createPO(createMappingClass);

    mappingClassPO.setName(name);
    mappingClassPO.setArUuid(messageID.getArUuid());
    mappingClassPO.setPvUuid(messageID.getPvUuid());

    switch (busType) {
      case "CAN":
        mappingClassPO.setBusType(BusType.CAN);
        break;
      case "FLEXRAY":
        mappingClassPO.setBusType(BusType.FLEXRAY);
        break;
      case "LIN":
        mappingClassPO.setBusType(BusType.LIN);
        break;
      case "MOST":
        mappingClassPO.setBusType(BusType.MOST);
        break;
      case "ETHERNET":
        mappingClassPO.setBusType(BusType.ETHERNET);
        break;
      default:
        break;
    }

    mappingClassPO.setBusTypeDetail(busTypeDetail);

    return mappingClassPO;
  }

  /**
   * Every new variable gets Python type FLOAT, the attribute type, the bus identifier parts and
   * the next ordinal. Ordinals step by 100 from the highest known one. Example: stored ordinals
   * 100 and 300 give 400, then 500 for the next new variable. A class with no variables starts at
   * 100.
   */
  private XmMappingVariablePO createMappingVariable(String name, String parentId, BusIdentifier signalID,
          BusAttributeType attributeType) {
    CreateMappingVariableTO createMappingVariable = CreateMeta.FACTORY.createCreateMappingVariableTO();
    createMappingVariable.setContainerElementId(parentId); // parent message
    createMappingVariable.setName(createNameTO(name, name));
    createMappingVariable.setBusId(signalID.getBusId());
    createMappingVariable.setPyType(PythonType.FLOAT);

    XmMappingVariablePO mappingVariablePO = mvPOCreator.createPO(createMappingVariable);
    mappingVariablePO.setAttrType(attributeType);
    mappingVariablePO.setBusTypeDetail(busTypeDetail);
    mappingVariablePO.setArUuid(signalID.getArUuid());
    mappingVariablePO.setPvUuid(signalID.getPvUuid());
    mappingVariablePO.setName(name);
    // increase Ordinal by 100
    Integer highestOrdinal = mappingClassId2HighestOrdinal.get(parentId);
    if (highestOrdinal == null) {
      Map<Long, IElement> mappingVariables =
              modelAPI.findElementsByParentId(IdUtil.asPO(parentId), ElementKind.MAPPING_VARIABLE.getSingleton(), true);
      int max = 0;
      for (IElement mappingVariable : mappingVariables.values()) {
        if (mappingVariable.hasVersion()) {
          XmMappingVariablePO mvDetail = (XmMappingVariablePO) mappingVariable.getDetail();
          int ordinal = mvDetail.getOrdinal();
          max = Math.max(max, ordinal);
        }
      }
      highestOrdinal = max;
    }
    int nextOrdinal = highestOrdinal.intValue() + 100;
    mappingVariablePO.setOrdinal(nextOrdinal);
    mappingClassId2HighestOrdinal.put(parentId, nextOrdinal);
    return mappingVariablePO;
  }

  /**
   * Return true if the stereotype assignments have been changed
   */
  private boolean setStereotypes(IFullNameFetcher fullName, IElementVersionPO po, Set<Long> stereoIds) {
    Long poId = IdUtilPO.asPO(po);
    List<XmElementRelationPO> assignedStereotypeRels =
            modelAPI.findRelation(poId, IdUtil.NULLID_PO, RelationKind.ASSIGNED_STEREOTYPE);
    Set<Long> assignedStereotypes = new HashSet<>();
    TagAssignmentsSO tagAssignmentsSO = SOGetterSetter.getTagAssignmentsSO(fullName, po);
    boolean modifiedSO = false;
    for (XmElementRelationPO xmElementRelationPO : assignedStereotypeRels) {
      Long stereoId = IdUtilPO.toAsPO(xmElementRelationPO);
      if (stereoIds.contains(stereoId)) {
        assignedStereotypes.add(stereoId);
      } else {
        TagStereotypeAssignmentSO removed =
                SOUtil.removeAssignedStereotype(tagAssignmentsSO, IdUtil.asXML(stereoId));
        if (removed != null) {
          modifiedSO = true;
        }
      }
    }
    for (Long stereoId : stereoIds) {
      if (assignedStereotypes.contains(stereoId)) {
        continue;
      } else {
        SOUtil.getAssign(tagAssignmentsSO, IdUtil.asXML(stereoId), true);
        modifiedSO = true;
      }
    }
    if (modifiedSO) {
      // check the invisible references
      InvisibleRefChecker.checkSO(sessionId, poId, tagAssignmentsSO, modelAPI);
      // store the changed tag assignments
      SOGetterSetter.setTagAssignmentSO(fullName, po, tagAssignmentsSO);
    }
    return modifiedSO;
  }


  /*
   * Fails if another variable of the same parent already has the new name
   */
  private void checkBitPosition(XmMappingVariablePO variableToChange, String newName) {
    // Called only when a matched variable is renamed. A found element with the same id is the
    // variable itself and passes. The exception carries both variable ids, the new name and the
    // parent id.
    IElement variableWithSameName = modelAPI.findElementByParentIdAndName(variableToChange.getParentId(), newName,
            ElementKind.MAPPING_VARIABLE.getSingleton(), false);
    Long id = IdUtilElement.asPO(variableWithSameName);
    if (variableWithSameName != null && !id.equals(IdUtilPO.asPO(variableToChange))) {
      throw new BusImportBitPositionChangedException(IdUtilPO.asXML(variableToChange), newName, IdUtil.asXML(id), IdUtil.asXML(variableWithSameName.getParentId()));
    }
  }

  /**
   * If a new String is given and differs to the old string, a history entry is created and TRUE is returned, otherwise (same Strings) FALSE.
   * 
   * @param oldStrAttr The old version
   * @param newStrAttr The possible new version
   * @param historyLog A historyLog, in case of changes
   * @param attrName The name to be in the historyLog-entry
   * @return TRUE if there are changes, otherwise FALSE
   */
  private static boolean checkStringAttribute(String oldStrAttr, String newStrAttr, HistoryLog historyLog, String attrName) {
    // A null new value never counts as a change, so an import lacking an AR or PV UUID keeps the
    // stored one. A null old value with a non-null new one does count. Example: old null and new
    // "x_TX" log "changed from 'null' to 'x_TX'".
    boolean modified = false;
    if (newStrAttr != null && !newStrAttr.equals(oldStrAttr)) {
      historyLog.addEntry(attrName + " changed from '" + oldStrAttr + "' to '" + newStrAttr + "'");
      modified = true;
    }
    return modified;
  }
}
