/*
 * Exports one variable-mapping element as an XML file that has been checked against the schema.
 * exportVariableMapping checks read permission and loads the element. It then builds a JAXB
 * VariableMapping through convert, which first adds one Mapping per mapped attribute of each
 * resolved mapping class and then adds Metadata entries from the element's tag values. The tree is
 * validated against the schema from VarMappingImportExport, marshalled to formatted XML and
 * returned as UTF-8 bytes in a FileTO. Between stages the progress monitor is checked for
 * cancellation.
 */
package de.vw.exam.server.bcf.modelling.modul.vm;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.mappings.XmVariableMappingPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementDetailPO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.so.vm.VMVariableMappingSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.modelapi.util.SpecialElementIdGetter;
import de.vw.exam.shared.common.util.datatypes.InputStreamDataSource;
import de.vw.exam.shared.ws1.base.ShortnameTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.devel.IdUtilTO;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.TypesMeta;
import de.vw.exam.shared.ws1.varmapping.VMMappingClassTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingTO;
import de.vw.exam.shared.ws1.varmapping.VMVariableMappingCTO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.xml.sax.SAXException;

/**
 * Export Variable Mappings.
 *
 */
public class VarMappingExportAssembler extends ElementTOAssembler {
	
	/**
	 * Appended to the element name to form the file name, so an element named "Engine" is exported
	 * as "Engine.vmx.xml".
	 */
	private static final String SUFFIX = ".vmx.xml";
	
	/**
	 * One JAXB factory per assembler, used to create every Mapping, Metadata and metadata value
	 * node of the export.
	 */
	private ObjectFactory factory = new ObjectFactory();
	
	private VarMappingImportExport util = new VarMappingImportExport();
	
	public VarMappingExportAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	
	/**
	 * The external id is converted to a persistence id and checked for read permission before the
	 * element is loaded as VARIABLE_MAPPING kind. Schema, JAXB and stream failures are logged with
	 * the element's full name and rethrown as ServerInternalErrorException, while permission
	 * failures propagate unchanged.
	 */
	public FileTO exportVariableMapping(String varMappingId, IJobProgressMonitor monitor) {
		Long poId = IdUtil.asPO(varMappingId);
		AuthModelHolder.getAuthModel().checkReadable(Collections.singleton(poId));
		
		XmElementDetailPO variableMappingPO = modelAPI.getElementById(poId, ElementKind.VARIABLE_MAPPING, true).getDetail();
		IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, variableMappingPO);
		VariableMapping varMapping = convert(fullName, (XmVariableMappingPO)variableMappingPO, monitor);
		
		// Try-with-resources closes the schema stream. Validation runs before marshalling, so a
		// tree that breaks the schema never becomes a file.
		try (InputStream schema = util.getSchema()) {
			monitor.checkCancel();
			monitor.beginTask("Validating XML");
			VarMappingImportExport.validate(varMapping, schema);
			monitor.checkCancel();
			monitor.beginTask("Creating file");
			String xml = convertToXMLString(varMapping);
			FileTO result = TypesMeta.FACTORY.createFileTO();
			result.setName(variableMappingPO.getName() + SUFFIX);
			// The XML is encoded as UTF-8 and served from an in-memory stream through the
			// DataHandler.
			byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
			result.setFileContent(new DataHandler(new InputStreamDataSource(new ByteArrayInputStream(bytes))));
			return result;		
		} catch (JAXBException | SAXException | IOException e) {
			String fn = fullName.fullName();
			ExamLogger.getLogger(VarMappingExportAssembler.class).error(LogCode.ERR_MODUL_VM, e, "Error exporting %s as VariableMapping to XML", new Object[]{fn});
			throw new ServerInternalErrorException("Exception while exporting\n" + e.getMessage(), fn, e);
		}
	}



	/**
	 * Mappings are filled before metadata, and both come from the same persistence object.
	 */
	private VariableMapping convert(IFullNameFetcher fullName, XmVariableMappingPO varMappingPO, IJobProgressMonitor monitor) {
		VariableMapping result = factory.createVariableMapping();
		result.setCategory(varMappingPO.getCategory());
		fillMappings(fullName, result, varMappingPO, monitor);		
		monitor.checkCancel();
		monitor.beginTask("Reading Metadata");
		TagAssignmentsSO tagAssignmentsSO = SOGetterSetter.getTagAssignmentsSO(fullName, varMappingPO); 
		fillMetadata(result, tagAssignmentsSO);
		return result;
	}

	private void fillMappings(IFullNameFetcher fullName, VariableMapping varMapping, XmVariableMappingPO varMappingPO, IJobProgressMonitor monitor) {
		VMVariableMappingSO variableMappingSO = SOGetterSetter.getVariableMappingSO(fullName, varMappingPO);
				
		// assembleCTO fills the assembler's mapClassElements, mapVarElements and
		// defaultShortnameElements maps. The visibility check below and fillMappingTO both read
		// these maps, so this call must come first.
		VarMappingRefContextTOAssembler assembler = new VarMappingRefContextTOAssembler(sessionId, hasModelAPI, vcAPI);
		VMVariableMappingCTO cto = assembler.assembleCTO(variableMappingSO, IdUtilPO.asXML(varMappingPO));
		
		// Check by export permission.
		// A user with export right but not read permission for certain elements may not have them exported.
		// Here check all referenced elements of the CTO.
		Set<Long> toCheckVisibility = new HashSet<>();
		toCheckVisibility.addAll(assembler.mapClassElements.keySet());
		toCheckVisibility.addAll(assembler.mapVarElements.keySet());
		toCheckVisibility.addAll(assembler.defaultShortnameElements.keySet());
		// The NULLID_PO entry is removed from the id set so that it is not passed to checkVisible.
		toCheckVisibility.remove(IdUtil.NULLID_PO);
		AuthModelHolder.getAuthModel().checkVisible(toCheckVisibility);
		
		for (VMMappingClassTO classTO : cto.getClasses()) {
			monitor.checkCancel();
			monitor.beginTask("Exporting MappingClass " + classTO.getMappingClass().getName());
			Long id = IdUtilTO.asPO(classTO.getMappingClass());
			IElement mappingClassElement = assembler.mapClassElements.get(id);
			// A class whose element the assembler did not resolve is skipped and contributes no
			// mappings.
			if (mappingClassElement != null) {
				fillMappingTO(varMapping, assembler, classTO, mappingClassElement.getIElementVersionPO());
			}
		}
	}

	/**
	 * Adds one Mapping for each VMMappingTO of the class, in CTO order, and stamps each with the
	 * class name and UUID taken from classPO.
	 */
	private void fillMappingTO(VariableMapping varMapping, VarMappingRefContextTOAssembler assembler, VMMappingClassTO classTO, IElementVersionPO classPO) {
		String className = classPO.getName();
		String classUUID = classPO.getUuid();
		for (VMMappingTO mappingTO : classTO.getMappings()) {
			VariableMapping.Mapping mapping = factory.createVariableMappingMapping();
			IElement variablePO = assembler.mapVarElements.get(IdUtilTO.asPO(mappingTO.getReferredAttribute()));
			mapping.setMappingClassName(className);
			mapping.setMappingClassUUID(classUUID);
			mapping.setMappingVariableName(mappingTO.getReferredAttribute().getName().getDisplayText());
			mapping.setMappingVariableUUID(variablePO.getUuid());
			mapping.setSimulationVariable(mappingTO.getSimulationVariable());
			mapping.setUnit(mappingTO.getUnit());
			mapping.setTask(mappingTO.getTask());
			mapping.setDescription(mappingTO.getDescription());
			// The short name uses the display text of the referenced shortname when one is set,
			// and otherwise falls back to the plain shortname name on the TO.
			ShortnameTO shortnameRef = mappingTO.getShortnameRef();
			if (shortnameRef != null) {
				mapping.setShortName(shortnameRef.getName().getDisplayText());
			} else {
				mapping.setShortName(mappingTO.getShortnameName());
			}
			// The default short name is the name of the variable's resolved default-shortname
			// element, or the variable's own name when none was resolved.
			IElement defaultShortname = assembler.defaultShortnameElements.get(variablePO.getPOId());
			if (defaultShortname != null) {
				mapping.setMappingVariableDefaultShortName(defaultShortname.getName());
			} else {
				mapping.setMappingVariableDefaultShortName(variablePO.getName());
			}
			varMapping.getMapping().add(mapping);
		}
	}



	/**
	 * Exports only the tag values under the variable-mapping stereotype, and adds no Metadata when
	 * there is no such assignment. The tag definitions are fetched in one bulk call and keyed by
	 * persistence id.
	 */
	private void fillMetadata(VariableMapping varMapping, TagAssignmentsSO tagAssignmentsSO) {
		String vmStereoId = SpecialElementIdGetter.getVariableMappingStereotypeXmlId(modelAPI);
		TagStereotypeAssignmentSO assignment = SOUtil.getAssign(tagAssignmentsSO, vmStereoId);
		if (assignment == null) {
			return;
		}
		List<Long> ids = SOUtil.getTagDefinitionIds(assignment);
		Map<Long, IElement> tagDefMap = modelAPI.getElementsById(ids, ElementKind.TAG_DEFINITION, true);
		for (TagValueSO tagValue : assignment.getTagValues()) {
			VariableMapping.Metadata metadata = factory.createVariableMappingMetadata();
			IElement tagDefinitionPO = tagDefMap.get(IdUtil.asPO(tagValue.getTagDefId()));
			metadata.setKey(tagDefinitionPO.getName());
			String value = tagValue.getValue();
			// An empty tag value is replaced by the tag definition's default value, but only when
			// the definition has a version detail to read it from.
			if (value.isEmpty() && tagDefinitionPO.hasVersionDetail()) {
				value = ((XmTagDefinitionPO)tagDefinitionPO.getDetail()).getDefaultValue();
			}
			metadata.setValue(factory.createVariableMappingMetadataValue(value));
			// The type is set only when a version detail exists, so otherwise the Metadata type
			// stays unset.
			if (tagDefinitionPO.hasVersionDetail()) {
				setMetaDataForTagKind(metadata, ((XmTagDefinitionPO)tagDefinitionPO.getDetail()).getTagKind());
			}
			varMapping.getMetadata().add(metadata);
		}
	}

	/**
	 * Maps five tag kinds to metadata types. Any other kind falls to the default branch and leaves
	 * the type unset.
	 */
	private static void setMetaDataForTagKind(VariableMapping.Metadata metadata, TagDefType tagKind) {
		// TODO check complete and correct mapping
		switch (tagKind) {
			case BOOL:
				metadata.setType(METADATATYPE.BOOLEAN);
				break;
			case ENUM:
				metadata.setType(METADATATYPE.ENUMERATION);
				break;
			case REFERENCES:
				metadata.setType(METADATATYPE.REFERENCE_LIST);
				break;
			case RICH_TEXT:
				metadata.setType(METADATATYPE.RICH_TEXT);
				break;
			case STRING:
				metadata.setType(METADATATYPE.STRING);
				break;
			default:
				break;
		}	
		
	}


	/**
	 * Creates a new JAXBContext on each call. The XML is indented and names XSD_NAME as its
	 * no-namespace schema location, so the file refers to the schema by file name.
	 */
	private static String convertToXMLString(VariableMapping vm) throws JAXBException {
		JAXBContext jc = JAXBContext.newInstance(ObjectFactory.class);
		Marshaller marshaller = jc.createMarshaller();
		marshaller.setProperty("jaxb.noNamespaceSchemaLocation", VarMappingImportExport.XSD_NAME);
		marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE);
		StringWriter w = new StringWriter();
		marshaller.marshal(vm, w);
		return w.toString();
	}
}
