package de.vw.exam.server.bcf.modelling.modul.vm.imp;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.create.MappingClassPOCreator;
import de.vw.exam.server.bcf.modelling.create.MappingVariablePOCreator;
import de.vw.exam.server.bcf.modelling.create.PackagePOCreator;
import de.vw.exam.server.bcf.modelling.create.factories.CreateElementManager;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModifySOData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.mappings.XmMappingClassPO;
import de.vw.exam.server.data.design.po.mappings.XmMappingVariablePO;
import de.vw.exam.server.data.design.po.mappings.XmVariableMappingPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.types.IOrderedByOrdinal;
import de.vw.exam.server.data.design.so.doc.DocMeta;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.vm.VMMappingClassSO;
import de.vw.exam.server.data.design.so.vm.VMMappingSO;
import de.vw.exam.server.data.design.so.vm.VMVariableMappingSO;
import de.vw.exam.server.data.design.so.vm.devel.VMReferenceFinder;
import de.vw.exam.server.data.design.so.vm.impl.VmFactoryImpl;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.common.constants.DisplayTextConstants;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.PythonType;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateMappingClassTO;
import de.vw.exam.shared.ws1.create.CreateMappingVariableTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreatePackageTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;
import de.vw.exam.shared.ws1.varmapping.VMCreateMappingClassInstanceTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMCreateMappingClassTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMCreateMappingValueTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMCreateMappingVariableTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMCreatePackageTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMIgnoreUpdateTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMImportTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingValueTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMUpdateMappingValueTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMUpdateTaskTO;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;

/** Helper to apply import tasks to persistence
 */
public class VarMappingImportPersister {

    ///////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////

    /** Model access */
    private final IModelAPI              modelAPI;

    /** User session */
    private final String                 sessionId;

    /** The save context */
    private SaveContext                  ctx     = new SaveContext();

    /** Create a date for the history field */
    private String                       timestamp = "";

    ///////////////////////////////////////////////////////////////////
    // Caching
    ///////////////////////////////////////////////////////////////////

    /** Package id */
    private String                       packageId;


    /** A map xml-id -> po-id 
     * 
     * <ul>
     *  <li>xml-id will come from the XMC tasks with id's <code>New45</code></li>
     *  <li>po-id will be the persistence id in the db
     * </ul>
     */
    private final Map<String, Long>     idMap     = new HashMap<>();

    
    /** A map of MC id -> MV ordinal */
    private final Map<Long, Integer> ordinalMap = new HashMap<>();

    
    /** PO Creatro */
    private final PackagePOCreator  pkgPOCreator;

    /** Mapping Class Creator */
    private final MappingClassPOCreator  mcPOCreator;

    /** Mapping Variable creator */
    private final MappingVariablePOCreator  mvPOCreator;

    /**
     * One cache shared by all three PO creators, so domain ids looked up by one creator are reused
     * by the others for the lifetime of this persister.
     */
    Map<Long, Long> element2DomainId = new HashMap<>();

    
    ///////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////

    public VarMappingImportPersister(String sessionId, IModelAPI modelAPI) {
        this.sessionId = sessionId;
        this.modelAPI = modelAPI;
        
        CreateElementManager createManager = new CreateElementManager(this.sessionId, this.modelAPI);
        
        pkgPOCreator = (PackagePOCreator) createManager.createPOCreator(ElementKind.PACKAGE);
        pkgPOCreator.setDomainIdCache(element2DomainId);
        
        mcPOCreator = (MappingClassPOCreator) createManager.createPOCreator(ElementKind.MAPPING_CLASS);
        mcPOCreator.setDomainIdCache(element2DomainId);
        
        mvPOCreator = (MappingVariablePOCreator) createManager.createPOCreator(ElementKind.MAPPING_VARIABLE);
        mvPOCreator.setDomainIdCache(element2DomainId);
    }

    ///////////////////////////////////////////////////////////////////
    // Function
    ///////////////////////////////////////////////////////////////////

    /** Execute the tasks 
     * 
     * @param tasks the tasks received from client 
     * @param vmId the vm id
     * @param monitor the monitor
     * @return the result save context
     */
    public SaveContext executeTasks(List<VMImportTaskTO> tasks,
                                    String vmId,
                                    IJobProgressMonitor monitor) {
        // One unit for sorting plus one per task.
        monitor.start(tasks.size()+5);

        // check access
        AuthModelHolder.getAuthModel().checkWritable(IdUtil.asPOList0(vmId), true);
        monitor.beginTask("Sorting task list");

        // Later tasks resolve "New" ids through idMap and packageId, which only create tasks fill.
        // The list must therefore run package creation before classes, classes before their
        // variables and instances, and variables before their values. Sorting happens in place, so
        // the caller's list is reordered too.
        sortTasks(tasks);
        monitor.worked(1);

        monitor.checkCancel();

        Long mappingPoId = IdUtil.asPO(vmId);
        IElement element = modelAPI.getElementById(mappingPoId, ElementKind.VARIABLE_MAPPING, true);
        XmVariableMappingPO variableMappingPO = (XmVariableMappingPO) element.getDetail();

        // The context is rebuilt per call. idMap, ordinalMap and packageId are not reset, so they
        // carry over if the same instance executes again.
        ctx = new SaveContext();
        IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, mappingPoId);
        VMVariableMappingSO so = SOGetterSetter.getVariableMappingSO(fullName, variableMappingPO);
        // The SO is registered once with the PO's lock version. All value and instance tasks then
        // mutate this same SO in memory.
        ModifySOData<VMVariableMappingSO> md = new ModifySOData<>(mappingPoId, so, variableMappingPO.getLockv2());
        ctx.addModifySOData(md);

        Date d = new Date();
        DateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Fixed-width pattern, 15 characters. Set before the loop because updateFields reads it
        // for every created element.
        this.timestamp = sdf.format(d);
        

        int size = tasks.size();
        int i = 0;
        for (VMImportTaskTO task : tasks) {
            // The counter is zero-based, so the first of three tasks shows "0/3".
            monitor.beginTask("Executing import task "+i+"/"+size);
            executeTask(task, variableMappingPO, so);
            i++;
            monitor.worked(1);

            monitor.checkCancel();
        }

        // a finder to fine all referred elements (e.g. in Documentation of MV)
        Set<Long> toCheckVisibility = new VMReferenceFinder().collectReferences(so).getReferences();
        // new ids bring no access rights
        toCheckVisibility.removeAll(IdUtil.xmlAsPOList0(ctx.getUnmodifiableNewIds()));
        // faster to check for children after removing the new ids (filter alone uses map for lookup)
        List<Long> children = modelAPI.findElementIdsByParentId(toCheckVisibility);
        // Children are added after the new ids are removed, so children of referenced existing
        // elements are checked too.
        toCheckVisibility.addAll(children);

        // References that are unset resolve to NULLID_PO, which is not a real element to check.
        toCheckVisibility.remove(IdUtil.NULLID_PO);
        // this is thrown when a task affects elements we do not see 
        // this is forbidden
        // we do not delete deep (there is no delete in VM anyway and model cannot be depeer changed from here)
        AuthModelHolder.getAuthModel().checkVisible(toCheckVisibility);

        return ctx;
    }

    /** Execute 1 task 
     * 
     * @param task to execute
     * @param mapping the mapping model to check compatibility to the TO task 
     * @param so the variable mapping SO
     */
    private void executeTask(VMImportTaskTO task,
                             XmVariableMappingPO mapping,
                             VMVariableMappingSO so ) {
        if (task instanceof VMCreatePackageTaskTO) {
            // The new package goes under the parent of the variable mapping.
            createPackage((VMCreatePackageTaskTO)task, mapping.getParentId());
        } else if (task instanceof VMCreateMappingClassTaskTO) {
            createMappingClass((VMCreateMappingClassTaskTO)task);
        } else if (task instanceof VMCreateMappingVariableTaskTO) {
            createMappingVariable((VMCreateMappingVariableTaskTO)task);
        } else if (task instanceof VMCreateMappingClassInstanceTaskTO) {
            createMappingClassInstance( (VMCreateMappingClassInstanceTaskTO)task, so);
        } else if (task instanceof VMCreateMappingValueTaskTO) {
            createMapping((VMCreateMappingValueTaskTO)task, so);
        } else if (task instanceof VMUpdateMappingValueTaskTO) {
            updateMapping((VMUpdateMappingValueTaskTO)task, so);      // dont touch MVM
        } else if (task instanceof VMUpdateTaskTO) {
            // An unchanged category arrives as an ignore task, which is a kind of update task. So
            // it must be filtered here or the PO would be modified for nothing.
            if (!(task instanceof VMIgnoreUpdateTaskTO)) { // there is only one field
                updateVariableMapping((VMUpdateTaskTO)task, mapping);
            }
        }
    }

    private void updateVariableMapping(VMUpdateTaskTO task, XmVariableMappingPO mapping) {
        // The PO is prepared for modification before its category is changed and it is queued.
        PreparePOModification.prepare(sessionId, mapping);

        mapping.setCategory(task.getCategory());
        ctx.addModifyElement(mapping);
    }

    /** Update an existing similar update task
     * @param task the task
     * @param so the SO
     */
    private void updateMapping(VMUpdateMappingValueTaskTO task, VMVariableMappingSO so) {
        String variableId = translateId(task.getVariableId());

        for (VMMappingSO mapping : so.getMappings()) {
            // Only the first mapping for the variable is updated. If none matches, the task has no
            // effect.
            if (mapping.getAttrId().equals(variableId)) {
                mapping.setDescription(task.getDescription());
                mapping.setSimulationVariable(task.getSimulationVariable());
                mapping.setUnit(task.getUnit());
                mapping.setTask(task.getTask());
                // The xml is the truth - xml shortname
                setShortname(task, mapping);
                break;
            }
        }
    }

    /**
     * Appends without checking for an existing mapping of the same variable.
     */
    private void createMapping(VMCreateMappingValueTaskTO task, VMVariableMappingSO so) {
        VMMappingSO mapping = VmFactoryImpl.eINSTANCE.createVMMappingSO();
        String varIdString = translateId(task.getVariableId());

        // The attribute id must be set before setShortname, because the default-shortname lookup
        // reads it.
        mapping.setAttrId(varIdString);
        mapping.setDescription(task.getDescription());
        setShortname(task, mapping);
        mapping.setSimulationVariable(task.getSimulationVariable());
        mapping.setUnit(task.getUnit());
        mapping.setTask(task.getTask());
        
        so.getMappings().add(mapping);
    }

    /** Set the shortname value in the mapping
     * the XLM is the truth: xml shortname
     * 
     * @param task that holds the importing data
     * @param mapping that is to be written
     */
    private void setShortname(VMMappingValueTaskTO task, VMMappingSO mapping) {
        // Precedence is shortname id, then shortname name, then the existing or default shortname.
        // Whichever wins, the other field is set to null. Both task getters must be non-null,
        // since isEmpty is called directly.
        if (!task.getShortnameId().isEmpty()) {
            mapping.setShortNameId(task.getShortnameId());
            mapping.setShortNameString(null);
        }
        else if (!task.getShortnameName().isEmpty()) {
            mapping.setShortNameString(task.getShortnameName());
            mapping.setShortNameId(null);
        }
        else {
            keepExistingOrUseDefaultShortname(mapping, task.getName());
        }
    }

    /** In: mapping variable with existing or empty shortname
     * Out: mapping variable with
     *   a) the shortname id == default shortname id or
     *   b) the shortname string == mapping variable name
     */
    private void keepExistingOrUseDefaultShortname(VMMappingSO mapping,
                                                   String variableName) {
        // An existing shortname is kept unless both the id and the string are empty. Only then is
        // the default relation or the variable name used.
        if (mapping.getShortNameId().isEmpty() &&
            mapping.getShortNameString().isEmpty()) {

            // no new shortname specified - then bad luck, MV must set new shortname
            Long mappingVarId = IdUtil.asPO(mapping.getAttrId());
            // TODO: cache all relations (as in shortname importer)
            List<XmElementRelationPO> relations = 
            modelAPI.findRelation(mappingVarId, (Long) null,
                                  RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME);

            if (relations.size() > 0) {
                // Only the first default-shortname relation is used.
                long shortnameid = relations.get(0).getId().getToElementId();
                String xmlId = IdUtil.asXML(shortnameid);
                mapping.setShortNameId(xmlId);
                mapping.setShortNameString(null);
            }
            else {
                mapping.setShortNameString(variableName);
                mapping.setShortNameId(null);
            }
        }
    }

    /** Create a new, incomplete class instance
     * 
     * @param task to execute
     * @param so the VM to work on
     */
    private void createMappingClassInstance(VMCreateMappingClassInstanceTaskTO task, VMVariableMappingSO so) {
        VMMappingClassSO mc = VmFactoryImpl.eINSTANCE.createVMMappingClassSO();
        String classId = translateId(task.getClassId());
        
        mc.setClazzId(classId);
        
        so.getClasses().add(mc);
    }

    /** Create a new Mapping Variable 
     * 
     * @param task to create
     */
    private void createMappingVariable(VMCreateMappingVariableTaskTO task) {
        CreateMappingVariableTO creMVTO = CreateMeta.FACTORY.createCreateMappingVariableTO();
        String name = task.getName();
        String parentIdString = task.getParentId();
        // The parent may be a class created earlier in this run, so its id is translated first.
        Long parentId = IdUtil.asPO(translateId(parentIdString));
        // parent needs tranlated ids (class creating)
        fillFields(creMVTO, name, translateId(parentIdString)); 
        creMVTO.setPyType(PythonType.STRING);
        // we cannot set history, which is in children table in MV
        XmMappingVariablePO mv = mvPOCreator.createPO(creMVTO);

        Long id = IdUtilPO.asPO(mv);
        // Keyed by the task's own "New" id, so later value tasks can resolve this variable.
        idMap.put(task.getVariableId(), id);

        // ordinal number
        mv.setOrdinal(getNextOrdinal(parentId));
        // now we must update some field with auto-mapping
        updateFields(mv, task.getUuid());

        ctx.addNewElement(mv);
    }

    /** Get next ordinal for a class 
     * @param classId the parent id
     * @return a max ordinal for that class.
     *         this method prefills the next 100 entries
     */
    private int getNextOrdinal(Long classId) {
        // Ordinals step by 100. Example: persisted children with max ordinal 300 give 400 and
        // cache 500. The next call returns 500 and caches 600. With no children the first call
        // gives 100. A class created in this run is pre-seeded with 100 and never queries the
        // model.
        int maxOrdinal = 0;
        
        // current range cached?
        Integer newClassOrd = ordinalMap.get(classId);
        if (newClassOrd != null) {
            // simply increase by 100 and return current
            int nextOrd = newClassOrd;
            ordinalMap.put(classId, nextOrd+100);
            return nextOrd;
        }
        
        // fetch from model
        Map<Long, IElement> children = modelAPI.findElementsByParentId(classId, 
                ElementKind.MAPPING_VARIABLE.getSingleton(), true);
        
        for (IElement po : children.values()) {
            // Every mapping variable detail must implement IOrderedByOrdinal, or this cast fails.
            int ordinal = ((IOrderedByOrdinal) po.getDetail()).getOrdinal();
            if (ordinal > maxOrdinal) {
                maxOrdinal = ordinal;
            }
        }
        
        // prefill with next 100
        ordinalMap.put(classId, maxOrdinal+200);
        return maxOrdinal+100;
    }

    /** Create a Class
     * 
     * @param task to create
     */
    private void createMappingClass(VMCreateMappingClassTaskTO task) {
        CreateMappingClassTO creMCTO = CreateMeta.FACTORY.createCreateMappingClassTO();
        String name = task.getName();

        // parent already checked (=local package id)
        fillFields(creMCTO, name, packageId);

        // we do not want any defaults here
        creMCTO.setBus(false);
        // Explicit false overrides whatever defaults the creator would apply.
        creMCTO.setLean(false);
        creMCTO.setRouted(false);

        XmMappingClassPO mc = mcPOCreator.createPO(creMCTO);
        Long id = IdUtilPO.asPO(mc);
        idMap.put(task.getClassId(), id);
        // A class created in this run has no persisted children, so its first variable gets 100
        // and each later one 100 more.
        ordinalMap.put(id, 100);   // ordinal number, cached 1st 100 as paranoia
        
        // now we must update some fields with auto-mapping
        updateFields(mc, task.getUuid());
        
        ctx.addNewElement(mc);
    }

    /** Create a package
     * 
     * @param task to create
     * @param parentId the parent
     */
    private void createPackage(VMCreatePackageTaskTO task, Long parentId) {
        // Only the first package task creates a package; later ones do nothing. If none runs,
        // packageId stays null and classes get a null container.
        if (packageId == null) {
            CreatePackageTO crePkgTO = CreateMeta.FACTORY.createCreatePackageTO();

            // last part
            String name = task.getFullname().substring(
                    task.getFullname().lastIndexOf(DisplayTextConstants.
                            FULL_QUALIFIED_NAME_SEPARATOR_STRING)+1);
            fillFields(crePkgTO, name, IdUtil.asXML(parentId));
            
            // everything already checked, nothing to fill
            XmPackagePO pkg = pkgPOCreator.createPO(crePkgTO);

            String id = IdUtilPO.asXML(pkg);
            // Stored in XML form because it is passed straight on as the container id of created
            // classes.
            packageId = id;

            ctx.addNewElement(pkg);         // create package
        }
    }

    /** Fill name and parent field 
     * 
     * @param to the create elemente to fill
     * @param name the name (simple name)
     * @param parent the parent id
     */
    private static void fillFields(CreateElementTO to, String name, String parent) {
        to.setName(NameUtil.createSimpleNameTO(name));
        to.setContainerElementId(parent);
    }

    private void updateFields(IElementVersionPO po, String uuid) {
        IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, po.getParentId(), po.getName());
        DocSO docSO = DocMeta.FACTORY.createDocSO();
        // Uses the timestamp set in executeTasks, so all elements of one run share the same
        // history text.
        docSO.setHistory("Created by VariableMappingImport at "+timestamp);
        SOGetterSetter.setDocSO(fullName, po, docSO);

        // A null or empty uuid leaves the uuid chosen at creation untouched.
        if (uuid != null && !uuid.isEmpty()) {
            po.getElement().setUuid(uuid);
        }
    }

    /** Sort the task list 
     * 
     * @param tasks 
     */
    private static void sortTasks(List<VMImportTaskTO> tasks) {
        // The list must actually be an EList, or this cast throws ClassCastException.
        ECollections.sort((EList<VMImportTaskTO>) tasks, new TaskComparator());
    }

    /** Translate to persistence id if the one is in <code>New\d*</code> notation
     * 
     * @param id to translate
     * @return a translated id
     */
    private String translateId(String id) {
        // A "New" id must have been registered by an earlier create task in this run. Any other id
        // is treated as already persistent and returned unchanged.
        if (id.startsWith("New")) {
            Long poId = idMap.get(id);
            return IdUtil.asXML(poId);
        }
        return id;
    }

}
