/*
 * Turns an uploaded mapping XML file into an import structure for an existing variable mapping.
 * The public method reads the file through JAXB over a StAX reader, validates it against the
 * schema, checks write access and loads the target mapping. The private overload then builds the
 * result: an update task for the mapping, one class instance per distinct class key, one variable
 * pair per mapping entry, and create-instance tasks for classes the model lacks. The result is
 * wrapped in a reference context whose pool holds the referenced shortnames, and the supplied
 * monitor tracks progress and cancellation throughout.
 */
package de.vw.exam.server.bcf.modelling.modul.vm.imp;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.vm.ObjectFactory;
import de.vw.exam.server.bcf.modelling.modul.vm.VarMappingExportAssembler;
import de.vw.exam.server.bcf.modelling.modul.vm.VarMappingImportExport;
import de.vw.exam.server.bcf.modelling.modul.vm.VariableMapping;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.mappings.XmVariableMappingPO;
import de.vw.exam.server.data.design.so.vm.VMMappingClassSO;
import de.vw.exam.server.data.design.so.vm.VMVariableMappingSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.base.ShortnameTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.varmapping.VMImportVariableMappingCTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingClassInstanceTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingVariablePairTO;
import de.vw.exam.shared.ws1.varmapping.VMUpdateTaskTO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.emf.common.util.EList;
import org.xml.sax.SAXException;

public class VarMappingImporter {
    private final HasModelAPI hasModelAPI;
    private final String sessionId;
    private final VarMappingImportExport util;
    /**
     * Class instances are keyed by class UUID, or by class name when no UUID is given. The map is
     * an instance field and is not cleared between calls, so on a reused importer it still holds
     * instances from earlier imports.
     */
    private final Map<String, VMMappingClassInstanceTO> classes = new HashMap<String, VMMappingClassInstanceTO>();
    /**
     * Set in the public createImportStructure before the private overload runs; the overload and
     * addMCInst depend on it being non-null.
     */
    private VarMappingImportTOAssembler toAss;

    public VarMappingImporter (final String sessionId, final HasModelAPI hasModelAPI) {
        this.sessionId = sessionId;
        this.hasModelAPI = hasModelAPI;
        util = new VarMappingImportExport();
    }

    public RefContextTO createImportStructure(final String varMappingId, final File vmxFile, final IJobProgressMonitor monitor) {
        try {
            final VariableMapping vmx = read(vmxFile);
            // One progress unit goes to validation, one to loading and one to each mapping entry,
            // so 3 entries give 5 units; the file is read before the monitor starts.
            monitor.start(vmx.getMapping().size() + 2);
            monitor.beginTask("Validating import file");
            try (final InputStream schema = util.getSchema()) {
                VarMappingImportExport.validate(vmx, schema);
            }
            final Long mappingPoId = IdUtil.asPO(varMappingId);
            final List<Long> mappingPoIds = IdUtil.asPOList0(mappingPoId);
            // Write access is checked only after the file validates, so an invalid file fails with
            // the parameter exception before rights are looked at.
            AuthModelHolder.getAuthModel().checkWritable(mappingPoIds, true);
            monitor.worked(1);
            monitor.checkCancel();
            monitor.beginTask("Loading mapping");
            final IElement variableMapping = hasModelAPI.modelAPI().getElementById(mappingPoId, ElementKind.VARIABLE_MAPPING, true);
            monitor.worked(1);
            monitor.checkCancel();
            // The TO assembler is bound to the target mapping's id. It must exist before the
            // overload runs, because the overload uses it for the hull, the update task, class
            // instances and variable pairs.
            toAss = new VarMappingImportTOAssembler(sessionId, hasModelAPI, mappingPoId);
            return createImportStructure(vmx, variableMapping, monitor);
        }
        catch (final IOException | JAXBException | SAXException | XMLStreamException e) {
            final String message = "Provided vmx-file is no valid VariableMapping file"; //$NON-NLS-1$
            ExamLogger.getLogger(VarMappingExportAssembler.class).error(LogCode.ERR_MODUL_VM, e, message);
            throw new IllegalParameterException(RejectedOperation.IMPORT_MAPPING, message);
        }
    }

    /**
     * Builds the result in a fixed order: the hull, the mapping update task, then per entry the
     * class instance, a create-instance task if the model lacks it, and the variable pair.
     * Shortnames are pooled only after all pairs exist.
     */
    private RefContextTO createImportStructure (final VariableMapping vmx, final IElement element, final IJobProgressMonitor monitor) {
        // create hull of TO structure
        final VMImportVariableMappingCTO result = toAss.createCTO(element);
        final IModelAPI modelAPI = hasModelAPI.modelAPI();
        final IFullNameFetcher fullnameFetcher = new FullNameModelAPIFetcher(modelAPI, element);
        final XmVariableMappingPO variableMappingPO = (XmVariableMappingPO)element.getDetail();
        // create VMUpdateTaskTO and fill for variableMapping
        final VMUpdateTaskTO updateTask = toAss.createVMTasks(vmx, variableMappingPO);
        result.setUpdateTask(updateTask);
        // get VarMapSO
        final VMVariableMappingSO so = SOGetterSetter.getVariableMappingSO(fullnameFetcher, variableMappingPO);
        // now process all the vmx mappings
        int i = 0;
        // The mapping's SO lists the classes already present in the model, and checkInstanceExists
        // uses it for each entry.
        final int size = vmx.getMapping().size();
        for (final VariableMapping.Mapping mapping : vmx.getMapping()) {
            // The counter is zero-based and counts finished entries, so the first of 3 entries
            // shows 0/3.
            monitor.beginTask("Processing mapping " + i + "/" + size);
            // below: add and if already exists get class instance TO; If no instance exists in model, then create a task to add: in checkInstanceExists
            final VMMappingClassInstanceTO to = addMCInst(mapping, variableMappingPO, result);
            checkInstanceExists(to, so);
            final VMMappingVariablePairTO variable = toAss.createMVPair(mapping, to, so, vmx);
            // Entries with the same class key share one instance, so one instance collects the
            // variable pairs of several entries.
            to.getVariables().add(variable);
            i++;
            monitor.worked(1);
            monitor.checkCancel();
        }
        final RefContextTO refContextTO = AnyEditorMeta.FACTORY.createRefContextTO();
        refContextTO.setContextResident(result);
        // Runs after the loop so that every pair's shortnames reach the pool.
        assembleReferredElements(result, refContextTO);
        return refContextTO;
    }

    /**
     * Adds the shortnames referenced by the xml and model variables to the pool of the context.
     * @param cto import structure holding the class instances
     * @param refContextTO target model structure to be provided for return for client
     */
    private static void assembleReferredElements (final VMImportVariableMappingCTO cto, final RefContextTO refContextTO) {
        final EList<ModelElementTO> pool = refContextTO.getContainedElementsPool();
        ShortnameTO sn;
        for (final VMMappingClassInstanceTO inst : cto.getClasses()) {
            for (final VMMappingVariablePairTO pair : inst.getVariables()) {
                // Every pair is expected to have an xml variable; a pair without a model variable
                // is skipped on the model side.
                sn = pair.getXml().getShortnameRef();
                if (sn != null) pool.add(sn);
                sn = pair.getModel() != null ? pair.getModel().getShortnameRef() : null;
                if (sn != null) pool.add(sn);
            }
        }
    }

    /**
     * An instance counts as existing when some model class in the SO has a clazz id equal to the
     * instance id. Otherwise a fresh task assembler adds a create-instance task, and
     * addCreateInstanceTask keeps that to one per instance.
     */
    private void checkInstanceExists (final VMMappingClassInstanceTO inst, final VMVariableMappingSO so) {
        for (final VMMappingClassSO cls : so.getClasses()) {
            if (cls.getClazzId().equals(inst.getId())) return;
        }
        new VarMappingImportTaskTOAssembler(sessionId, hasModelAPI).addCreateInstanceTask(inst);
    }

    /**
     * Returns the class instance for the mapping, creating and registering it if it does not exist yet.
     * @param mapping
     * @param po
     * @param cto
     * @return
     */
    private VMMappingClassInstanceTO addMCInst (final VariableMapping.Mapping mapping, final XmVariableMappingPO po, final VMImportVariableMappingCTO cto) {
        final String uuid = mapping.getMappingClassUUID();
        final String name = mapping.getMappingClassName();
        // The UUID takes precedence as the key; without one, entries merge by class name, so two
        // entries named C without a UUID share one instance.
        final String key = uuid == null ? name : uuid;
        VMMappingClassInstanceTO cls = classes.get(key);
        if (cls == null) {
            // A new instance gets the mapping PO's name and parent id. It is registered in both
            // the map and the result so that later entries with the same key reuse it.
            cls = toAss.createMCInst(mapping, po.getName(), po.getParentId());
            classes.put(key, cls);
            cto.getClasses().add(cls);
        }
        return cls;
    }

    /**
     * @param vmxFile
     * @throws JAXBException
     * @throws IOException
     */
    private static VariableMapping read (final File vmxFile) throws IOException, JAXBException, XMLStreamException {
        // The JAXB context is built on every call from the package of the generated binding
        // classes.
        final JAXBContext jc = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
        final Unmarshaller unmarshaller = jc.createUnmarshaller();
        try (InputStream is = new FileInputStream(vmxFile)) {
            // no DTDs or external entities in the import file
            final XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // The unmarshaller reads from this configured stream reader rather than from the raw
            // stream, so the two properties set above apply to the whole parse.
            final XMLStreamReader reader = xif.createXMLStreamReader(is);
            final VariableMapping vm = (VariableMapping) unmarshaller.unmarshal(reader);
            return vm;
        }
    }

}
