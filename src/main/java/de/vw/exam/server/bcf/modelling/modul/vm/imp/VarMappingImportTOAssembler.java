package de.vw.exam.server.bcf.modelling.modul.vm.imp;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.vm.VariableMapping;
import de.vw.exam.server.bcf.modelling.toassembler.LockedObjectTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.server.data.design.fullname.IFullnameBuilder;
import de.vw.exam.server.data.design.po.mappings.XmVariableMappingPO;
import de.vw.exam.server.data.design.so.vm.VMMappingSO;
import de.vw.exam.server.data.design.so.vm.VMVariableMappingSO;
import de.vw.exam.shared.ws1.base.ShortnameTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.varmapping.VMCreateMappingClassTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMCreateMappingVariableTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMImportVariableMappingCTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingClassInstanceTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingValueTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingVariablePairTO;
import de.vw.exam.shared.ws1.varmapping.VMModelMappingVariableTO;
import de.vw.exam.shared.ws1.varmapping.VMUpdateTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMXMLMappingVariableTO;
import de.vw.exam.shared.ws1.varmapping.VarMappingFactory;
import de.vw.exam.shared.ws1.varmapping.impl.VarMappingFactoryImpl;

import java.util.Collections;
import java.util.Objects;

/** Assembler for the variable mapping import TO's 
 *
 */
public class VarMappingImportTOAssembler {

    ///////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////

    /** Has Model API */
    private final HasModelAPI hasModelAPI;

    /** User session */
    private final String sessionId;

    /** Factory for TO's */
    private final VarMappingFactory  factory;

    /** Checker for the import process */
    private final VarMappingImportChecker checker;

    /** Shortname locator */
    private final ShortnameLocator snLoc;
    
    ///////////////////////////////////////////////////////////////////
    // Constructor(s)
    ///////////////////////////////////////////////////////////////////

    /** Create the assembler
     * 
     * @param sessionId to use for user session
     * @param hasModelAPI has model API to use
     * @param mappingId the id of the mapping, if any
     */
    public VarMappingImportTOAssembler(String sessionId, 
                                       HasModelAPI hasModelAPI, 
                                       Long mappingId) {
        this.sessionId = sessionId;
        this.hasModelAPI = hasModelAPI;
        this.factory = VarMappingFactoryImpl.eINSTANCE;
        this.checker = new VarMappingImportChecker(sessionId, hasModelAPI);
        // The shortname locator is bound to this mapping id, which may be null.
        this.snLoc = new ShortnameLocator(sessionId, hasModelAPI, mappingId);
    }

    ///////////////////////////////////////////////////////////////////
    // Function
    ///////////////////////////////////////////////////////////////////

    /** Get the basic TO object for the result
     * 
     * @param po the element for locking
     * @return basic TO
     */
    public VMImportVariableMappingCTO createCTO(IElement po) {
        VMImportVariableMappingCTO result = VarMappingFactoryImpl.eINSTANCE.createVMImportVariableMappingCTO();
        LockedObjectTOAssembler ass = 
                new LockedObjectTOAssembler(sessionId, hasModelAPI);
        ass.fillLockedObjectTOOnLoad(result, ElementKind.VARIABLE_MAPPING, po, true);
        return result;
    }

    /** Read a Mapping Class 
     * @param mapping of this attribute
     * @param vmName the name of the vm, only in case we need to create something
     * @param parentId the parent id (if any package id cached)
     * @return a persistent map class, CREATE if not found
     */
    public VMMappingClassInstanceTO createMCInst(VariableMapping.Mapping mapping,
                                                 String vmName, Long parentId) {
        // all should already have a package, we dont know where else to put a new one,
        // then load it
        String uuid = mapping.getMappingClassUUID();
        // packagePO should not be needed

        VMMappingClassInstanceTO result = factory.createVMMappingClassInstanceTO();
        result.setName(mapping.getMappingClassName());

        IModelAPI modelAPI = hasModelAPI.modelAPI();

        IElement mc = null;
        if (uuid != null) {
            mc = modelAPI.findElementByUUID(uuid, ElementKind.MAPPING_CLASS.getSingleton(), false);
            // TEST nonexisting and invisible
            if (mc != null) {
                // An element that exists but is not visible fails here instead of being silently
                // recreated.
                AuthModelHolder.getAuthModel().checkVisible(Collections.singleton(mc.getPOId()));
            }
        }
        // If there is no uuid or no element for it, a create task is queued and the instance
        // carries its "New" id and fullname.
        if (mc == null) {
            VMCreateMappingClassTaskTO task = 
                    new VarMappingImportTaskTOAssembler(sessionId, hasModelAPI)
                    .addCreateClassTask(result, 
                                               mapping,
                                               vmName,
                                               parentId);
            result.setId(task.getClassId());
            result.setFullname(task.getFullname());
        }
        else {
            String id = IdUtil.asXML(mc.getPOId());
            result.setId(id);
            // for double mappings of the same class in 1 file this should match for the 2nd one
            String fullname = (String) modelAPI.getFullname(id, (IFullnameBuilder) new FullnameStringBuilder());
            result.setFullname(fullname);

            // check that the names of this elements match
            checker.checkClassName(result, mc);
        }

        return result;
    }

    /** Create a MV Pair for this mapping
     * 
     * @param mapping from XML
     * @param inst to be used
     * @param so the SO
     * @param vmx the variable mapping import
     * @return a pair
     */
    public VMMappingVariablePairTO createMVPair(VariableMapping.Mapping mapping,
                                                VMMappingClassInstanceTO inst,
                                                VMVariableMappingSO so,
                                                VariableMapping vmx) {
        VMMappingVariablePairTO pair = factory.createVMMappingVariablePairTO();
        pair.setImport(true);
        pair.setName(mapping.getMappingVariableName());
        pair.setXml(getFromMapping(mapping));

        // they share the same mapping variable because its per model variable
        // that means if we have 2 in the file we load 1 in the model
        // we can do this because we make only creations here
        String uuid = mapping.getMappingVariableUUID();

        IElement mv = null;
        // The variable is found per model variable, so two mappings of it in one file share one
        // model variable.
        if (uuid != null) {
            // find MV by UUID
            mv = hasModelAPI.modelAPI()
                    .findElementByUUID(uuid, ElementKind.MAPPING_VARIABLE.getSingleton(), false);
            // TEST nonexisting and invisible
            if (mv != null) {
                AuthModelHolder.getAuthModel().checkVisible(Collections.singleton(mv.getPOId()));
            }
        }
        VarMappingImportTaskTOAssembler taskAss = new VarMappingImportTaskTOAssembler(sessionId, hasModelAPI);
        // Stays null when the variable is new, so the shortname conflict check sees no model side.
        VMMappingSO modelMapping = null;
        VMMappingValueTaskTO task;

        // Three cases: a new variable gets create variable plus create value. An existing variable
        // with a mapping in the SO gets an update value carrying the model side. An existing
        // variable without one gets create value.
        if (mv == null) {
            VMCreateMappingVariableTaskTO t = taskAss.addCreateVariableTask(mapping, 
                                                                            pair,
                                                                            inst);
            pair.setId(t.getVariableId());
            task = taskAss.addCreateValueTask(pair, inst);
        }
        else {
            // read the attribute
            String id = IdUtil.asXML(mv.getPOId());
            modelMapping = findMapping(so, id);
            pair.setId(id);
            // test if in VM exists
            if (modelMapping != null) {
                // already have mapping (model side)

                pair.setModel(getFromSo(modelMapping));               // will need update
                task = taskAss.addUpdateValueTask(pair, inst);
            }
            else {
                // create new mapping
                task = taskAss.addCreateValueTask(pair, inst); // will be created, user must confirm it
            }

            // TODO_ test that parent mapping class (MC of mapping variable) matches scenario
            checker.checkVariableParent(pair, inst, mv.getParentId(), mapping);
            // TODO_ check that mapping name invariant
            checker.checkVariableName(pair, mv);
        }

        // The shortname check runs only when a value task was produced.
        if (task != null) {
             checker.checkShortnameConflicts(task, modelMapping, so, vmx);
        }
        
        return pair;
    }

    /** Map from so 
     * 
     * @param so to convert
     * @return a TO
     */
    private VMModelMappingVariableTO getFromSo(VMMappingSO so) {
        VMModelMappingVariableTO model = factory.createVMModelMappingVariableTO();
        
        model.setDescription(so.getDescription());
        model.setSimulationVariable(so.getSimulationVariable());
        model.setUnit(so.getUnit());
        model.setTask(so.getTask());
        
        String shortnameRef = so.getShortNameId();
        
        // If the id resolves, the reference is used; otherwise the raw stored string is passed on.
        ShortnameTO snTO = snLoc.getById(shortnameRef);
        if (snTO != null) {
            model.setShortnameRef(snTO);
        }
        else {
            // TODO: this can lead to invalid shortname in model
            model.setShortnameName(so.getShortNameString());
        }
        return model;
    }
    
    
    /** Map from the XML mapping
     * 
     * @param mapping to convert
     * @return a TO
     */
    private VMXMLMappingVariableTO getFromMapping(VariableMapping.Mapping mapping) {
        VMXMLMappingVariableTO xml = factory.createVMXMLMappingVariableTO();
        
        xml.setDescription(mapping.getDescription());
        xml.setSimulationVariable(mapping.getSimulationVariable());
        xml.setTask(mapping.getTask());
        xml.setUnit(mapping.getUnit());
        
        String shortname = mapping.getShortName();
        
        // A name resolving to a shortname gets both the reference and its display text. Otherwise
        // only the raw name from the file is kept.
        ShortnameTO snTO = snLoc.getByName(shortname);
        if (snTO != null) {
            xml.setShortnameRef(snTO);
            xml.setShortnameName(snTO.getName().getDisplayText());
        }
        else {
            xml.setShortnameName(mapping.getShortName());
        }
        return xml;
    }

    /** Find mapping for an id 
     * @param so the so
     * @param variableId the id
     * @return a mapping, null if not found
     */
    private static VMMappingSO findMapping(VMVariableMappingSO so, String variableId) {
        // The first mapping with this attribute id wins.
        for (VMMappingSO mapping : so.getMappings()) {
            if (mapping.getAttrId().equals(variableId)) {
                return mapping;
            }
        }
        return null;
    }

    public VMUpdateTaskTO createVMTasks(VariableMapping vmx,
                                        XmVariableMappingPO variableMappingPO) {
        String xmlCat = vmx.getCategory();
        String poCat = variableMappingPO.getCategory();

        VMUpdateTaskTO task;
        // Objects.equals also treats two null categories as equal. Both branches carry the file's
        // category.
        if (Objects.equals(xmlCat, poCat)) {
            // same - no need for update on persistence
            task = factory.createVMIgnoreUpdateTaskTO();
        }
        else {
            task = factory.createVMUpdateTaskTO();
        }
        task.setCategory(xmlCat);

        return task;
    }
}
