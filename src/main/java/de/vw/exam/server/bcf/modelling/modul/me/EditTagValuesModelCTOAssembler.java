/*
 * Builds the transfer object for editing tag values on several model elements at once. assemble
 * loads the requested elements after a read check, records each one's id and lock version, and
 * reads its tag assignments to find the stereotypes in use. It then loads those stereotypes and
 * their tag definitions, creates one value slot per tag definition, and lets assembleStereotypeTO
 * append each element's value to the matching slot. finalProcessing runs last and condenses the
 * per-element values into either one expanded common value or a sorted, truncated and capped list
 * of distinct texts.
 */
package de.vw.exam.server.bcf.modelling.modul.me;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.modul.properties.assemblers.PropertiesTOAssembler;
import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bcf.modelling.util.ExpandedReferencingStringConverter;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.classification.XmTagDefinitionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.so.tag.TagAssignmentsSO;
import de.vw.exam.server.data.design.so.tag.TagStereotypeAssignmentSO;
import de.vw.exam.server.data.design.so.tag.TagValueSO;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.data.design.util.SOUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.shared.ws1.anyeditor.AnyEditorMeta;
import de.vw.exam.shared.ws1.anyeditor.LockedTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.multiedit.ETEditTagValuesModelCTO;
import de.vw.exam.shared.ws1.multiedit.ETStereotypeTO;
import de.vw.exam.shared.ws1.multiedit.ETTagDefValuesTO;
import de.vw.exam.shared.ws1.multiedit.MultiEditMeta;
import de.vw.exam.shared.ws1.properties.TagDefTO;
import de.vw.exam.shared.ws1.types.ExpandedReferencingStringTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assembler for EditTagValuesModelCTO
 */
public class EditTagValuesModelCTOAssembler extends ElementTOAssembler {

    // instance context ///////////////////////////////////////////////////////

    private final int maxValueWidth, maxValues;
    
    /**
     * maxValueWidth is the length a listed display text may reach including the trailing "...",
     * and maxValues caps how many distinct texts are listed per tag definition; both are read only
     * in finalProcessing.
     */
    public EditTagValuesModelCTOAssembler(String sessionId, HasModelAPI hasModelAPI, int maxValueWidth, int maxValues) {
        super(sessionId, hasModelAPI);
        this.maxValueWidth = maxValueWidth;
        this.maxValues = maxValues;
    }

    // implementation /////////////////////////////////////////////////////////

    /**
     * assemble an ETEditTagValuesModelCTO for given elements.
     */
    public ETEditTagValuesModelCTO assemble(List<String> elementToIds) {
        // The element ids arrive as XML ids; their PO ids serve the read check, the model lookup
        // and later the visibility collection.
        List<Long> elementPoIds = IdUtil.xmlAsPOList1(elementToIds);
        AuthModelHolder.getAuthModel().checkReadable(elementPoIds);
        Map<Long, IElement> elements = modelAPI.getElementsById(elementPoIds);
        // Assignments are kept per element so their values can be distributed only after every
        // stereotype TO and its value slots exist.
        List<TagAssignmentsSO> assignments = new ArrayList<TagAssignmentsSO>(elements.size());
        
        ETEditTagValuesModelCTO cto = MultiEditMeta.FACTORY.createETEditTagValuesModelCTO();
        Set<Long> stereoIds = new HashSet<>();
        for (IElement element : elements.values()) {
            String toId = IdUtil.asXML(element.getPOId());
            XmElementVersionPO po = element.getVersion();

            // Each element's lock version travels with its id in a LockedTO.
            LockedTO lockedTO = AnyEditorMeta.FACTORY.createLockedTO();
            lockedTO.setId(toId);
            lockedTO.setLockVersion(po.getLockv());
            cto.getElements().add(lockedTO);
            
            IFullNameFetcher fullName = new FullNameModelAPIFetcher(modelAPI, element);
            TagAssignmentsSO assignmentsSO = SOGetterSetter.
                    getTagAssignmentsSO(fullName, po);
            assignments.add(assignmentsSO);
            // Stereotype ids go into a set, so a stereotype assigned to many elements is loaded
            // and shown once.
            stereoIds.addAll(SOUtil.getAssignedStereotypeIds(assignmentsSO));
        }
        
        // Without any assigned stereotype the CTO holds only the locked elements, and
        // finalProcessing is not run.
        if (stereoIds.isEmpty()) {
            return cto;
        }
        
        Map<Long, IElement> stereos = modelAPI.
                getElementsById(stereoIds, ElementKind.STEREOTYPE, false);

        List<XmElementRelationPO> relations = modelAPI.
                findRelation(null, stereoIds, RelationKind.TAG_DEFINITION_OF_STEREOTYPE);
        // Read with stereotype XML ids as keys, this map yields the XML ids of each stereotype's
        // tag definitions; the set below holds the tag definition PO ids to load.
        Map<String, List<String>> stereo2TagDefs = IdUtilPO.idAsTo1FromNXMLMap0(relations);
        Set<Long> tagDefIds = IdUtilPO.fromIdAsPOSet1(relations);
        Map<Long, IElement> tagDefs = modelAPI.
                getElementsById(tagDefIds, ElementKind.TAG_DEFINITION, true);
        
        Set<Long> allIds = new HashSet<>(elementToIds.size() + stereoIds.size() + tagDefIds.size());
        allIds.addAll(elementPoIds);
        allIds.addAll(stereoIds);
        allIds.addAll(tagDefIds);
        // Visibilities of the elements, stereotypes and tag definitions are collected in one call
        // before any TO is filled.
        AuthModelHolder.getAuthModel().collectVisibilities(allIds, null);
        
        for (IElement stereo : stereos.values()) {
            String stereoXmlId = IdUtil.asXML(stereo.getPOId());
            ETStereotypeTO stereoTO = MultiEditMeta.FACTORY.createETStereotypeTO();
            stereoTO.setId(stereoXmlId);
            fillElementTO(stereoTO, ElementKind.STEREOTYPE, stereo);
            stereoTO.setFullname(getFullNameTO(stereo.getPOId()));
            
            // A stereotype without tag definitions gets an empty list, so it still appears in the
            // CTO, just with no value slots.
            List<String> tagDefXmlIds = stereo2TagDefs.get(stereoXmlId);
            if (tagDefXmlIds == null) {
                tagDefXmlIds = new ArrayList<>();
            }
            for (String tagDefXmlID : tagDefXmlIds) {
                Long tagDefId = IdUtil.asPO(tagDefXmlID);
                IElement tagDef = tagDefs.get(tagDefId);
                XmTagDefinitionPO tagDefPO = (XmTagDefinitionPO) tagDef.getDetail();
                TagDefTO tagDefTO = PropertiesTOAssembler.getTagDefTO(tagDefPO);
                fillElementTO(tagDefTO, ElementKind.TAG_DEFINITION, tagDef);
                // Each tag definition TO points back to its stereotype, and its ETTagDefValuesTO
                // starts empty; values are appended per element later.
                tagDefTO.setStereotype(stereoTO);
                ETTagDefValuesTO tagDefValuesTO = MultiEditMeta.FACTORY.createETTagDefValuesTO();
                tagDefValuesTO.setTagDefinition(tagDefTO);
                stereoTO.getTagValues().add(tagDefValuesTO);
                cto.getContainedElementsPool().add(tagDefTO);
            }
            
            // The stereotype must be in the CTO before the loop below, because
            // assembleStereotypeTO fetches it from the CTO by its id and casts it to
            // ETStereotypeTO.
            cto.getContainedElementsPool().add(stereoTO);
            cto.getStereotypes().add(stereoTO);
        }

        // This runs once per element and assigned stereotype, so each value slot collects entries
        // from every element that carries that stereotype.
        for (TagAssignmentsSO assignmentsSO: assignments) {
            for (TagStereotypeAssignmentSO assignedStereo : assignmentsSO.getAssignedStereotypes()) {
                assembleStereotypeTO(cto, assignedStereo);
            }
        }
        
        finalProcessing(cto);
        return cto;
    }
    
    /**
     * Condenses the collected values of each tag definition: a single common value
     * is expanded, otherwise the distinct, truncated display texts are listed sorted
     * up to maxValues and the remainder is counted.
     */
    private void finalProcessing(ETEditTagValuesModelCTO cto) {
        for (ETStereotypeTO stereotypeTO : cto.getStereotypes()) {
            for (ETTagDefValuesTO tagDefValuesTO : stereotypeTO.getTagValues()) {
                // Duplicates are dropped first; a null entry stands for an element that has no
                // value for the tag definition.
                Set<String> values = new HashSet<>(tagDefValuesTO.getValues());
                tagDefValuesTO.getValues().clear();
                // One distinct value means all elements agree; if that value is null, nothing is
                // set and the values list stays empty.
                if (values.size() == 1) {
                    String value = values.iterator().next();
                    if (value != null) {
                        ExpandedReferencingStringTO referencingStringTO = 
                                ExpandedReferencingStringConverter.
                                    getExpandedReferencingString(value, modelAPI, sessionId);
                        tagDefValuesTO.setValue(referencingStringTO);
                    }
                } else {
                    // Null and empty values are skipped, and each remaining value is expanded to
                    // its display text and cut to maxValueWidth characters including "...". With
                    // maxValueWidth 10, the 12-character text "abcdefghijkl" becomes "abcdefg...".
                    // The cleared set is reused, so texts that become equal after cutting count
                    // once.
                    String[] array = values.toArray(new String[values.size()]);
                    values.clear();
                    for (String value : array) {
                        if (value == null || value.isEmpty()) {
                            continue;
                        }
                        ExpandedReferencingStringTO referencing = 
                                ExpandedReferencingStringConverter.
                                    getExpandedReferencingString(value, modelAPI, sessionId);
                        String displayText = referencing.getDisplayText();
                        if (displayText.length() > maxValueWidth - 3) {
                            displayText = displayText.substring(0, maxValueWidth - 3) + "...";
                        }
                        values.add(displayText);
                    }
                    array = values.toArray(new String[values.size()]);
                    // Sorting fixes which subset is listed: with maxValues 3 and five distinct
                    // texts, the three smallest in string order are listed and moreValues becomes
                    // 2.
                    Arrays.sort(array);
                    for (int i = 0; i < maxValues && i < array.length; i++) {
                        tagDefValuesTO.getValues().add(array[i]);
                    }
                    // When the distinct texts fit within maxValues, moreValues is left unset.
                    int oversize = values.size() - maxValues;
                    if (oversize > 0) {
                        tagDefValuesTO.setMoreValues(oversize);
                    }
                }
            }
        }
    }

    /**
     * Appends one element's values for one assigned stereotype to the slots of that stereotype's
     * tag definitions. Each tag value whose tag definition id equals the slot's id adds its value
     * if non-null. If none matches, a null is added, so finalProcessing sees that element as
     * lacking a value and cannot report a single common value when other elements have one.
     */
    private static void assembleStereotypeTO(
            ETEditTagValuesModelCTO cto, TagStereotypeAssignmentSO assignedStereoSO) {
        ETStereotypeTO stereotypeTO = 
                (ETStereotypeTO)cto.get(assignedStereoSO.getStereoId());
        for (ETTagDefValuesTO tagDefValuesTO : stereotypeTO.getTagValues()) {
            TagDefTO tagDefTO = tagDefValuesTO.getTagDefinition();
            boolean found = false;
            for (TagValueSO tvSO : assignedStereoSO.getTagValues()) {
                if (tagDefTO.getId().equals(tvSO.getTagDefId())) {
                    String value = tvSO.getValue();
                    if (value != null) {
                        tagDefValuesTO.getValues().add(value);
                    }
                    found = true;
                }
            }
            if (!found) {
                tagDefValuesTO.getValues().add(null);
            }
        }
    }
}
