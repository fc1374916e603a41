package de.vw.exam.server.bcf.modelling.modul.sd;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.RefContextTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.bulk.EnumWithLiteralsTOBulkAssembler;
import de.vw.exam.server.bcf.modelling.util.IdUtilTOPO;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.local.VersionConfigAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IdUtilElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.so.devel.IdUtilSO;
import de.vw.exam.server.data.design.so.sd.SDAltNextSO;
import de.vw.exam.server.data.design.so.sd.SDAltSO;
import de.vw.exam.server.data.design.so.sd.SDArgumentValueSO;
import de.vw.exam.server.data.design.so.sd.SDBreakSO;
import de.vw.exam.server.data.design.so.sd.SDCatchSO;
import de.vw.exam.server.data.design.so.sd.SDContainerStepSO;
import de.vw.exam.server.data.design.so.sd.SDEmptyStepSO;
import de.vw.exam.server.data.design.so.sd.SDFinallySO;
import de.vw.exam.server.data.design.so.sd.SDForSO;
import de.vw.exam.server.data.design.so.sd.SDGuardStepSO;
import de.vw.exam.server.data.design.so.sd.SDLifelineSO;
import de.vw.exam.server.data.design.so.sd.SDOperationCallSO;
import de.vw.exam.server.data.design.so.sd.SDReturnSO;
import de.vw.exam.server.data.design.so.sd.SDSequenceDiagramSO;
import de.vw.exam.server.data.design.so.sd.SDStepSO;
import de.vw.exam.server.data.design.so.sd.SDTestFlowRefSO;
import de.vw.exam.server.data.design.so.sd.SDTrySO;
import de.vw.exam.server.data.design.so.sd.SDWhileSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.anyeditor.EnumWithLiteralsTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RelationKindUtil;
import de.vw.exam.shared.ws1.sd.SDAltNextTO;
import de.vw.exam.shared.ws1.sd.SDAltTO;
import de.vw.exam.shared.ws1.sd.SDArgumentTO;
import de.vw.exam.shared.ws1.sd.SDArgumentValueTO;
import de.vw.exam.shared.ws1.sd.SDBreakTO;
import de.vw.exam.shared.ws1.sd.SDCallStepTO;
import de.vw.exam.shared.ws1.sd.SDCatchTO;
import de.vw.exam.shared.ws1.sd.SDClassTO;
import de.vw.exam.shared.ws1.sd.SDContainerStepTO;
import de.vw.exam.shared.ws1.sd.SDFinallyTO;
import de.vw.exam.shared.ws1.sd.SDForTO;
import de.vw.exam.shared.ws1.sd.SDGuardStepTO;
import de.vw.exam.shared.ws1.sd.SDLifelineTO;
import de.vw.exam.shared.ws1.sd.SDOperationCallTO;
import de.vw.exam.shared.ws1.sd.SDOperationTO;
import de.vw.exam.shared.ws1.sd.SDReturnTO;
import de.vw.exam.shared.ws1.sd.SDSequenceDiagramCTO;
import de.vw.exam.shared.ws1.sd.SDStepTO;
import de.vw.exam.shared.ws1.sd.SDTestFlowRefTO;
import de.vw.exam.shared.ws1.sd.SDTestFlowTO;
import de.vw.exam.shared.ws1.sd.SDTryTO;
import de.vw.exam.shared.ws1.sd.SDWhileTO;
import de.vw.exam.shared.ws1.sd.SequenceDiagramMeta;
import de.vw.exam.shared.ws1.sd.SequenceDiagramPackage;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;

/**
 * Assembles sequence diagram CTOs, one per requested element. The maps, ownOperationTO and the
 * bulk assemblers hold the state of one diagram at a time and are reset by init() before each one,
 * so one instance cannot assemble two diagrams at once.
 */
public class SequenceDiagramCTOAssembler extends LockedObjectTOAssembler {
   private final Map<String, SDLifelineTO> lifelineMap = new HashMap<>();
   
   /**
    * Keyed by the argument XML id built in assembleArgumentValueTOs. It collects the values whose
    * argument is connected only after the operation TOs are assembled.
    */
   private final Map<String, List<SDArgumentValueTO>> argumentValues = new HashMap<>();
   /**
    * Keyed by the operation id taken from the SO. addMissingArgumentValues looks entries up by
    * operationTO.getId(), so this key must equal the id getOrCreateTO gives the TO.
    */
   private final Map<String, List<SDOperationCallTO>> operationCalls = new HashMap<>();
   
   private SDOperationTO ownOperationTO = null;
   
   private SDTestFlowTOBulkAssembler testFlowTOAssembler = null;
   private SDClassTOBulkAssembler classTOAssembler = null;
   private SDOperationTOBulkAssembler<SDOperationTO> operationTOAssembler = null;
   private EnumWithLiteralsTOBulkAssembler enumWithLiteralsTOAssembler = null;

   /**
    * Counter for the generated "C" local ids of operation calls and test flow refs. It is unique
    * only within one diagram, because it is reset for each one.
    */
   private int nextCallTOId = 0;
   
   /**
    * Constructor.
    * 
    * @param sessionId the sessionId
    * @param hasModelAPI holder of the ModelAPI
    * @param vcAPI the ModelAPI for version config
    */
   public SequenceDiagramCTOAssembler(String sessionId, HasModelAPI hasModelAPI, VersionConfigAPILocal vcAPI) {
      super(sessionId, hasModelAPI, vcAPI);
   }

   
   /**
    * The actual assembly method.
    *  
    * @param toIDs the elements to assemble
    * 
    * @return the assembled refContextTOs, never <tt>null</tt>
    */
   public List<RefContextTO> assemble(List<ElementVersionIdTO> toIDs) {
      List<RefContextTO> refContextTOs = new ArrayList<>();
      List<Long> poIDs = IdUtilTOPO.eviAsPO0(toIDs);
      // Read access is checked for all requested ids before any element is loaded.
      AuthModelHolder.getAuthModel().checkReadable(poIDs);
      // If any requested id is versioned, every diagram returned by this call is made read-only,
      // not just the versioned one.
      boolean hasVersioned = toIDs.stream().anyMatch(to -> to.isVersioned());
      Map<Long, IElement> map = getElementsById(toIDs, ElementKindUtil.ELEMENT_CONTAINING_SERIALIZED_SEQUENCEDIAGRAM, true);

      List<XmElementRelationPO> outRelations =
         findRelationsFrom(toIDs, RelationKindUtil.IMPLEMENTATION_REFERS_ANY);
      // Visibilities are collected once, for the outgoing implementation relations of all
      // requested elements together.
      AuthModelHolder.getAuthModel().collectVisibilities(IdUtilPO.toAsPOSet1(outRelations), null);
      
      // init() must run first in each pass: lifelines, collected calls and values, and the bulk
      // assemblers of the previous diagram must not leak into this one.
      for (Map.Entry<Long, IElement> entry : map.entrySet()) {
         // found data
         init();
         IElement iElement = entry.getValue();
         Long id = entry.getKey();
         XmElementDetailPO po = iElement.getDetail();

         IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, id);
         SDSequenceDiagramSO sequenceDiagramSO = SOGetterSetter.getSequenceDiagramSO(fullName, po);

         // start assembly (reset temporary id generation)
         nextCallTOId = 0;
         // The call id counter was just reset, so the first call or test flow ref in this diagram
         // gets "C0", the next "C1", and so on.
         SDSequenceDiagramCTO currentCTO = assembleSequenceDiagramCTO(iElement, sequenceDiagramSO);

         if (hasVersioned) {
            currentCTO.setWritable(false);
         }
         
         // add contained elements (model references)
         Collection<Collection<? extends ModelElementTO>> containedElementsPool = new ArrayList<>(200);
         // This must run after the step tree is assembled. It relies on the calls and argument
         // values collected while the steps were assembled, and on the TOs requested there through
         // getOrCreateTO.
         addContainedElements(containedElementsPool);

         // arguments of the operation this diagram implements
         if (ownOperationTO != null) {
            // Placed after addContainedElements, so the operation TO has been through
            // operationTOAssembler.assembleAll() before its arguments are read.
            currentCTO.getOwnArguments().addAll(ownOperationTO.getArguments());
         }
         
         refContextTOs.add(RefContextTOAssembler.assemble(currentCTO, containedElementsPool));
      }

      return refContextTOs;
   }

   
   /**
    * Initializes for another seqDiag.
    */
   private void init() {
      lifelineMap.clear();
      operationCalls.clear();
      argumentValues.clear();
      ownOperationTO = null;

      // A fresh class assembler is created for each diagram and passed as master to the other
      // three bulk assemblers.
      SDClassTOBulkAssembler master = SDClassTOBulkAssembler.getAsSiblingOf(null, sessionId, hasModelAPI); 
      classTOAssembler = master;
      operationTOAssembler = SDOperationTOBulkAssembler.getAsSiblingOf(master, sessionId, hasModelAPI); 
      testFlowTOAssembler = SDTestFlowTOBulkAssembler.getAsSiblingOf(master, sessionId, hasModelAPI); 
      enumWithLiteralsTOAssembler = EnumWithLiteralsTOBulkAssembler.getAsSiblingOf(master, sessionId, hasModelAPI); 
   }
   

   /**
    * Assemble all TO's that are contained by the sequence diagram.
    * 
    * @param containedElementsPool add all contained elements here
    */
   private void addContainedElements(Collection<Collection<? extends ModelElementTO>> containedElementsPool) {
      // -- structure tos

      Collection<SDOperationTO> operations = operationTOAssembler.assembleAll();
      // The bulk assemblers build every TO that was requested through getOrCreateTO during step
      // assembly.
      containedElementsPool.add(operations);

      Collection<EnumWithLiteralsTO> enumElements = enumWithLiteralsTOAssembler.assembleAll();
      containedElementsPool.add(enumElements);
      // Literals go into the pool as separate collections next to their enums.
      for (EnumWithLiteralsTO enumElement : enumElements) {
         containedElementsPool.add(enumElement.getLiterals());
      }
      
      // connect all arguments of operation tos with their according value tos
      // add missing default values where required
      for (SDOperationTO operationTO : operations) {
         List<SDArgumentTO> arguments = operationTO.getArguments();
         containedElementsPool.add(arguments);

         // connect arguments with the actual values
         for (SDArgumentTO argumentTO : arguments) {
            // The key must match the one built in assembleArgumentValueTOs from the operation id
            // and the argument local id. Values stored under a key that matches no argument here
            // are never connected.
            List<SDArgumentValueTO> list = argumentValues.get(argumentTO.getId());
            if (list == null) { // when is that allowed?
               continue;
            }
            
            for (SDArgumentValueTO argumentValue : list) {
               argumentValue.setArgument(argumentTO); // actually connect to argument.
            }
         }

         // This runs after the connecting loop, because addMissingArgumentValues finds existing
         // values by the argument they are connected to.
         addMissingArgumentValues(operationTO, arguments);
      }
      
      Collection<SDClassTO> classes = classTOAssembler.assembleAll();
      containedElementsPool.add(classes);
      
      Collection<SDTestFlowTO> testFlows = testFlowTOAssembler.assembleAll();
      containedElementsPool.add(testFlows);
   }


   /**
    * Default argument values for arguments without values.
    */
   private void addMissingArgumentValues(SDOperationTO operationTO,
      List<SDArgumentTO> arguments) {
      // An operation with no call in this diagram has no value lists to fill.
      List<SDOperationCallTO> calls = operationCalls.get(operationTO.getId());
      if (calls == null) {
         // no operation calls do not need any values.
         return;
      }
      
      // For each call, the value for argument i ends up at index i, and a value is created for any
      // argument that has none. Example: for arguments a, b, c and a call holding [c, x], where x
      // is connected to no argument, the list becomes [new a, new b, c, x]. Unconnected values end
      // up behind the arguments.
      int size = arguments.size();
      for (int i = 0; i < size; i++) {
         SDArgumentTO argumentTO = arguments.get(i);
         for (SDOperationCallTO call: calls) {
            EList<SDArgumentValueTO> values = call.getArgumentValues();
            SDArgumentValueTO value = getArgumentValueForArgument(values, argumentTO);
            if (value != null) {
               CollectionUtil.moveIfNeeded(values, value, i);
               continue;
            }
            
            // The default value holds an empty expression created by the factory.
            value = SequenceDiagramMeta.FACTORY.createSDArgumentValueTO();
            value.setArgument(argumentTO);
            ExamExpressionTO examExpressionTO = TypesMeta.FACTORY.createExamExpressionTO();
            value.setValue(examExpressionTO);
            values.add(i, value);
         }
      }
   }
   
   
   /**
    * Returns the value connected to exactly this argument instance, or null.
    */
   private static SDArgumentValueTO getArgumentValueForArgument(List<SDArgumentValueTO> argumentValues,
      SDArgumentTO argumentTO) {
      for (SDArgumentValueTO value : argumentValues) {
         // Identity comparison, so it only finds values connected to this same TO in
         // addContainedElements.
         if (value.getArgument() == argumentTO) {
            return value;
         }
      }
      
      return null;
   }

   
   /**
    * Assembles a sequence diagram from detail data.
    *  
    * @param po the powrap representing the sequence diagram
    * @param sequenceDiagramSO the sequence diagram data
    * @return the assembled CTO
    */
   private SDSequenceDiagramCTO assembleSequenceDiagramCTO(IElement po, SDSequenceDiagramSO sequenceDiagramSO) {
      ElementKind poKind = po.getElementKind();
      SDSequenceDiagramCTO sequenceDiagramCTO = SequenceDiagramMeta.FACTORY.createSDSequenceDiagramCTO();
      // The CTO is filled as SEQUENCE_DIAGRAM, while the element's own kind is kept separately as
      // the parent type below.
      fillEditableElementTOOnLoad(sequenceDiagramCTO, ElementKind.SEQUENCE_DIAGRAM, po, true);
      sequenceDiagramCTO.setNextLocalId(sequenceDiagramSO.getNextLocalId());
      sequenceDiagramCTO.setUuid(po.getUuid());

      sequenceDiagramCTO.setParentType(poKind);
      sequenceDiagramCTO.setShowLifelineFullnames(sequenceDiagramSO.getShowLifelineFullnames());
      sequenceDiagramCTO.setShowLifelineStereotypes(sequenceDiagramSO.getShowLifelineStereotypes());
      sequenceDiagramCTO.setShowLifelineTwoRows(sequenceDiagramSO.getShowLifelineTwoRows());
      sequenceDiagramCTO.setStepTextWidth(sequenceDiagramSO.getStepTextWidth());

      // lifelines
      assembleLifeLineTOs(sequenceDiagramSO.getLifelines(), sequenceDiagramCTO);
      
      // The lifelines above are registered in lifelineMap before the root step is assembled,
      // because operation calls look up their target lifeline there by local id. For an operation
      // implementation, the diagram's own operation is requested from operationTOAssembler under
      // the implementation id, so it is assembled and pooled like the called operations.
      if (poKind == ElementKind.OPERATION_IMPLEMENTATION) {
         long poId = IdUtilElement.asVAL(po); // get impl id here
         // operation this diagram shows
         // create new operation / type (this is a special case)
         ownOperationTO = operationTOAssembler.getOrCreateTO(IdUtil.asXML(poId), 
            SequenceDiagramPackage.Literals.SD_OPERATION_TO);
      }

      // root step so
      sequenceDiagramCTO.setRootStep(assembleRootReturnTO(sequenceDiagramSO.getRootStep(), sequenceDiagramCTO));
      
      
      return sequenceDiagramCTO;
   }


   /**
    * Assembles lifeline tos.
    * 
    * @param lifelineSOs the source SO's to be assembled
    * @param sequenceDiagramCTO the diagram to which the lifelines are contained
    */
   private void assembleLifeLineTOs(List<SDLifelineSO> lifelineSOs, 
      SDSequenceDiagramCTO sequenceDiagramCTO) {
      for (SDLifelineSO lifelineSO : lifelineSOs) {
       SDLifelineTO lifelineTO = SequenceDiagramMeta.FACTORY.createSDLifelineTO();

         SDClassTO classTO = classTOAssembler.getOrCreateTO(lifelineSO.getClazz(),
                                                            SequenceDiagramPackage.Literals.SD_CLASS_TO);
         lifelineTO.setClazz(classTO);
         lifelineTO.setLocalId(lifelineSO.getLocalId());
         lifelineTO.setXPos(lifelineSO.getXPos());
         lifelineTO.setDiagram(sequenceDiagramCTO);
         
         // Lifelines are keyed by local id. A duplicate local id replaces the earlier entry, so
         // calls resolve to the last lifeline with that id.
         lifelineMap.put(lifelineTO.getLocalId(), lifelineTO);
      }
   }

   /**
    * Transforms a step SO into the matching step TO.
    * @param so the SO to be transformed
    * @return the created TO
    */
   protected SDStepTO assembleStepsTO(SDStepSO so) {
      // Returns null for a null SO and for any type not listed. fillContainerStepTO adds that null
      // to the contained steps unchanged.
      if (so == null) {
         return null;
      }
      
      // Catch, finally and alt-next SOs are not dispatched here. They are assembled only through
      // their owning try or alt step.
      if (so instanceof SDOperationCallSO) {
         return assembleOperationCallTO((SDOperationCallSO) so);
      } else if (so instanceof SDTestFlowRefSO) {
         return assembleTestFlowRefTO((SDTestFlowRefSO) so);
      } else if (so instanceof SDAltSO) {
         return assembleAltTO((SDAltSO) so);
      } else if (so instanceof SDWhileSO) {
         return assembleWhileTO((SDWhileSO) so);
      } else if (so instanceof SDForSO) {
         return assembleForTO((SDForSO) so);
      } else if (so instanceof SDEmptyStepSO) {
         return assembleEmptyStepTO((SDEmptyStepSO) so);
      } else if (so instanceof SDTrySO) {
         return assembleTryTO((SDTrySO) so);
      } else if (so instanceof SDReturnSO) {
         return assembleReturnTO((SDReturnSO) so);
      } else if (so instanceof SDBreakSO) {
         return assembleBreakTO((SDBreakSO) so);
      }
      
      return null;
   }

   /**
    * Transform a root return SO.
    * 
    * @param so the return SO
    * @param sequenceDiagramCTO the sequence diagram
    * @return the assembled Return step
    */
   protected SDReturnTO assembleRootReturnTO(SDReturnSO so, SDSequenceDiagramCTO sequenceDiagramCTO) {
      // A missing root step leaves the diagram without a root step.
      if (so == null) {
         return null;
      }
      SDReturnTO returnTO = assembleReturnTO(so);
      // Only the root return is linked back to the diagram. Nested returns are not.
      returnTO.setDiagramImpl(sequenceDiagramCTO);
      return returnTO;
   }

   /**
    * Transforms a return SO into a Return TO
    * @param so the SO to be transformed
    * @return the return TO
    */
   protected SDReturnTO assembleReturnTO(SDReturnSO so) {
      SDReturnTO to = SequenceDiagramMeta.FACTORY.createSDReturnTO();
      fillGuardStepTO(to, so);
      return to;
   }

   /**
    * Transform a try SO into a Try TO.
    * @param so the SO to be transformed
    * @return the TO
    */
   protected SDTryTO assembleTryTO(SDTrySO so) {
      SDTryTO to = SequenceDiagramMeta.FACTORY.createSDTryTO();
      fillContainerStepTO(to, so);
      
      // The finally part is optional; assembleFinallyTO passes null through.
      to.setFinally(assembleFinallyTO(so.getFinally()));
      
      for (SDCatchSO childSO : so.getCatch()) {
         SDCatchTO childTO = assembleCatchTO(childSO);
         to.getCatch().add(childTO);
      }

      return to;
   }

   /**
    * Transform a finally SO into a finally TO.
    * @param so the SO to be transformed
    * @return the TO
    */
   protected SDFinallyTO assembleFinallyTO(SDFinallySO so) {
      if (so == null) {
         return null;
      }
      SDFinallyTO to = SequenceDiagramMeta.FACTORY.createSDFinallyTO();
      fillContainerStepTO(to, so);
      return to;
   }

   /**
    * Transforms a catch SO into a catch TO.
    * @param so the SO to be transformed
    * @return the TO
    */
   protected SDCatchTO assembleCatchTO(SDCatchSO so) {
      if (so == null) {
         return null;
      }
      
      SDCatchTO to = SequenceDiagramMeta.FACTORY.createSDCatchTO();
      fillGuardStepTO(to, so);
      return to;
   }

   /**
    * Transforms a alt SO into an alt TO.
    * @param so the SO to be transformed
    * @return the TO
    */
   protected SDAltTO assembleAltTO(SDAltSO so) {
      SDAltTO to = SequenceDiagramMeta.FACTORY.createSDAltTO();
      fillGuardStepTO(to, so);

      for (SDAltNextSO childSO : so.getAltNext()) {
         SDAltNextTO childTO = assembleAltNextTO(childSO);
         to.getAltNext().add(childTO);
      }
      
      return to;
   }

   /**
    * Transform an alt next SO into an alt next TO.
    * @param so the SO to be transformed
    * @return the new TO
    */
   protected SDAltNextTO assembleAltNextTO(SDAltNextSO so) {
      if (so == null) {
         return null;
      }
      SDAltNextTO to = SequenceDiagramMeta.FACTORY.createSDAltNextTO();
      fillGuardStepTO(to, so);
      return to;
   }

   /**
    * Transforms a for SO into a for TO.
    * @param so the SO to be transformed
    * @return the result TO
    */
   protected SDForTO assembleForTO(SDForSO so) {
      SDForTO to = SequenceDiagramMeta.FACTORY.createSDForTO();
      to.setListExpression(createExamExpressionTO(so.getListExpression()));
      to.setVarName(so.getVarName());
      // A for step is a container step only, so it has no guard condition; its list expression and
      // variable name are set above.
      fillContainerStepTO(to, so);
      return to;
   }

   /**
    * Transform break SO into a break TO.
    * @param so the SO to be transformed
    * @return the result TO
    */
   protected SDBreakTO assembleBreakTO(SDBreakSO so) {
      SDBreakTO to = SequenceDiagramMeta.FACTORY.createSDBreakTO();
      fillGuardStepTO(to, so);
      return to;
   }

   /**
    * Transforms a while SO into a while TO.
    * @param so the SO to be transformed
    * @return the TO
    */
   protected SDWhileTO assembleWhileTO(SDWhileSO so) {
      SDWhileTO to = SequenceDiagramMeta.FACTORY.createSDWhileTO();
      fillGuardStepTO(to, so);
      return to;
   }
   
   /**
    * Creates a empty step TO.
    * 
    * @param so the SO to be transformed
    * @return the TO instance
    */
   protected SDCallStepTO assembleEmptyStepTO(SDEmptyStepSO so) {
      // An empty step becomes a call step without a call.
      SDCallStepTO callStepTO = SequenceDiagramMeta.FACTORY.createSDCallStepTO();
      fillStepTO(callStepTO, so);
      return callStepTO;
      
   }

   /**
    * Transform an operation call step into a operation call TO.
    * @param so the SO to be transformed
    * @return the new TO
    */
   protected SDCallStepTO assembleOperationCallTO(SDOperationCallSO so) {
      SDCallStepTO callStepTO = SequenceDiagramMeta.FACTORY.createSDCallStepTO();
      fillStepTO(callStepTO, so);

      String operationTOId = so.getOperation();
      // Without an operation, the result is a plain call step. No call TO is created and no call
      // id is used.
      if (operationTOId == null || IdUtil.isNull(operationTOId)) {
         return callStepTO;
      }
      
      SDOperationCallTO to = SequenceDiagramMeta.FACTORY.createSDOperationCallTO();
      // The generated id replaces nothing from the SO; the call step keeps the SO's local id via
      // fillStepTO.
      to.setLocalId("C" + nextCallTOId++);
      callStepTO.setCall(to);
      
      // Requires a target lifeline on the SO once an operation is set. A local id that is not in
      // lifelineMap leaves the target null.
      SDLifelineTO lifelineTO = lifelineMap.get(so.getTargetLifeline().getLocalId());
      to.setTargetLifeline(lifelineTO);
      
      SDOperationTO operationTO = operationTOAssembler.getOrCreateTO(operationTOId, 
         SequenceDiagramPackage.Literals.SD_OPERATION_TO);
      to.setOperation(operationTO);
      // The call is recorded so that addMissingArgumentValues can later complete its argument
      // values.
      List<SDOperationCallTO> list = CollectionUtil.getList(operationCalls, operationTOId, 1);
      list.add(to);
      
      // Values are converted without their argument; it is connected later in
      // addContainedElements.
      assembleArgumentValueTOs(to.getArgumentValues(), operationTO, so);
      
      return callStepTO;
   }

   /**
    * Transforms the argument values within the given SO.
    * 
    * @param argumentValueTOs target list
    * @param operationTO the operation to which the arguments belong
    * @param operationCallSO the SO holding the argument values
    */
   protected void assembleArgumentValueTOs(
      List<SDArgumentValueTO> argumentValueTOs, 
      SDOperationTO operationTO, 
      SDOperationCallSO operationCallSO) {
      for (SDArgumentValueSO argumentValueSO : operationCallSO.getArgumentValues()) {
         SDArgumentValueTO argumentValueTO = SequenceDiagramMeta.FACTORY.createSDArgumentValueTO();
         argumentValueTO.setValue(createExamExpressionTO(argumentValueSO.getValue()));
         
         // Each value is stored twice: under this argument id for later connection, and in the
         // call's own list below in SO order.
         String argumentTOId = IdUtilSO.convertArgumentSO2XML(operationTO.getId(), argumentValueSO.getArgumentLocalId());
         List<SDArgumentValueTO> list = argumentValues.get(argumentTOId);
         if (list == null) {
            list = new ArrayList<SDArgumentValueTO>(1);
            argumentValues.put(argumentTOId, list);
         }
         list.add(argumentValueTO);
         
         argumentValueTOs.add(argumentValueTO);
      }
   }


   /**
    * Transforms a test flow ref SO into a TO.
    * @param so the SO to be transformed
    * @return the transformed TO
    */
   protected SDCallStepTO assembleTestFlowRefTO(SDTestFlowRefSO so) {
      SDCallStepTO callStepTO = SequenceDiagramMeta.FACTORY.createSDCallStepTO();
      fillStepTO(callStepTO, so);

      String testFlowTOId = so.getTestFlow();
      // With an id that IdUtil.isNull accepts, the result is a plain call step without a test flow
      // ref, and no call id is used.
      if (IdUtil.isNull(testFlowTOId)) {
         return callStepTO;
      }
      
      SDTestFlowRefTO testFlowRefTO = SequenceDiagramMeta.FACTORY.createSDTestFlowRefTO();
      // Shares the counter with operation calls, so ids are unique across both kinds of call.
      testFlowRefTO.setLocalId("C" + nextCallTOId++);
      callStepTO.setCall(testFlowRefTO);
      
      SDTestFlowTO testFlowTO = testFlowTOAssembler.getOrCreateTO(testFlowTOId, 
         SequenceDiagramPackage.Literals.SD_TEST_FLOW_TO);
      testFlowRefTO.setTestFlow(testFlowTO);
      
      return callStepTO;
   }
   

   /**
    * fill common attributes
    * @param to the CTO to be filled
    * @param so the SO to be read from
    */
   protected static void fillStepTO(SDStepTO to, SDStepSO so) {
      to.setCommentedOut(so.isCommentedOut());
      to.setDocumentStepInReport(so.isDocumentStepInReport());
      to.setStepText(so.getStepText());
      // The step keeps the SO's local id. Only call TOs get generated ids.
      to.setLocalId(so.getLocalId());
   }
   
   /**
    * Fills container step TO.
    * 
    * @param to the TO instance 
    * @param so the SO instance
    */
   protected void fillContainerStepTO(SDContainerStepTO to, SDContainerStepSO so) {
      fillStepTO(to, so);

      // Recurses through assembleStepsTO and keeps the SO order of the children.
      for (SDStepSO childSO : so.getContainedSteps()) {
         SDStepTO childTO = assembleStepsTO(childSO);
         to.getContainedSteps().add(childTO);
      }
   }
   
   /**
    * Fills guard step TO.
    * 
    * @param to the TO instance 
    * @param so the SO instance
    */
   protected void fillGuardStepTO(SDGuardStepTO to, SDGuardStepSO so) {
      fillContainerStepTO(to, so);
      // The contained steps are assembled first, then the guard condition is set.
      to.setGuardCondition(createExamExpressionTO(so.getGuardCondition()));
   }

}
