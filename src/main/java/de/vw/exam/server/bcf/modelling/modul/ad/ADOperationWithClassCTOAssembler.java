/*
 * Builds the reference context for choosing an activity-diagram class and operation. Given a class
 * id, an operation id or both, it checks visibility and builds rows that pair a class TO with an
 * operation TO. It then gathers all class, operation, argument, enum and literal TOs from the
 * assemblers into the context pool. The three bulk assemblers form one group created in init: rows
 * register ids through getOrCreateTO, and the assembleAll calls at the end return the TOs for the
 * pool. init must run before any row is built.
 */
package de.vw.exam.server.bcf.modelling.modul.ad;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.bulk.EnumWithLiteralsTOBulkAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.OperationTemplate;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.artificial.ArtificialOperationsEnum;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.devel.AttributePOUtil;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.modelapi.util.InheritanceUtil;
import de.vw.exam.shared.ws1.ad.ADArgumentTO;
import de.vw.exam.shared.ws1.ad.ADClassWithOpTO;
import de.vw.exam.shared.ws1.ad.ADClassesWithOperationCTO;
import de.vw.exam.shared.ws1.ad.ADOperationTO;
import de.vw.exam.shared.ws1.ad.ActivityDiagramMeta;
import de.vw.exam.shared.ws1.ad.ActivityDiagramPackage;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.EnumWithLiteralsTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;

public class ADOperationWithClassCTOAssembler extends ElementTOAssembler {

    /**
     * Type passed to getOrCreateTO for the class side of every row.
     */
    private static final EClass CLASS_TYPE = ActivityDiagramPackage.Literals.AD_CLASS_TO;
    /**
     * Type passed to getOrCreateTO for the operation side of every row.
     */
    private static final EClass OP_TYPE = ActivityDiagramPackage.Literals.AD_OPERATION_TO;
    
    /**
     * Null until init runs; each assemble call replaces all three assemblers.
     */
    private ADClassTOBulkAssembler classAssembler = null;
    private ADOperationTOBulkAssembler operationAssembler = null;
    private EnumWithLiteralsTOBulkAssembler enumAssembler = null;
    
    public ADOperationWithClassCTOAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    private void init() {
        // With a null master, getAsSiblingOf always creates a new class assembler, which becomes
        // the master of the operation and enum assemblers.
        ADClassTOBulkAssembler master = ADClassTOBulkAssembler.getAsSiblingOf(null, sessionId, hasModelAPI);
        classAssembler = master;
        operationAssembler = ADOperationTOBulkAssembler.getAsSiblingOf(master, sessionId, hasModelAPI);
        enumAssembler = EnumWithLiteralsTOBulkAssembler.getAsSiblingOf(master, sessionId, hasModelAPI);
    }
    
    public RefContextTO assemble(String classId, String opId) {
        // Each call gets new assemblers, so TOs registered by an earlier call are not pooled
        // again.
        init();
        
        Long classPoId = IdUtil.asPO(classId);
        
        ADClassesWithOperationCTO cto = ActivityDiagramMeta.FACTORY.createADClassesWithOperationCTO();
        List<ADClassWithOpTO> list = cto.getClasses();
        // Three cases: only an operation, only a class, or an explicit pair; if both are missing,
        // the request is rejected.
        if (IdUtil.isNull(classPoId)) {
            if (IdUtil.isNull(opId)) {
                throw new IllegalParameterException(RejectedOperation.LOAD, "Both class and operation are invalid");
            } else { // class is null, op is not -> request only op
                // Only the requested id is checked here; classes reached through inheritance are
                // filtered later with isVisible.
                AuthModelHolder.getAuthModel().checkVisible(Collections.singleton(IdUtil.asPO(opId)));
                assembleForOperation(opId, list);
            }
        } else if (IdUtil.isNull(opId)) { // class is not null, op is null -> request only class
            AuthModelHolder.getAuthModel().checkVisible(Collections.singleton(classPoId));
            assembleForClass(classPoId, list);
        } else { // both class and operation are not null -> request only this pair
            Set<Long> poIds = new HashSet<Long>();
            poIds.add(classPoId);
            poIds.add(IdUtil.asPO(opId));
            AuthModelHolder.getAuthModel().checkVisible(poIds);
            // A single explicit pair needs no ordering, so it is simply appended.
            assemblePair(classId, opId, list, false);
        }
        
        RefContextTO result = AnyEditorMeta.FACTORY.createRefContextTO();
        List<ModelElementTO> pool = result.getContainedElementsPool();
        result.setContextResident(cto);
        
        // The pool holds all operations, then all of their arguments, then the classes, then each
        // enum followed by its literals.
        Collection<ADOperationTO> operations = operationAssembler.assembleAll();
        pool.addAll(operations);
        for (ADOperationTO operationTO : operations) {
                List<ADArgumentTO> arguments = operationTO.getArguments();
                pool.addAll(arguments);
        }
        
        pool.addAll(classAssembler.assembleAll());

        // Enums are whatever the shared enum assembler accumulated while the operations and
        // classes were filled.
        for(EnumWithLiteralsTO enumWith: enumAssembler.assembleAll()) {
            pool.add(enumWith);
            pool.addAll(enumWith.getLiterals());
        }
        
        return result;
    }
    
    /**
     * Builds one row per visible operation of the class and of its bases. An attribute-like
     * element yields one row per artificial operation. Every row uses the requested class id, not
     * the base that declares the member.
     */
    private void assembleForClass(Long classPoId, List<ADClassWithOpTO> list) {
        String classId = IdUtil.asXML(classPoId);
        
        IElement classPo = modelAPI.getElementById(classPoId,
                ElementKindUtil.ELEMENT_REPRESENTING_A_CLASS, false);
        classPo.getVersion();
        ElementKind classPoKind = classPo.getElementKind();
        boolean isLeanMapping = false;
        // For a mapping class, its detail is loaded to read the lean flag, which is passed on when
        // the artificial operations are computed.
        if ( classPoKind== ElementKind.MAPPING_CLASS  ) {
            XmElementDetailPO detailPo =modelAPI.getElementById(classPoId,
                    ElementKind.MAPPING_CLASS.getSingleton(), true).getDetail();
            isLeanMapping = ((XmMappingClassPO) detailPo).isLean();
        }
        
        // Keys are the class and its bases; each maps to the operations or attributes visible
        // there.
        Map<Long, List<IElement>> opOrAttrs = new InheritanceUtil(modelAPI).calculateVisibleOperationOrAttributesAtBases(classPoId); 
        // Visibilities for all these classes are collected in one batch so that isVisible can
        // answer each key in the loop.
        AuthModelHolder.getAuthModel().collectVisibilities(opOrAttrs.keySet(), null);
        
        
        // Stays true until a row for the class's own member has been placed at the front.
        boolean needsfirstOwn = true;
        for (Map.Entry<Long, List<IElement>> entry : opOrAttrs.entrySet()) {
            Long currentClassPoId = entry.getKey();
            if (!AuthModelHolder.getAuthModel().isVisible(currentClassPoId)) {
                continue;
            }
            for (IElement currentOpOrAttr : entry.getValue()) {
                Long currentOpOrAttrPoId = currentOpOrAttr.getPOId();
                // own holds only for members of the requested class itself, and only until the
                // first such row is placed at index 0; later rows are appended.
                boolean own = needsfirstOwn && currentClassPoId.equals(classPoId);

                IElement element = modelAPI.getElementById(currentOpOrAttrPoId, ElementKindUtil.ELEMENT_REPRESENTING_AN_OPERATION, true);
                XmElementDetailPO opOrAttrPo = element.getDetail();
                
                // Elements of these kinds expand into artificial operations, and the lean flag and
                // an EVENT python type affect which ones.
                if(ElementKindUtil.ELEMENT_WITH_ARTIFICIALOPERATION.contains(opOrAttrPo.getElementKind())) {
                    PythonType pyType = AttributePOUtil.getPyType(opOrAttrPo);
                    boolean isPythonTypeEvent =  (pyType == PythonType.EVENT);
                    Set<ArtificialOperationsEnum> aoes = OperationTemplate.
                            getArtificialOperations(element, isLeanMapping, isPythonTypeEvent);
                    for (ArtificialOperationsEnum aoe: aoes) {
                        // The artificial operation's id is derived from the attribute element's PO
                        // id.
                        String currentOpId = aoe.getOpId(currentOpOrAttrPoId);
                        assemblePair(classId, currentOpId, list, own);
                        // Only the first artificial operation of the first own element goes to the
                        // front. For example, if that element yields three, the first row goes to
                        // index 0 and the other two are appended.
                        if (own) {
                            own = false;
                            needsfirstOwn = false;
                        }
                    }
                } else {
                    String currentOpId = IdUtil.asXML(currentOpOrAttrPoId);
                    assemblePair(classId, currentOpId, list, own);
                    if (own) {
                        needsfirstOwn = false;
                    }
                }
            }
        }
     }

    /**
     * Builds rows for the requested operation and for the operation with the same name in each
     * visible class of its hierarchy.
     */
    private void assembleForOperation(String opId, List<ADClassWithOpTO> list) {
        Long opAttrPoId = IdUtil.asPO(opId);
        IElement opAttrPo = modelAPI.getElementById(opAttrPoId, ElementKindUtil.ELEMENT_REPRESENTING_AN_OPERATION, false);
        Long opClassId = opAttrPo.getParentId();

        boolean isClassImplementation = false;
        // An operation implementation changes how the inheritance search matches by name.
        if(opAttrPo.getElementKind() == ElementKind.OPERATION_IMPLEMENTATION) {
            isClassImplementation = true;
        }
        
        Map<Long, List<IElementVersionPO>> opOrAttrs = new InheritanceUtil(modelAPI).calculateVisibleOperationOrAttributesAtBases(opAttrPo.getName(), opClassId, isClassImplementation);
        AuthModelHolder.getAuthModel().collectVisibilities(opOrAttrs.keySet(), null);
        // If opId names an artificial operation, the same artificial kind is derived from each
        // class's matching element; otherwise that element's own id is used.
        ArtificialOperationsEnum aoe = ArtificialOperationsEnum.getByOperationId(opId);
        
        for (Map.Entry<Long, List<IElementVersionPO>> entry : opOrAttrs.entrySet()) {
            Long currentClassPoId = entry.getKey();
            String currentClassId = IdUtil.asXML(currentClassPoId);
            
            // Classes without a match are skipped; for the rest, only the first matching element
            // is used.
            if (entry.getValue().isEmpty()) {
                continue;
            }
            if (!AuthModelHolder.getAuthModel().isVisible(currentClassPoId)) {
                continue;
            }
            long currentOpOrAttrPoId = IdUtilPO.asVAL(entry.getValue().get(0));
            String currentOpId; // operation corresponding to opId

            if (aoe != null) {
                currentOpId = aoe.getOpId(currentOpOrAttrPoId);
            } else {
                currentOpId = IdUtil.asXML(currentOpOrAttrPoId); // the own operation or an inherited one
            }
            // Map keys are distinct, so at most one row, the one for the operation's own class, is
            // placed at the front.
            boolean own = currentClassPoId.equals(opClassId);
            assemblePair(currentClassId, currentOpId, list, own);
        }
     }

    /**
     * convenience method, to create an entry (class, operation) in the list
     * of overview lines
     */
    private void assemblePair(String classId, String opId, List<ADClassWithOpTO> list, boolean asFirst) {
        ADClassWithOpTO line = ActivityDiagramMeta.FACTORY.createADClassWithOpTO();
        line.setClazz(classAssembler.getOrCreateTO(classId, CLASS_TYPE));
        line.setOperation(operationAssembler.getOrCreateTO(opId, OP_TYPE));
        // Inserting at index 0 shifts the rows already in the list one place back; otherwise the
        // row is appended.
        if (asFirst) {
            list.add(0, line);
        } else {
            list.add(line);
        }
    }

}
