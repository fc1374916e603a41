package de.vw.exam.server.bcf.modelling.modul.pm;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.shared.ws1.parameter.PTParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.PTParameterTO;
import de.vw.exam.shared.ws1.parameter.PTParameterTableCTO;
import de.vw.exam.shared.ws1.parameter.ParameterPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-graph state shared while a parameter table CTO is assembled: the inheritance graph, lookup
 * maps, result maps filled by callers, and the bulk assemblers.
 */
public class ParameterTableCTOInfo {
    /**
     * Contains the parameter table CTO of this object
     */
    private PTParameterTableCTO cto;
    /**
     * Contains all the ref parameter table bases of all parameter tables currently in the graph
     */
    private final Map<Long, List<Long>> bases;
    /**
     * Contains the information to which classification dimension a classification value belongs
     */
    private final Map<String, String> cvToDim;
    /**
     * Contains all the parameter tables involved in this graph
     */
    private final Map<Long, IElement> pts;
    /**
     * Contains all the parameter variants, with their variant bases,
     * for a specific ref parameter table
     */
    private final Map<String, ParameterTableVariantInfo> variantsMap = new HashMap<>();
    /**
     * Contains for the different {cv, param, group} ids the parameter table id from which
     * the data are inherited
     */
    private final Map<String, Long> classificationValueAttributionOrigin = new HashMap<>();
    private final ParameterTableSOCache soCache;
    /**
     * Handles the infinite loops for inheritance of parameter tables
     */
    private final Set<Long> cyclePrevention;

    private final PTClassificationDimensionTOBulkAssembler cdBulkAssembler;
    private final PTClassificationValueTOBulkAssembler cvBulkAssembler;
    private final PTParameterContainerTOBulkAssembler pgBulkAssembler;
    private final PTParameterTOBulkAssembler paramBulkAssembler;

    public ParameterTableCTOInfo(Map<Long, List<Long>> bases, Map<String, String> cvToDim,
            Map<Long, IElement> pts, String sessionId, HasModelAPI hasModelBackendAPI) {

        // The parameter assembler is created first with no sibling, and the other three are
        // attached to it, so it must exist before them.
        final PTParameterTOBulkAssembler m = PTParameterTOBulkAssembler.getAsSiblingOf(
                null, sessionId, hasModelBackendAPI);
        paramBulkAssembler = m;
        cdBulkAssembler = PTClassificationDimensionTOBulkAssembler.getAsSiblingOf(
                m, sessionId, hasModelBackendAPI);
        cvBulkAssembler = PTClassificationValueTOBulkAssembler.getAsSiblingOf(
                m, sessionId, hasModelBackendAPI);
        pgBulkAssembler = PTParameterContainerTOBulkAssembler.getAsSiblingOf(
                m, sessionId, hasModelBackendAPI);

        // The maps are kept by reference, not copied, so later changes by the caller are seen
        // here.
        this.bases = bases;
        this.cvToDim = cvToDim;
        this.pts = pts;
        // The cache receives the same pts map, so it resolves exactly the tables known to this
        // object.
        soCache = new ParameterTableSOCache(pts);
        // Sized from the number of tables that have bases; starts empty and is filled by callers
        // that walk inheritance.
        cyclePrevention = new HashSet<>(bases.size());
    }

    /**
     * Setter for {@link #cto}
     * @param cto parameter table cto
     */
    public void setCto(PTParameterTableCTO cto) {
        this.cto = cto;
    }

    /**
     * Getter for {@link #cto}
     * @return the stored {@link #cto}
     */
    public PTParameterTableCTO getCto() {
        return cto;
    }

    public PTClassificationDimensionTOBulkAssembler getCDBulkAssembler() {
        return cdBulkAssembler;
    }

    public PTClassificationValueTOBulkAssembler getCVBulkAssembler() {
        return cvBulkAssembler;
    }

    public PTParameterContainerTOBulkAssembler getParamGroupAssembler() {
        return pgBulkAssembler;
    }

    public PTParameterTOBulkAssembler getParamAssembler() {
        return paramBulkAssembler;
    }

    /**
     * Getter of the bases ref parameter tables for a specific ref parameter table
     *
     * @param childPtId - the browsed parameter table
     * @return a list of bases ref parameter tables
     */
    public List<Long> getBases(Long childPtId) {
        List<Long> list = bases.get(childPtId);
        // An unknown id gives an immutable empty list, so callers must not add to it. A known id
        // returns the stored list itself.
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * Getter of all bases ref parameter tables for each parameter table id of the input parameter
     * The method will be used during the inheritance of a parameter table. E.g. if a parameter table "PT1"
     * has bases "PT2" and "PT3", then the result for "PT1" contains "PT2" and "PT3"
     *
     * @param childPtIds a list of parameter table ids
     * @return list of the base parameter table ids of all given parameter tables
     */
    public List<Long> getBases(List<Long> childPtIds) {
        // Only direct bases, one level. Order follows childPtIds and duplicates are kept: PT1 ->
        // [PT2, PT3] and PT4 -> [PT2] give [PT2, PT3, PT2].
        final List<Long> result = new ArrayList<>();
        childPtIds.forEach(childId -> result.addAll(getBases(childId)));
        return result;
    }

    /**
     * Getter of the classification dimension id to which a classification value belongs
     *
     * @param cvId - classification value id
     * @return classification dimension id
     */
    public String getDimOfCV(String cvId) {
        // Null if the value is not in the map.
        return cvToDim.get(cvId);
    }

    /**
     * Getter of a parameter table involved in the inheritance
     *
     * @param id - parameter table id
     * @return the parameter table
     */
    public IElement getElement(Long id) {
        return pts.get(id);
    }

    /**
     * Returns the live map, which callers fill. It is never copied.
     */
    public Map<String, ParameterTableVariantInfo> getVariantsMap() {
        return variantsMap;
    }

    public Map<String, Long> getClassificationValueAttributionOrigin() {
        return classificationValueAttributionOrigin;
    }

    public ParameterTableSOCache getSOCache() {
        return soCache;
    }


    /**
     * Live set. Callers add ids to it to stop a cyclic inheritance from recursing forever.
     */
    public Set<Long> getPtInheritanceCyclePrevention() {
        return cyclePrevention;
    }

    public void provideClassificationDimension(String dimensionId) {
        // The returned TO is discarded; the call only makes sure the dimension is registered with
        // the assembler.
        this.cdBulkAssembler.getOrCreateTO(dimensionId, ParameterPackage.Literals.PT_CLASSIFICATION_DIMENSION_TO);
    }

    public PTParameterContainerTO provideParameterGroup(String groupId) {
        return this.pgBulkAssembler.getOrCreateTO(groupId, null);
    }

    public PTParameterTO provideParameterTO(String parameterId) {
        return this.paramBulkAssembler.getOrCreateTO(parameterId, null);
    }
}
