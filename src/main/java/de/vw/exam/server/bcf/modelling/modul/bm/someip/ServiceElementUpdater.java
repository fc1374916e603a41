package de.vw.exam.server.bcf.modelling.modul.bm.someip;

import de.vw.exam.server.bcf.modelling.modul.vc.GetBrowserChildrenHandler;
import de.vw.exam.server.bcf.modelling.modul.vc.RestoreDeletedHandler;
import de.vw.exam.server.bo.modelling.modelapi.api.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmVersionPickerPO;
import de.vw.exam.server.data.design.po.structure.devel.StructureUtil;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.shared.common.someip.exammodel.AttributeProto;
import de.vw.exam.shared.common.someip.exammodel.ClientClassProto;
import de.vw.exam.shared.common.someip.exammodel.EnumLiteralProto;
import de.vw.exam.shared.common.someip.exammodel.EnumProto;
import de.vw.exam.shared.common.someip.exammodel.OperationProto;
import de.vw.exam.shared.common.someip.exammodel.ServiceStructure;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

/**
 * Updates the model structure of a service and its related bound classes during
 * service import.
 * 
 *
 */
public class ServiceElementUpdater
{
  
  /**
   * Only relations of these kinds are looked up, kept or created by updateRelations; expected
   * relations of any other kind are ignored.
   */
  private static final EnumSet<RelationKind> TO_UPDATE = EnumSet.of(RelationKind.INTERFACE_IMPLEMENTATION);
  
  private final ApiSessionLogger asl;
  private SaveContext context;
  private final ServiceXmPOManager pocreator;
  private long domainId;
  
  
  /**
   * 
   * @param asl the logger
   * @param pocreator creates and manages the model elements
   */
  public ServiceElementUpdater(ApiSessionLogger asl, ServiceXmPOManager pocreator) {
    this.asl = asl;
    this.pocreator = pocreator;
  }


  /**
   * Perform all update steps for the given service
   * @param service
   * @param domainId the id of the model domain
   */
  public void updateServiceElements(ServiceStructure service, long domainId) {
    asl.getLogger().info(LogCode.DBG, "Creating and updating model elements of service " + service.getClientClass().getName() + " in ModelDomain " + domainId);
    
    // A fresh context per service collects new and modified elements and relations until the
    // single save at the end. Deletions and restores do not go through it; they are saved and
    // flushed immediately.
    context = new SaveContext();
    this.domainId = domainId;
    List<ServiceElementHelper<? extends IElementVersionPO>> helpers = new ArrayList<>();
    
    // create interface Class and make sub package
    // automatically create three packages: events, someip and enums
    ServicePackageHelper eventPkgHelper = new ServicePackageHelper(pocreator, "events");
    ServicePackageHelper detailsPkgHelper = new ServicePackageHelper(pocreator, "someip");
    ServicePackageHelper enumPkgHelper = new ServicePackageHelper(pocreator, "enums");
    ServiceInterfaceHelper interfaceHelper = new ServiceInterfaceHelper(pocreator, service.getClientClass());
    Collections.addAll(helpers, eventPkgHelper, detailsPkgHelper, enumPkgHelper, interfaceHelper);
    // Packages and interface are placed directly below the domain root. Their ids are read by the
    // later steps, so this call must come first.
    updateChildren(domainId, helpers);

    
    // create service event enum defining event literals
    // create enums defining data types
    updateEnumsStructures(service, eventPkgHelper.getElementId(), enumPkgHelper.getElementId());
    
    
    // create service class below the "someip" package
    // Now update structure below that.
    helpers.clear();
    // The class helper needs the interface id, so it can only be built after the interface was
    // matched or created above.
    ServiceClassHelper classHelper = new ServiceClassHelper(pocreator, service.getClientClass(), interfaceHelper.getElementId());
    helpers.add(classHelper);
    updateChildren(detailsPkgHelper.getElementId(), helpers);
    
    // Runs after the class step because it needs both the interface id and the class id.
    updateClassStructures(service.getClientClass(), interfaceHelper.getElementId(), classHelper.getElementId());
    
   
    // Everything collected in the context is written here in one save.
    asl.getChangeModelApi().saveOnImport(asl.getSessionId(), context);
  }


  /**
   * Process "events" and "enums" packages in domain root. Updates elements
   * below these packages.
   * 
   * @param service
   * @param eventPkgId id of the "events" package
   * @param enumPkgId id of the "enums" package
   */
  private void updateEnumsStructures(ServiceStructure service, Long eventPkgId, Long enumPkgId) {

    // create service event enum defining event literals
    List<ServiceElementHelper<? extends IElementVersionPO>> helpers = new ArrayList<>();
    // Exactly one helper goes below "events", so any other child of that package is deleted by
    // updateChildren.
    ServiceEventEnumHelper evs = new ServiceEventEnumHelper(pocreator, service.getEvents());
    helpers.add(evs);
    updateChildren(eventPkgId, helpers);

    // create event literals
    helpers.clear();
    for (EnumLiteralProto literalProto : service.getEvents().getLiterals()) {
      helpers.add(new ServiceLiteralHelper(pocreator, literalProto));
    }
    // Literals go below the event enum, whose id is known only after the previous updateChildren.
    updateChildren(evs.getElementId(), helpers);
    
    
    
    // create data types enums defining data types
    List<ServiceEnumHelper> enumHelpers = new ArrayList<>();
    helpers.clear();
    for (EnumProto ep : service.getEnumDataTypes())
    {
      ServiceEnumHelper eh = new ServiceEnumHelper(pocreator, ep);
      helpers.add(eh);  
      enumHelpers.add(eh);
    }
    // Every enum of the service must be in this one list: enums below "enums" without a helper are
    // deleted.
    updateChildren(enumPkgId, helpers);
    
    // create literals 
    for (ServiceEnumHelper eh : enumHelpers)
    {
      // Cleared for each enum, so each call carries the full literal set of that enum; literals
      // missing from it are deleted.
      helpers.clear();
      for (EnumLiteralProto literalProto : eh.getEnumProto().getLiterals()) {
        helpers.add(new ServiceLiteralHelper(pocreator, literalProto));
      }
      updateChildren(eh.getElementId(), helpers);
    }
    
  }

  /**
   * Process "someip" package in domain root. Operations/Attributes of service
   * are converted into operation/attribute declaration in
   * "client interface" and into operation/attribute definition in 
   * "server class", which in this case is a client proxy.
   * 
   * @param clsProto the client class of the service
   * @param interfaceId id of the client interface
   * @param classId id of the service class
   */
  private void updateClassStructures(ClientClassProto clsProto, Long interfaceId, Long classId) {

    // interface operation declarations
    List<ServiceElementHelper<? extends IElementVersionPO>> helpers = new ArrayList<>();
    // The same operations feed both the interface declarations here and the class definitions
    // below.
    for (OperationProto op : clsProto.getOperations()) {
      helpers.add(new ServiceOpDeclarationHelper(pocreator, op));
    }
    updateChildren(interfaceId, helpers);


    // client class attributes and operations
    helpers.clear();
    // Attribute helpers go into the list before the operations, so updateChildren matches or
    // creates them first. Every operation helper receives the same attribute helpers.
    List<ServiceClsAttributeHelper> attributes = new LinkedList<>();
    for (AttributeProto attr : clsProto.getAttributes())
    {
      ServiceClsAttributeHelper ahelper = new ServiceClsAttributeHelper(pocreator, attr);
      helpers.add(ahelper);  
      attributes.add(ahelper);
    }
    for (OperationProto op : clsProto.getOperations())
    {
      helpers.add(new ServiceOperationHelper(pocreator, op, attributes));  
    }
    updateChildren(classId, helpers);
    
    
  }

  /**
   * Contract is, that the given list serviceHelpers contains exactly the
   * children, that the given parent should have (or at least, for which the
   * parent can be derived from the given parentId). This method attempts to
   * match helpers to existing elements based on name, element type etc. and
   * tries to synchronize the list of children accordingly, i.e.
   * <ul>
   * <li>when a matching element exists, this element is updated to the state of this helper.
   * <li>when no matching element exists, a new according element is created with the given properties.
   * <li>when children exists, which are not associated to a helper, the according element is (un)deleted.
   * </ul>
   * Created and modified elements are added to the current save context.
   * 
   * 
   * @param parentId id of parent, under which elements shall be updated
   *          or created.
   * @param serviceHelpers list of helper classes, representing desired state
   *          of children.
   */
  private void updateChildren(long parentId, List<ServiceElementHelper<? extends IElementVersionPO>> serviceHelpers) {

    // Get children from current branch including deleted ones.
    ChildrenCollection childrenData = getAllChildren(parentId);
    List<IElementVersionPO> childList = childrenData.getDetails();

    // associate all helpers with existing child elements and compute sets for delete/undelete
    for (ServiceElementHelper<? extends IElementVersionPO> helper : serviceHelpers)
    {
      // Sets the helper's element when a child matches; the id read next stays null otherwise.
      helper.findMatchingElement(childList);
      Long matchedID = helper.getElementId();
      if (matchedID != null) {
        childrenData.setMatch(matchedID);
      }
    }

    // Delete elements not among the matching ones
    delete(childrenData.getIdsForDelete());

    // Undelete deleted elements among the matching ones
    restoreDeleted(childrenData.getIdsForRestore());

    // create or update elements
    for (ServiceElementHelper<? extends IElementVersionPO> helper : serviceHelpers)
    {
      Long matchedID = helper.getElementId();
      if (matchedID == null)
      {
        // A new element exists only in the context until the final save.
        helper.createNewElement(parentId);
        context.addNewElement(helper.getElement());
      } else
      {
        // Only reported changes mark an element as modified.
        if (helper.updateElement())
          context.addModifyElement(helper.getElement());
      }
      // Relations are synchronised for every helper, whether it was created or matched.
      updateRelations(helper.getElement(), helper.getExpectedRelations());
    }
  }

  private ChildrenCollection getAllChildren(long parentId)
  {
    IElement parentElem = asl.getModelApi().findElementById(parentId, null, false);
    // An unknown parent yields no children, so every helper creates a new element and nothing is
    // deleted or restored.
    if (parentElem == null) {
      return new ChildrenCollection(asl, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
    }

    Long domainID = domainId;
    // The version picker comes from the caller context for this domain. The latest published
    // picker of the same target branch is needed to also list children deleted there.
    VersionPicker latestPicker = CallerContext.getVersionPickerForDomain(domainID);
    XmVersionPickerPO latestPublishedPicker = asl.getVersionConfApi().getVersionPicker(asl.getSessionId(), latestPicker.getTargetBranchId(),
      VersionPickerKind.LATEST_PUBLISHED);

    Long latestPickerID = latestPicker.getId();
    Long latestPublishedPickerID = latestPublishedPicker.getId();

    // Get children including those deleted in the target context
    GetBrowserChildrenHandler childHandler = new GetBrowserChildrenHandler(asl.getSessionId(),
      asl.getVersionConfApi(), asl.getModelApi());
    List<BrowserElementTO> children = childHandler.getDeletedBrowserChildren(latestPickerID,
      latestPublishedPickerID, IdUtil.asXML(parentId));
    // Browser ids are converted to PO ids and split into existing and deleted children.
    List<Long> existingChildren = children.stream()
                             .filter(c -> !c.isDeleted())
                             .map(c -> IdUtil.asPO(c.getId()))
                             .collect(Collectors.toList());
    List<Long> deletedChildren = children.stream()
                                                  .filter(c -> c.isDeleted())
                                                  .map(c -> IdUtil.asPO(c.getId()))
                                                  .collect(Collectors.toList());
    ChildrenCollection cc = new ChildrenCollection(asl, existingChildren, deletedChildren);
    return cc;
  }

  

  private void restoreDeleted(Collection<Long> elemIds) {
    // Nothing to restore; no handler is created.
    if (elemIds.isEmpty()) {
      return;
    }
    RestoreDeletedHandler rdHandler = new RestoreDeletedHandler(asl.getSessionId(), asl.getVersionConfApi(), asl.getModelApi());
    rdHandler.restoreDeletedInDomain(domainId, new LinkedList<>(elemIds), new HashSet<>(elemIds), Collections.EMPTY_SET);
    rdHandler.persistChangeLogEntries();
    EntityManager em = ExamEntityManagerProvider.getInstance(asl.getSessionId()).getCurrentEntityManager();
    // Flush so that later queries in this run see the restored elements.
    em.flush();
  }

  private void delete(Collection<Long> elemIds) {
    // Nothing to delete; no save is triggered.
    if (elemIds.isEmpty()) {
      return;
    }
    List<String> elemList = IdUtil.poAsXMLList0(elemIds);
    // Deletion uses its own save context, saved at once rather than with the run's context.
    SaveContext ctx = asl.getRefactorModelApi().deleteElements(asl.getSessionId(),elemList, new NullProgressMonitor());
    asl.getChangeModelApi().save(asl.getSessionId(), ctx);
    EntityManager em = ExamEntityManagerProvider.getInstance(asl.getSessionId()).getCurrentEntityManager();
    // Flush so that later child queries in this run no longer see the deleted elements.
    em.flush();
  }

  /**
   * Updates (creates or deletes) the list of relations towards given target
   * elements, based on the current relations and relation kind.
   * 
   * @param from the element, for which |to| is a set of target elements
   * @param to the list of relations towards be created via a HashMap mapping the
   *          target element id to the relation kind.
   */
  private void updateRelations(IElementVersionPO from, Map<Long, RelationKind> to) {
    // Relations are keyed by element id, not by version.
    Long fromID = from.getId().getElementId();
    
    // find relevant relations to be checked/deleted
    List<XmElementRelationPO> existingRels = asl.getModelApi().findRelation(Arrays.asList(fromID), Collections.EMPTY_LIST, TO_UPDATE);
    
    // check existing relations for deletion or creation
    HashMap<Long, RelationKind> newRels = new HashMap<>(to);
    List<XmElementRelationPO> delRels = new LinkedList<>();
    for (XmElementRelationPO existingRel : existingRels)
    {
      Long toID = existingRel.getId().getToElementId();
      RelationKind relKind = existingRel.getId().getRelationType();
      // A relation is kept only if its target is expected with the same kind. Example: expected
      // {42: INTERFACE_IMPLEMENTATION}; existing 42 and 17 of that kind. 42 is kept, 17 is
      // deleted, and nothing new is created.
      if ( newRels.get(toID) == relKind )
      {
        newRels.remove(toID);
      }
      else {
        delRels.add(existingRel);
      }
    }

    // create new relations and delete obsolete ones
    for (Map.Entry<Long, RelationKind> target : newRels.entrySet())
    {
      // Expected kinds outside TO_UPDATE are never created, matching the lookup that only finds
      // those kinds.
      if ( ! TO_UPDATE.contains(target.getValue()) ) {
        continue;
      }
      XmElementRelationPO rel = StructureUtil.createRelation(from, target.getValue(), target.getKey());
      context.addNewRelation(rel);
    }
    // Deletions are applied with the final save, not immediately.
    context.addRelationsToDelete(delRels);
  }
  

}
