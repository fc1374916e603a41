/*
 * Builds an XML export of one synchronization configuration: export loads the element, checks read
 * access, fills a JAXB SynchronizationConfiguration and marshals it to a formatted string.
 * getSyncConfig drives the assembly, calling getUuid for each single-target relation,
 * getAssignedStereotypes (which calls getTagValues for each stereotype) and getMappedAttributes
 * for the attribute mappings. One ObjectFactory, created in the constructor, makes every generated
 * object and the root wrapper used in marshall. Free-text values pass through
 * XmlJavaStringConverter.convertJava2Xml before they are set on the JAXB objects.
 */
package de.vw.exam.server.bcf.modelling.modul.rq;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bcf.modelling.util.NameAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.modeldoc.XmSynchronizationConfigurationPO;
import de.vw.exam.server.data.design.so.devel.DescriptionUtil;
import de.vw.exam.server.data.design.so.doc.DocSO;
import de.vw.exam.server.data.design.so.rq.RQAttributeMappingSO;
import de.vw.exam.server.data.design.so.rq.RQAttributeMappingsSO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ecore.converter.XmlJavaStringConverter;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.ExpandedReferencingStringTO;
import de.vw.exam.shared.ws1.types.NameTO;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class SyncConfigExporter {

    private final String sessionId;
    private final IModelAPI modelAPI;
    /**
     * Shared by every create call in this exporter, including the root element wrapper built in
     * marshall.
     */
    private final ObjectFactory objFactory;

    public SyncConfigExporter(String sessionId, IModelAPI modelAPI) {
        this.sessionId = sessionId;
        this.modelAPI = modelAPI;
        objFactory = new ObjectFactory();
    }

    public String export(Long syncConfigId) {
        // The element is fetched before the read check, but nothing is built or returned unless
        // checkReadable returns normally.
        IElement syncConfigPO = modelAPI.getElementById(syncConfigId, ElementKind.SYNCHRONIZATION_CONFIGURATION, true);
        AuthModelHolder.getAuthModel().checkReadable(Collections.singleton(syncConfigId));
        // The cast relies on the detail of a SYNCHRONIZATION_CONFIGURATION element being an
        // XmSynchronizationConfigurationPO; any other detail type fails here with a
        // ClassCastException.
        XmSynchronizationConfigurationPO scDetailPO = (XmSynchronizationConfigurationPO) syncConfigPO.getDetail();
        SynchronizationConfiguration syncConfig = getSyncConfig(syncConfigId, scDetailPO);
        return marshall(syncConfig);
    }

    private SynchronizationConfiguration getSyncConfig(Long syncConfigId, XmSynchronizationConfigurationPO syncConfigPO) {
        SynchronizationConfiguration syncConfig = objFactory.createSynchronizationConfiguration();
        NameAssembler nameAssembler = new NameAssembler(sessionId, modelAPI);
        // The exported name is the display text of the assembled NameTO, not the raw name stored
        // on the PO.
        NameTO nameTO = nameAssembler.createNameTO(syncConfigPO.getName(), IdUtilPO.asXML(syncConfigPO));
        syncConfig.setName(nameTO.getDisplayText());
        syncConfig.setUuid(syncConfigPO.getUuid());
        syncConfig.setGenerator(syncConfigPO.getGeneratorKind().getValue());
        FullNameModelAPIFetcher fullName = new FullNameModelAPIFetcher(modelAPI, syncConfigId);
        // This single DocSO feeds the Beschreibung, description and history fields below.
        DocSO docSO = SOGetterSetter.getDocSO(fullName, syncConfigPO);
        syncConfig.setBeschreibung(XmlJavaStringConverter.convertJava2Xml(
                DescriptionUtil.getBeschreibung(docSO, nameAssembler)));
        syncConfig.setDescription(XmlJavaStringConverter.convertJava2Xml(
                DescriptionUtil.getDescription(docSO, nameAssembler)));
        
        syncConfig.setHistory(XmlJavaStringConverter.convertJava2Xml(docSO.getHistory()));
        // getUuid returns null when no element is related, so the parent, both templates and the
        // tool may each be missing from the export.
        syncConfig.setParent(getUuid(syncConfigId, RelationKind.SYNC_CONFIG_INHERITANCE,
                ElementKind.SYNCHRONIZATION_CONFIGURATION));
        syncConfig.setCopyTemplate(getUuid(syncConfigId, RelationKind.SYNC_CONFIG_COPIES_TEST_SEQ,
                ElementKind.TEST_SEQUENCE));
        syncConfig.setProcessTemplate(getUuid(syncConfigId, RelationKind.SYNC_CONFIG_PROCESSES_TEST_SEQ,
                ElementKind.TEST_SEQUENCE));
        syncConfig.setTool(getUuid(syncConfigId, RelationKind.TEST_SPEC_TOOL_OF_SYNC_CONFIG, ElementKind.TEST_SPEC_TOOL));
        // Stereotypes and mappings are added to the lists returned by the JAXB getters, because
        // these objects offer no setters for list content.
        syncConfig.getAssignedStereotype().addAll(getAssignedStereotypes(syncConfigPO, fullName));
        RQAttributeMappingsSO attributeMappingsSO = SOGetterSetter.getAttributeMappingsSO(fullName, syncConfigPO);
        syncConfig.getMapping().addAll(getMappedAttributes(attributeMappingsSO));
        return syncConfig;
    }

    private List<MappedAttribute> getMappedAttributes(RQAttributeMappingsSO attributeMappingsSO) {
        List<MappedAttribute> mappedAttributes = new ArrayList<>();
        for (RQAttributeMappingSO attrMappingSO : attributeMappingsSO.getMappings()) {
            MappedAttribute mappedAttr = objFactory.createMappedAttribute();
            mappedAttr.setCritical(attrMappingSO.isCritical());
            mappedAttr.setVisibleExam(attrMappingSO.isVisibleExam());
            mappedAttr.setVisibleTool(attrMappingSO.isVisibleTool());
            String exam = null;
            // The exam side holds either a field name, when the mapping has no exam id, or the
            // uuid of the referenced element, so consumers see two kinds of value in the same
            // attribute.
            if (StringUtil.isEmpty(attrMappingSO.getExamId())) {
                exam = attrMappingSO.getExamField().getName();
            } else {
                IElement attr = modelAPI.getElementById(IdUtil.asPO(attrMappingSO.getExamId()));
                exam = attr.getUuid();
            }
            mappedAttr.setExam(exam);
            mappedAttr.setTool(attrMappingSO.getToolName());
            mappedAttr.setType(attrMappingSO.getType().getValue());
            mappedAttr.setDefaultValue(XmlJavaStringConverter.convertJava2Xml(attrMappingSO.getDefaultValue()));
            mappedAttributes.add(mappedAttr);
        }
        return mappedAttributes;
    }

    private String getUuid(Long syncConfigId, final RelationKind relationKind, final ElementKind elementKind) {
        String uuid = null;
        // Relations are followed outward from the configuration, restricted to one relation kind
        // and one target element kind.
        final Map<Long, IElement> fromPO = modelAPI.findElementsRelatedFrom(Collections.singleton(syncConfigId),
                relationKind.getSingleton(), 
                elementKind.getSingleton(), 
                false);
        if (!fromPO.isEmpty()) {
            // When several elements match, only the first in the map's iteration order is
            // exported, so which one is chosen depends on that order.
            uuid = fromPO.values().iterator().next().getUuid();
        }
        return uuid;
    }

    private List<Stereotype> getAssignedStereotypes(
            XmSynchronizationConfigurationPO syncConfigPO, FullNameModelAPIFetcher fullName) {
        List<Stereotype> stereotypes = new ArrayList<>();
        // This map is created once and passed to getTagValues for every stereotype, so values
        // stored for earlier stereotypes stay in it; they are exported again only if a later
        // stereotype is also related to the same tag definition id.
        Map<Long, String> assignedTagValueMap = new HashMap<>();
        TagAssignmentsSO tagSOs = SOGetterSetter.getTagAssignmentsSO(fullName, syncConfigPO);
        for (TagStereotypeAssignmentSO assignedStereoSO : tagSOs.getAssignedStereotypes()) {
            Stereotype stereotype = objFactory.createStereotype();
            // search for uuid of stereotype
            Long stereoId = IdUtil.asPO(assignedStereoSO.getStereoId());
            IElement stereoPO = modelAPI.getElementById(stereoId, ElementKind.STEREOTYPE, false);
            stereotype.setUuid(stereoPO.getUuid());
            stereotype.getTagValue().addAll(getTagValues(assignedTagValueMap, assignedStereoSO, stereoId));
            stereotypes.add(stereotype);
        }
        return stereotypes;
    }

    private List<TagValue> getTagValues(Map<Long, String> assignedTagValueMap,
            TagStereotypeAssignmentSO assignedStereoSO, Long stereoId) {
        List<TagValue> tagValues = new ArrayList<>();
        for (TagValueSO tagValueSO : assignedStereoSO.getTagValues()) {
            ExpandedReferencingStringTO value = ExpandedReferencingStringConverter.getExpandedReferencingString(
                    tagValueSO.getValue(),
                    modelAPI, sessionId);
            // Entries are keyed by tag definition id and hold the expanded display text; a second
            // value for the same definition replaces the first.
            assignedTagValueMap.put(IdUtil.asPO(tagValueSO.getTagDefId()), value.getDisplayText());
        }
        // Tag definitions are found through the stereotype, in the opposite direction from
        // getUuid, and output order follows this map's iteration.
        Map<Long, IElement> tagDefMap = modelAPI.findElementsRelatedTo(Collections.singleton(stereoId),
                RelationKind.TAG_DEFINITION_OF_STEREOTYPE.getSingleton(), ElementKind.TAG_DEFINITION.getSingleton(),
                false);
        for (Map.Entry<Long, IElement> entry : tagDefMap.entrySet()) {
            // Only definitions that are related to this stereotype and have a stored value produce
            // a TagValue; for example, values for definitions 5 and 7 against a stereotype related
            // to 5 and 9 give a single TagValue, for 5.
            if (assignedTagValueMap.get(entry.getKey()) != null) {
                TagValue tagValue = objFactory.createTagValue();
                tagValue.setUuid(entry.getValue().getUuid());
                tagValue.setValue(XmlJavaStringConverter.convertJava2Xml(assignedTagValueMap.get(entry.getKey())));
                tagValues.add(tagValue);
            }
        }
        return tagValues;
    }

    private String marshall(SynchronizationConfiguration syncConfig) {
        StringWriter writer = new StringWriter();
        try {
            // A new JAXBContext is created on every call, and it is bound only to
            // SynchronizationConfiguration.
            JAXBContext jc = JAXBContext.newInstance(SynchronizationConfiguration.class);
            Marshaller marshaller = jc.createMarshaller();
            marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE);
            // The factory overload that takes an object wraps the filled configuration as the root
            // element before it is marshalled.
            marshaller.marshal(objFactory.createSynchronizationConfiguration(syncConfig), writer);
        } catch (JAXBException e) {
            // JAXB failures are rethrown as a server error that carries the configuration's
            // display name, so callers never see a partial XML string.
            throw new ServerInternalErrorException("Failed to convert the SynchronizationConfiguration to XML", 
                    syncConfig.getName(), e);
        }
        return writer.toString();
    }
}
