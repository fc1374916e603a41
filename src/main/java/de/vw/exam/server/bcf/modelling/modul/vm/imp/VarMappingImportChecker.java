/*
 * Checks parts of a variable-mapping import against the model and records the outcome on import
 * tasks. Name and parent mismatches become rename or ignore tasks through
 * VarMappingImportTaskTOAssembler, while missing rights and short-name clashes become conflicts
 * through VarMappingImportConflictTOAssembler. Short-name checks use two lookups that are built
 * lazily on first use and then kept: a map from short name to the model attribute ids using it,
 * and the set of short names that occur more than once in the import data. Because they are
 * cached, later calls with a different SO or VariableMapping reuse the first data.
 */
package de.vw.exam.server.bcf.modelling.modul.vm.imp;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bcf.modelling.modul.vm.VariableMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.fullname.FullnameStringBuilder;
import de.vw.exam.server.data.design.fullname.IFullnameBuilder;
import de.vw.exam.server.data.design.so.vm.VMMappingSO;
import de.vw.exam.server.data.design.so.vm.VMVariableMappingSO;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.types.FunctionalRight;
import de.vw.exam.shared.ws1.varmapping.VMImportTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingClassInstanceTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingValueTaskTO;
import de.vw.exam.shared.ws1.varmapping.VMMappingVariablePairTO;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VarMappingImportChecker {

    private final HasModelAPI hasModelAPI;

    private final String sessionId;

    /**
     * Keyed by short-name id when the model mapping has one, otherwise by its text; null until the
     * first short-name check.
     */
    private Map<String, Set<String>> shortnameMap = null;
    private Set<String> duplicateXMLNames = null;

    public VarMappingImportChecker(String sessionId, HasModelAPI hasModelAPI) {
        this.sessionId = sessionId;
        this.hasModelAPI = hasModelAPI;
    }

    public void checkClassName(VMMappingClassInstanceTO inst, IElement mc) {
        // Only versioned model elements are compared, and the name comparison is case-sensitive.
        if (mc.hasVersion() && !inst.getName().equals(mc.getName())) {
            new VarMappingImportTaskTOAssembler(sessionId, hasModelAPI).addRenameClassTask(inst);
        }
    }

    public void checkVariableName(VMMappingVariablePairTO pair, IElement mv) {
        if (mv.hasVersion() && !pair.getName().equals(mv.getName())) {
            String id = IdUtil.asXML(mv.getPOId());
            // The full name is built from the model variable's id in XML form and passed to the
            // rename task together with the variable's current model name.
            String fullname = (String) hasModelAPI.modelAPI().getFullname(id,
                    (IFullnameBuilder) new FullnameStringBuilder());

            new VarMappingImportTaskTOAssembler(sessionId, hasModelAPI).addRenameVariableTask(pair,
                    mv.getName(), fullname);
        }
    }

    public void checkVariableParent(VMMappingVariablePairTO variable,
            VMMappingClassInstanceTO xmlParent, Long modelParentId, VariableMapping.Mapping mapping) {
        String modelParentToId = IdUtil.asXML(modelParentId);
        // Compares the model parent, converted to XML id form, with the parent the import gives; a
        // mismatch adds an ignore-create-class task carrying the mapping's variable and class
        // UUIDs.
        if (!modelParentToId.equals(xmlParent.getId())) {
            new VarMappingImportTaskTOAssembler(sessionId, hasModelAPI).addIgnoreCreateClassTask(variable, xmlParent,
                    mapping.getMappingVariableUUID(), mapping.getMappingClassUUID());
        }
    }

    public void checkRights(VMImportTaskTO task, Long elementId, String fullname) {
        VarMappingImportConflictTOAssembler conflictAss = new VarMappingImportConflictTOAssembler();

        // A null id skips the element-level write check, as for elements not yet in the model. The
        // functional right is checked in every case, so one task can receive both conflicts.
        if (elementId != null) {
            Set<Long> unwritableIds = AuthModelHolder.getAuthModel().isWritable(Collections.singleton(elementId));
            if (!unwritableIds.isEmpty()) {
                conflictAss.addMissingRightsConflict(task, fullname);
            }
        }

        if (!FunctionalRightsChecker.hasRights(FunctionalRight.IMPORT_VARIABLE_MAPPING_CREATE)) {
            conflictAss.addMissingFunctionalRightConflict(task);
        }
    }

    public void checkRights(VMImportTaskTO task, String elementId, String fullname) {
        // Ids beginning with "New" denote elements not yet in the model; casting null to Long
        // selects the overload above.
        if (elementId.startsWith("New")) {
            checkRights(task, (Long) null, fullname);
        } else {
            Long id = IdUtil.asPO(elementId);

            checkRights(task, id, fullname);
        }
    }

    public void checkShortnameConflicts(VMMappingValueTaskTO task, VMMappingSO mapping,
            VMVariableMappingSO so, VariableMapping vmx) {
        if (shortnameMap == null) {
            buildShortnameMap(so);
        }

        // Prefers the id and falls back to the name, matching how getShortname keys shortnameMap.
        String shortname = task.getShortnameId();
        if (shortname == null || shortname.isEmpty()) {
            shortname = task.getShortnameName();
        }

        Set<String> variables = shortnameMap.get(shortname);

        VarMappingImportConflictTOAssembler conflictAss = new VarMappingImportConflictTOAssembler();

        // A conflict exists when the short name is used by more than one model attribute, or by a
        // single attribute other than this mapping's own. For example, {A} with mapping attribute
        // A gives no conflict, {B} with A gives one, and {A, B} always gives one.
        if (variables != null && !variables.isEmpty()
                && (variables.size() > 1 || mapping != null && !variables.contains(mapping.getAttrId()))) {
            List<String> fullnames = hasModelAPI.modelAPI().getFullname(IdUtil.xmlAsPOList0(variables),
                    (IFullnameBuilder) new FullnameStringBuilder());
            conflictAss.addShortnameConflict(task, task.getShortnameName(), fullnames);
        }

        if (duplicateXMLNames == null) {
            buildDuplicateNamesList(vmx);
        }

        // This is a clash inside the import itself; the empty list marks it as such in the
        // conflict.
        if (duplicateXMLNames.contains(task.getShortnameName())) {
            conflictAss.addShortnameConflict(task, task.getShortnameName(), Collections.<String> emptyList());
        }
    }

    private void buildDuplicateNamesList(VariableMapping vmx) {
        duplicateXMLNames = new HashSet<>();
        Set<String> shortnames = new HashSet<>();

        for (VariableMapping.Mapping m : vmx.getMapping()) {
            // The first occurrence is remembered; the second and later ones mark the name as
            // duplicate, and a name seen three times is still stored once.
            if (shortnames.contains(m.getShortName())) {
                duplicateXMLNames.add(m.getShortName());
            } else {
                shortnames.add(m.getShortName());
            }
        }
    }

    private void buildShortnameMap(VMVariableMappingSO so) {
        shortnameMap = new HashMap<>();

        for (VMMappingSO mapping : so.getMappings()) {
            String shortname = getShortname(mapping);
            // Mappings sharing a short name collect their attribute ids in one set.
            Set<String> attributes = shortnameMap.get(shortname);
            if (attributes == null) {
                attributes = new HashSet<>();
                shortnameMap.put(shortname, attributes);
            }

            attributes.add(mapping.getAttrId());
        }
    }

    private static String getShortname(VMMappingSO mapping) {
        String snRef = mapping.getShortNameId();
        if (snRef != null && !snRef.isEmpty()) {
            return snRef;
        } else {
            return mapping.getShortNameString();
        }
    }

}
