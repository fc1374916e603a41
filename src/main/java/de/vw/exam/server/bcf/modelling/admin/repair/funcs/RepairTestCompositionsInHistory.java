/*
 * Merges the version history of a parent's kind-70 child elements onto one element, working
 * entirely through SQL, when several distinct child elements exist under the same parent.
 * repairViaSql first collects the affected parents per domain. For each parent it loads the child
 * versions and their picker assignments, and DecideState gives every version of the other children
 * a new id on the first child's element. The moved versions are then copied with their composition
 * detail and relations, their picks are moved, the old rows are deleted and change log entries are
 * recorded. The per-parent ChildState map, ordered by version id, is the state every step shares,
 * so decide must run after both fetch steps and before the copy, picker and delete steps, and each
 * fixed parent is committed on its own.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.funcs;

import de.vw.exam.server.common.cle.ChangeLogEntryData;
import de.vw.exam.server.data.core.base.Batcher;
import de.vw.exam.server.data.design.po.schema.repair.IRepairModelFunction;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.EntityManager;

public class RepairTestCompositionsInHistory extends AbstractSqlRepairFunction {

    /**
     * Batch size handed to Batcher for every batched insert and delete here; rows still pending
     * when a loop ends are flushed with executeBatch after it.
     */
    private static final int BATCHSIZE = 10;

    /**
     * Finds each parent and domain whose kind-70 child versions span more than one distinct
     * elementId, joined to the domain's branch named Main and to its 'W' and 'P' pickers targeting
     * that branch. A domain with several matching pickers yields one row per combination for the
     * same parent, and a domain lacking the Main branch or either picker kind yields none.
     */
    public final static String SEARCH_AFFECTED = //
            "select " //
                    + "distinct dp.parentId,dp.domainId,l.id latestId, p.id publishedId from" //
                    + "(select parentId,domainId,count(distinct elementId)cnt from" //
                    + "(select distinct parentId,domainId,elementId from xmelmtversion v " //
                    + "join xmelmt on v.elementId=id where v.elementKind=70)s " //
                    + "group by parentId,domainId) dp " //
                    // get Main branch:
                    + "join xmversionbranch b on b.domainid=dp.domainid and b.thename='Main'" //
                    // get latest (working) version picker for that branch:
                    + "join xmversionpicker l on l.domainid=dp.domainid and l.pickerkind='W' and l.targetBranchId=b.id " //
                    // get published baseline(s) for this branch:
                    + "join xmversionpicker p on p.domainid=dp.domainid and p.pickerkind='P' and p.targetBranchId=b.id " //
                    + "where cnt>1 order by parentId";

    /**
     * Ordered by versionId and then elementId, which fixes the insertion order of the child map
     * and of the per-element counts; DecideState relies on this order to walk the history from
     * oldest to newest and to choose the first child element.
     */
    private static final String HISTORIC_CHILDREN = //
            "select v.elementId,v.branchId,v.versionId,v.thename,e.uuid from "
                    + "xmelmtversion v join xmelmt e on v.elementid=e.id where " //
                    + "v.elementKind=70 and " //
                    + "v.parentId=? order by v.versionId,v.elementId";

    /**
     * Lists every picker assignment of one element over all its branches and versions, with the
     * picker's kind so decide can tell the picker kinds apart.
     */
    private static final String ASSIGNED_BASELINES = //
            "select p.id pickerId,r.elementId,r.branchId,r.versionId,r.isDeleted,p.pickerKind " //
                    + "from xmversionrelpicker2element r join xmversionpicker p on r.pickerId=p.id " //
                    + "where r.elementId=? order by r.branchId,r.versionId,p.id";

    /**
     * The first four placeholders take the new element, branch, version and parent id, and the
     * last three select the source version; all other columns are copied unchanged, so the moved
     * version keeps its name and contents.
     */
    private static final String COPY_VERSION = "insert into XMELMTVERSION" //
            + "(elementid,branchid,versionid,parentid,elementkind,thename,lastwritedate,lastwriteby," //
            + "isconflicted,isgeneric,isdeprecated,confidentiality,stereovalser,descrser,publishcomment," //
            + "stereovalsha1,descrsha1,iconstereotypeid)" //
            + "select ?,?,?,?,elementkind,thename,lastwritedate,lastwriteby,isconflicted,isgeneric," //
            + "isdeprecated,confidentiality,stereovalser,descrser,publishcomment,stereovalsha1," //
            + "descrsha1,iconstereotypeid from XMELMTVERSION s " //
            + "where s.elementid=? and s.branchid=? and s.versionid=?";

    /**
     * Same placeholder layout as the relation copy: the new element, branch and version first,
     * then the source version.
     */
    private static final String COPY_TESTCOMPOSITION_DETAIL = "insert into XMELMTTESTCOMPOSITION"
            + "(elementid,branchid,versionid,COMPSER,COMPSHA1)"
            + "select ?,?,?,COMPSER,COMPSHA1 "
            + "from XMELMTTESTCOMPOSITION s "
            + "where s.elementid=? and s.branchid=? and s.versionid=?";

    /**
     * Copies every outgoing relation of the source version to the new version, keeping relation
     * type and target.
     */
    private static final String COPY_RELATIONS = "insert into XMRELATION" //
            + "(fromelementid,frombranchid,fromversionid,relationtype,toelementid)" //
            + "select ?,?,?,relationtype,toelementid from XMRELATION s " //
            + "where s.fromelementid=? and s.frombranchid=? and s.fromversionid=?";

    /**
     * Used together with the detail and version deletes for each moved version; relations and
     * detail rows are removed before the version row itself.
     */
    private static final String DELETE_RELATIONS = "delete from XMRELATION " //
            + "where fromElementId=? and fromBranchId=? and fromVersionId=?";

    private static final String DELETE_TESTCOMPOSITION_DETAIL = "delete from XMELMTTESTCOMPOSITION "
            + "where elementId=? and branchId=? and versionId=?";

    private static final String DELETE_VERSION = "delete from XMELMTVERSION " //
            + "where elementId=? and branchId=? and versionId=?";

    /**
     * One picker assignment of a child version: which picker, whether the assignment carries the
     * deleted flag, and the picker's kind.
     */
    static final class PickerState {
        protected final long pickerId;
        protected final boolean isDeleted;
        protected final VersionPickerKind pickerKind;

        public PickerState(long pickerId, boolean isDeleted, VersionPickerKind pickerKind) {
            this.pickerId = pickerId;
            this.isDeleted = isDeleted;
            this.pickerKind = pickerKind;
        }

        @Override
        public String toString() {
            return "PickerState [id=" + pickerId + ",kind=" + pickerKind.getLiteral()
                    + (isDeleted ? "deleted" : "") + "]";
        }
    }

    /**
     * Working state of one child version of the current parent. newId stays null for versions that
     * keep their place, and decide sets it for every version of the other child elements. picked
     * starts with the assignments read from the database and during decide may lose entries to
     * notLongerpicked or gain a latest pick.
     */
    static final class ChildState {
        protected IdObjBranchVersion newId = null;
        protected String parentId;
        protected String oldName;
        protected String oldUUID;

        protected final List<PickerState> picked = new ArrayList<>();
        protected final List<PickerState> notLongerpicked = new ArrayList<>();

        /**
         * A moved version is copied only when some picker still selects it; a moved version
         * without picks is deleted without a copy.
         */
        public boolean shouldVersionBeCopied() {
            return newId != null && !picked.isEmpty();
        }

        /**
         * Every moved version's old rows are deleted, whether or not it was copied.
         */
        public boolean shouldDeleteOldVersion() {
            return newId != null;
        }

        @Override
        public String toString() {
            return (newId != null ? "ChildState [with newId, " : "ChildState [")
                    + picked.size() + " picked, " + notLongerpicked.size()
                    + " notPicked, parentId=" + parentId + "]";
        }
    }

    /**
     * Per-domain data taken from the first search row of that domain: the working picker id, used
     * when a latest pick has to be added, the published picker id and the affected parents in row
     * order.
     */
    static final class DomainState {
        protected final long latestId;
        protected final long publishedId;

        public DomainState(long latestId, long publishedId) {
            this.latestId = latestId;
            this.publishedId = publishedId;
        }

        /**
         * Can list the same parent more than once when the search returns several picker rows for
         * it.
         */
        protected final List<Long> parentIds = new ArrayList<>();

        @Override
        public String toString() {
            return "DomainState [" + parentIds.size() + " parents]";
        }
    }

    public RepairTestCompositionsInHistory(EntityManager em, String modelId) {
        super(modelId, em);
    }

    @Override
    public String getFunctionName() {
        return "RepairTestCompositionsInHistory";
    }

    /**
     * Only an open connection is required; the affected data is found by the search query itself.
     */
    @Override
    public void checkPreconditions() {
        checkHasConnection();
    }

    /**
     * Handles parents one at a time: load children, load their picks, decide, then copy, move
     * picks, delete and persist change log entries, committing after each parent so a later
     * exception leaves earlier parents repaired. Parents rejected by decide are only logged and
     * end up in neither result list.
     */
    @Override
    public String repairViaSql() throws SQLException {
        Map<Long, DomainState> affected = new HashMap<>();
        List<Long> notFixedParents = new ArrayList<>();
        List<Long> fixedParents = new ArrayList<>();

        String pCnt = fetchParentsWithProblems(affected);
        LOGGER.info(LOGCODE,
                "Found %s LegacyTestCases and LegacyAdminCases with problems at TestCompositions",
                pCnt);

        for (Entry<Long, DomainState> entry : affected.entrySet()) {
            DomainState domainState = entry.getValue();
            List<Long> parentIds = domainState.parentIds;
            for (Long parentId : parentIds) {
                // Both maps are new for each parent; as LinkedHashMaps they keep the version order
                // of the query, which decide depends on.
                Map<IdObjBranchVersion, ChildState> childMap = new LinkedHashMap<>();
                Map<Long, int[]> childElementIds = new LinkedHashMap<>(2);
                // A parent with children on more than one branch is counted as not fixed and gets
                // no further steps.
                if (!fetchHistoricChildren(parentId, childMap, childElementIds)) {
                    notFixedParents.add(parentId);
                    continue;
                }
                // Picks are loaded per child element, covering all its versions at once, and
                // attached to the matching childMap entries.
                for (Long elementId : childElementIds.keySet()) {
                    fetchAssignedBaselines(elementId, childMap);
                }
                String pXmlId = IdUtil.asXML(parentId);

                if (!decide(domainState, childMap, childElementIds)) {
                    LOGGER.info(LOGCODE,
                            "Cannot fix parent " + pXmlId + ": Order of children is too complicated");
                    continue;
                }

                // The copies must exist before picks are moved onto them, and the old rows are
                // deleted only after their data and picks have been copied.
                copyElementVersionsAndRelations(parentId, childMap);
                changePicked(pXmlId, childMap);
                deleteElementVersionsAndRelations(parentId, childMap);
                persistAllChangeLogEntries();
                // commit once for each fixed parent
                conn.getStatement().executeUpdate("commit");
                fixedParents.add(parentId);
            }
        }

        return tellResult(notFixedParents, fixedParents);
    }

    /**
     * Example: no unfixed and three fixed parents gives "Fixed all 3 parents"; one unfixed and two
     * fixed gives "Cannot fix 1 parents, fixed 2 parents".
     */
    private static String tellResult(List<Long> notFixedParents, List<Long> fixedParents) {
        if (notFixedParents.isEmpty()) {
            if (fixedParents.isEmpty()) {
                return "Nothing needs to be fixed";
            }
            return "Fixed all " + fixedParents.size() + " parents";
        }
        return "Cannot fix " + notFixedParents.size() + " parents, fixed " + fixedParents.size() + " parents";
    }

    /**
     * Groups the search rows by domain; computeIfAbsent keeps the picker ids of each domain's
     * first row and ignores those of later rows. The returned count is the number of rows, used
     * only for the log message.
     */
    private String fetchParentsWithProblems(Map<Long, DomainState> affected) throws SQLException {
        // search for test campaign versions belonging to the same
        // LegacyTestCase / LegacyAdminCase and different ElementIds:
        int parentCnt = 0;

        try (ResultSet rs = prepStmt(SEARCH_AFFECTED).executeQuery()) {
            while (rs.next()) {
                Long domainId = rs.getLong("domainId");
                Long parentId = rs.getLong("parentId");
                long latestId = rs.getLong("latestId");
                long publishedId = rs.getLong("publishedId");

                DomainState domainState = affected.computeIfAbsent(domainId, it -> new DomainState(latestId, publishedId));
                domainState.parentIds.add(parentId);
                parentCnt++;
            }
        }
        return Integer.toString(parentCnt);
    }

    /**
     * Fills childMap with one ChildState per child version and childIds with the number of
     * versions per child element, and reports whether all versions lie on one branch. The log line
     * reads for example "Fixing parent I12 with 2 TestCampaigns (I5 with 3 versions, I7 with 1
     * versions)."
     */
    private boolean fetchHistoricChildren(Long parentId, Map<IdObjBranchVersion, ChildState> childMap,
            Map<Long, int[]> childIds)
            throws SQLException {
        boolean result = true;
        PreparedStatement pStmtHistoricChildren = prepStmt(HISTORIC_CHILDREN);
        pStmtHistoricChildren.setLong(1, parentId);
        try (ResultSet rs = pStmtHistoricChildren.executeQuery()) {

            String pXmlId = IdUtil.asXML(parentId);

            // 0 means no row has been read yet; the first row's branch becomes the one all others
            // must match. Reading goes on after a mismatch so the log still lists every child.
            int commonBranchId = 0;

            while (rs.next()) {
                long elementId = rs.getLong("elementId");
                int branchId = rs.getInt("branchId");
                if (commonBranchId == 0) {
                    commonBranchId = branchId;
                } else if (commonBranchId != branchId) {
                    // children on different branches cannot be fixed
                    result = false;
                }

                ChildState state = new ChildState();
                state.parentId = pXmlId;
                state.oldName = rs.getString("theName");
                state.oldUUID = rs.getString("uuid");

                childMap.put(new IdObjBranchVersion(elementId, branchId,
                        rs.getInt("versionId")), state);

                // The one-element array is a mutable counter, so the count rises in place without
                // putting a new boxed value back into the map.
                childIds.computeIfAbsent(elementId, key -> new int[1])[0]++;
            }
        }

        StringBuilder sb = new StringBuilder(222).append(result ? "Fixing" : "Cannot fix");
        sb.append(" parent I")
                .append(parentId).append(" with ").append(childIds.size()).append(" TestCampaigns (");
        String prefix = "I";
        for (Entry<Long, int[]> child : childIds.entrySet()) {
            sb.append(prefix).append(child.getKey()).append(" with ").append(child.getValue()[0]).append(" versions");
            prefix = ", I";
        }
        LOGGER.info(LOGCODE, "%s",
                sb.append(")").append(result ? "." : ": some are on different branches!"));
        return result;
    }

    /**
     * Looks each returned assignment up in childMap by its exact element, branch and version, so
     * every assigned version of the element is expected to be one of this parent's children loaded
     * before.
     */
    private void fetchAssignedBaselines(long id, Map<IdObjBranchVersion, ChildState> childMap)
            throws SQLException {
        PreparedStatement pStmtAssignedBaselines = prepStmt(ASSIGNED_BASELINES);
        pStmtAssignedBaselines.setLong(1, id);
        try (ResultSet rs = pStmtAssignedBaselines.executeQuery()) {
            while (rs.next()) {
                long pId = rs.getLong("pickerId");
                long elementId = rs.getLong("elementId");
                int branchId = rs.getInt("branchId");
                int versionId = rs.getInt("versionId");
                boolean isDeleted = isDeleted(rs);
                String pKind = rs.getString("pickerKind");
                ChildState childState = childMap.get(new IdObjBranchVersion(elementId, branchId, versionId));
                childState.picked.add(new PickerState(pId, isDeleted, VersionPickerKind.get(pKind)));
            }
        }
    }

    /**
     * Copies each moved version that still has picks to its newId, with its composition detail and
     * outgoing relations. The three statements share one batch counter and only the last call's
     * result is kept, so they are added and flushed in step.
     */
    private void copyElementVersionsAndRelations(Long parentId, Map<IdObjBranchVersion, ChildState> childMap)
            throws SQLException {
        int count = 0;
        int batchCnt = 0;
        PreparedStatement pStmtCopyVersion = prepStmt(COPY_VERSION);
        PreparedStatement pStmtCopyCompDetail = prepStmt(COPY_TESTCOMPOSITION_DETAIL);
        PreparedStatement pStmtCopyRelations = prepStmt(COPY_RELATIONS);
        for (Entry<IdObjBranchVersion, ChildState> entry : childMap.entrySet()) {
            ChildState state = entry.getValue();
            if (!state.shouldVersionBeCopied()) {
                continue;
            }
            IdObjBranchVersion oldId = entry.getKey();
            StringBuilder sb = new StringBuilder(222);
            oldId.toStringImpl(sb, "Copying TestComposition from ");
            state.newId.toStringImpl(sb, " to ");
            LOGGER.info(LOGCODE, "%s", sb);
            // The new id fills the leading placeholders of all three statements; the parent id and
            // the old id follow at the positions given in the SQL constants.
            fillEBV(1, state.newId, pStmtCopyVersion, pStmtCopyCompDetail, pStmtCopyRelations);
            pStmtCopyVersion.setLong(4, parentId);
            fillEBV(5, oldId, pStmtCopyVersion);
            fillEBV(4, oldId, pStmtCopyCompDetail, pStmtCopyRelations);

            Batcher.addBatchAndExecute(batchCnt, BATCHSIZE, pStmtCopyVersion);
            Batcher.addBatchAndExecute(batchCnt, BATCHSIZE, pStmtCopyCompDetail);
            batchCnt = Batcher.addBatchAndExecute(batchCnt, BATCHSIZE, pStmtCopyRelations);

            count++;
        }

        // Flushes rows still pending after the last full batch, version rows before detail and
        // relations as in the loop.
        pStmtCopyVersion.executeBatch();
        pStmtCopyCompDetail.executeBatch();
        pStmtCopyRelations.executeBatch();

        LOGGER.info(LOGCODE, "Copied %s TestComposition versions", Integer.toString(count));
    }

    /**
     * The old id of each child version is bound to the picker delete here, while the helpers bind
     * only the picker id and add batches, and the executeBatch calls here flush what the helpers
     * added; all of this relies on prepStmt returning the same statement for the same SQL text.
     * batchCnt holds the delete count at index 0 and the insert count at index 1 so the helpers
     * can advance both.
     */
    private void changePicked(String parentId, Map<IdObjBranchVersion, ChildState> childMap)
            throws SQLException {
        int[] batchCnt = { 0, 0 };
        PreparedStatement pStmtAddToPicker = prepStmt(
                "insert into XMVERSIONRELPICKER2ELEMENT(pickerid,isdeleted,elementid,branchid,versionid)values(?,?,?,?,?)");
        PreparedStatement pStmtDelFromPicker = prepStmt(
                "delete from XMVERSIONRELPICKER2ELEMENT where elementId=? and branchId=? and versionId=? and pickerid=?");

        for (Entry<IdObjBranchVersion, ChildState> entry : childMap.entrySet()) {
            IdObjBranchVersion oldId = entry.getKey();
            ChildState state = entry.getValue();

            fillEBV(1, oldId, pStmtDelFromPicker);

            // Dropped picks are removed first, then the remaining picks are moved to the new
            // version.
            batchCnt[0] = deleteNotLongerPicked(state, oldId, batchCnt[0]);
            changePicked(state, oldId, batchCnt);
        }

        pStmtDelFromPicker.executeBatch();
        pStmtAddToPicker.executeBatch();
    }

    /**
     * For a copied version, each remaining pick is deleted from the old version and inserted for
     * the new one with the same picker and deleted flag, and both ids are recorded against the
     * picker in the change log pool. The old version then gets a DELETE entry and the new one a
     * CREATE entry.
     */
    private void changePicked(ChildState state, IdObjBranchVersion oldId, int[] batchCnt) throws SQLException {
        if (!state.shouldVersionBeCopied()) {
            return;
        }

        PreparedStatement pStmtDelFromPicker = prepStmt(
                "delete from XMVERSIONRELPICKER2ELEMENT where elementId=? and branchId=? and versionId=? and pickerid=?");
        PreparedStatement pStmtAddToPicker = prepStmt(
                "insert into XMVERSIONRELPICKER2ELEMENT(pickerid,isdeleted,elementid,branchid,versionid)values(?,?,?,?,?)");

        // The new id fills placeholders 3 to 5 of the insert, after the picker id and deleted flag
        // that are set per pick.
        fillEBV(3, state.newId, pStmtAddToPicker);

        for (PickerState picked : state.picked) {
            setDeleted(pStmtAddToPicker, 2, picked.isDeleted);
            pStmtAddToPicker.setLong(1, picked.pickerId);// pickerid=?"

            pStmtDelFromPicker.setLong(4, picked.pickerId);// and pickerid=?"

            batchCnt[0] = Batcher.addBatchAndExecute(batchCnt[0], BATCHSIZE, pStmtDelFromPicker);
            batchCnt[1] = Batcher.addBatchAndExecute(batchCnt[1], BATCHSIZE, pStmtAddToPicker);

            String pickerId = IdUtil.asXML(picked.pickerId);
            clePool().addPickerElementInfo(oldId, pickerId);
            clePool().addPickerElementInfo(state.newId, pickerId);
        }

        if (!state.picked.isEmpty()) {
            addCle(oldId, DELETE, state);
            addCle(state.newId, CREATE, state);
        }
    }

    /**
     * Removes the assignments that decide moved to notLongerpicked from the old version and
     * returns the advanced delete batch count for the caller to carry on. Any removal also gives
     * the old version a DELETE change log entry.
     */
    private int deleteNotLongerPicked(ChildState state, IdObjBranchVersion oldId, int delBatchCntOrig)
            throws SQLException {
        int delBatchCnt = delBatchCntOrig;
        PreparedStatement pStmtDelFromPicker = prepStmt(
                "delete from XMVERSIONRELPICKER2ELEMENT where elementId=? and branchId=? and versionId=? and pickerid=?");
        for (PickerState picked : state.notLongerpicked) {
            pStmtDelFromPicker.setLong(4, picked.pickerId);
            delBatchCnt = Batcher.addBatchAndExecute(delBatchCnt, BATCHSIZE, pStmtDelFromPicker);
            clePool().addPickerElementInfo(oldId, IdUtil.asXMLList0(picked.pickerId));
        }

        if (!state.notLongerpicked.isEmpty()) {
            addCle(oldId, DELETE, state);
        }
        return delBatchCnt;
    }

    /**
     * Takes the pool's entry for this id and overwrites its kind and descriptive fields; name and
     * uuid always come from the old version, also in the CREATE entry of a new id.
     */
    private void addCle(IdObjBranchVersion id, XmChangeKind changeKind, ChildState state) {
        ChangeLogEntryData cle = clePool().getChangeLogEntryData(id);
        cle.setChangeKind(changeKind);
        cle.setElementKind(ElementKind.TEST_COMPOSITION);
        cle.setParentId(state.parentId);
        cle.setOldName(state.oldName);
        cle.setUuid(state.oldUUID);
    }

    /**
     * Deletes relations, composition detail and version row of every moved version, in that order,
     * whether or not it was copied; repairViaSql calls it after the copy step, so the source rows
     * still exist while they are copied.
     */
    private void deleteElementVersionsAndRelations(Long parentId, Map<IdObjBranchVersion, ChildState> childMap)
            throws SQLException {
        int batchCnt = 0;
        PreparedStatement pStmtDelRelations = prepStmt(DELETE_RELATIONS);
        PreparedStatement pStmtDelCompDetail = prepStmt(DELETE_TESTCOMPOSITION_DETAIL);
        PreparedStatement pStmtDelVersion = prepStmt(DELETE_VERSION);
        for (Entry<IdObjBranchVersion, ChildState> entry : childMap.entrySet()) {
            ChildState state = entry.getValue();
            if (!state.shouldDeleteOldVersion()) {
                continue;
            }
            fillEBV(1, entry.getKey(), pStmtDelRelations, pStmtDelCompDetail, pStmtDelVersion);

            Batcher.addBatchAndExecute(batchCnt, BATCHSIZE, pStmtDelRelations);
            Batcher.addBatchAndExecute(batchCnt, BATCHSIZE, pStmtDelCompDetail);
            batchCnt = Batcher.addBatchAndExecute(batchCnt, BATCHSIZE, pStmtDelVersion);
        }
        pStmtDelRelations.executeBatch();
        pStmtDelCompDetail.executeBatch();
        pStmtDelVersion.executeBatch();
    }

    /*
     * Moves the versions of all other children onto the first child's element,
     * appending them after the last good version of that element.
     */
    static class DecideState {
        /**
         * lastGoodId is the id the next moved version is placed after: a first-child version or
         * the new id of the last moved version that has picks. needsLatest stays null until a
         * deleted latest pick is dropped.
         */
        private IdObjBranchVersion lastGoodId = null;
        private ChildState lastGoodState = null;
        private Boolean needsLatest = null;

        /**
         * Walks the versions in query order. First-child versions must have strictly rising
         * version ids, and one must come before any version of another child, otherwise the order
         * is rejected. Example: A1, A2, B3, C4 with first child A gives B3 the id A/3 and, if B3
         * has picks, C4 the id A/4; B1 followed by A2 is rejected because B1 comes before any A
         * version.
         */
        public boolean decide(long firstChildId, DomainState domainState,
                Map<IdObjBranchVersion, ChildState> childMap) {
            for (Entry<IdObjBranchVersion, ChildState> child : childMap.entrySet()) {
                IdObjBranchVersion id = child.getKey();
                ChildState state = child.getValue();

                if (id.getElementId() == firstChildId) {
                    if (lastGoodId != null && lastGoodId.getVersionId() >= id.getVersionId()) {
                        return false;
                    }
                    lastGoodId = id;
                    lastGoodState = state;
                } else {
                    if (lastGoodId == null || lastGoodState == null) {
                        return false;
                    }

                    decideOneChild(firstChildId, id, state);
                }
            }
            addMissingLatestToLastGoodStatePicked(domainState);
            return true;
        }

        /**
         * The new version number is one above the current lastGoodId. The dropped picks are taken
         * from the current last good version, before this child can become the last good one.
         */
        private void decideOneChild(long firstChildId, IdObjBranchVersion id, ChildState state) {
            state.newId = new IdObjBranchVersion(firstChildId, id.getBranchId(), lastGoodId.getVersionId() + 1);

            Iterator<PickerState> it = lastGoodState.picked.iterator();
            while (it.hasNext()) {
                PickerState pick = it.next();

                // deleted picks of published and latest pickers are dropped from the last good version:
                if (pick.isDeleted && pick.pickerKind == VersionPickerKind.LATEST_PUBLISHED) {
                    it.remove();
                    lastGoodState.notLongerpicked.add(pick);
                } else if (pick.isDeleted && pick.pickerKind == IRepairModelFunction.LATEST) {
                    it.remove();
                    lastGoodState.notLongerpicked.add(pick);
                    // pick.isDeleted is always true in this branch, so needsLatest becomes true.
                    needsLatest = pick.isDeleted;
                }
            }
            // Only a version that a picker still selects becomes the new last good version;
            // without picks lastGoodId stays, so the next moved version gets the same new id.
            if (!state.picked.isEmpty()) {
                lastGoodId = state.newId;
                lastGoodState = state;
            }
        }

        /**
         * Runs once after the walk and only if a deleted latest pick was dropped. When the final
         * last good version has neither a latest pick nor a deleted latest-published pick, a
         * latest pick on the domain's working picker is added with the deleted flag from
         * needsLatest. changePicked writes picks only for moved versions, so the added pick
         * reaches the database only when that version has a new id.
         */
        private void addMissingLatestToLastGoodStatePicked(DomainState domainState) {
            if (needsLatest == null || lastGoodState == null) {
                return;
            }
            boolean containsPublishedDeleted = false;
            boolean containsLatest = false;
            for (PickerState pick : lastGoodState.picked) {
                if (pick.pickerKind == IRepairModelFunction.LATEST) {
                    containsLatest = true;
                } else if (pick.pickerKind == VersionPickerKind.LATEST_PUBLISHED && pick.isDeleted) {
                    containsPublishedDeleted = true;
                }
            }

            if (!containsLatest && !containsPublishedDeleted) {
                boolean isDeleted = needsLatest;

                lastGoodState.picked.add(
                        new PickerState(domainState.latestId, isDeleted, IRepairModelFunction.LATEST));
            }
        }
    }

    /**
     * The first child is the element of the first row in version order, since childElementIds
     * keeps the insertion order of the historic-children query; a new DecideState per parent keeps
     * state from carrying over between parents.
     */
    private static boolean decide(DomainState domainState, Map<IdObjBranchVersion, ChildState> childMap,
            Map<Long, int[]> childElementIds) {
        long firstChildId = childElementIds.keySet().iterator().next();
        return new DecideState().decide(firstChildId, domainState, childMap);
    }

}
