/*
 * Moves one or more package subtrees out of their model domain into the model domain of a target
 * package. It copies every version of every element below each child onto the target domain's
 * branch, picks the copies into the target's Latest and Published pickers, and deletes the source
 * versions. repairViaSql runs the phases in order: read and validate a properties command file,
 * check the parent and children, then copy, repick and delete. Problems are gathered with
 * failLater and raised at failNow checkpoints, so one run can report many of them. The maps
 * id2Element, latestVersions, idsToDelete and baseLine2ReleaseConfig hold state across these
 * phases, and most statement fields are bound only while moveElementVersions runs.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.movedomains;

import de.vw.exam.server.bcf.modelling.admin.repair.funcs.AbstractSqlRepairFunction;
import de.vw.exam.server.bcf.modelling.admin.repair.funcs.ElementVersion;
import de.vw.exam.server.common.cle.ChangeLogEntryData;
import de.vw.exam.server.common.util.ExportFile;
import de.vw.exam.server.common.util.SignatureColumnMeta;
import de.vw.exam.server.data.core.base.Batcher;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.MapElementKindToPODao;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.persistence.EntityManager;

import org.eclipse.jdt.annotation.Checks;

public class MoveAcrossDomains extends AbstractSqlRepairFunction {
    /**
     * Batch size passed to Batcher.addBatchAndExecute for every batched statement, and the initial
     * capacity of the sets used in the tree walk.
     */
    private static final int BATCHSIZE = 100;
    /**
     * Parsed command-file settings, filled by evaluateProperties and checked by validateCommand
     * before any database work.
     */
    private final MoveAcrossDomainsCommand command = new MoveAcrossDomainsCommand();
    /**
     * Target package, set in checkRoots; its id becomes the parent of every copied version of each
     * child root element.
     */
    private XmElementPO newParent = null;
    /**
     * Target domain's Latest and Published picker ids and branch id; copied versions take this
     * branch id and are picked into these pickers.
     */
    private LatestInfo newParentInfo = null;
    /**
     * Resolved child elements in command-file order, each the root of one subtree to move; a child
     * is added even when it failed a check, because the failNow after checkRoots stops the run
     * first.
     */
    private final ArrayList<XmElementPO> children = new ArrayList<>();
    /**
     * Source domain's pickers and branch, taken from the first child whose domain differs from the
     * parent's; every later child must share its domain id.
     */
    private LatestInfo childInfo = null;

    /**
     * Every element found in any child's subtree, keyed by element id; never cleared between
     * children, so updateDomainIds and deleteAssignedRights act on all of them.
     */
    protected final Map<Long, XmElementPO> id2Element = new HashMap<>();

    /**
     * Latest version per element id; versions are identified by IdObjBranchVersion
     * (Element id, Branch id, and Version id).
     */
    protected final Map<Long, ElementVersion> latestVersions = new HashMap<>();

    /**
     * Every source version that has been copied. checkParentUsageInOldVersions skips these, and
     * deleteOldVersions removes them once all copies are done.
     */
    protected final Set<IdObjBranchVersion> idsToDelete = new HashSet<>();

    /** Map&lt;BaselineId, ReleaseConfig-name-list&gt; */
    protected final Map<Long, String> baseLine2ReleaseConfig = new HashMap<>();

    /**
     * Insert into the picker-element table, with 1 = picker id, 2 = deleted flag, 3 to 5 =
     * element, branch and version; the counter below it is the running batch count for Batcher.
     */
    private PreparedStatement pStmtAddToPicker;
    private int pStmtAddToPickerCnt = 0;
    private PreparedStatement pStmtCopyVersion;
    /**
     * Delete of one version from one picker; fed by checkBaselinesAndCreateDeleteCLEs, with its
     * own running batch count.
     */
    private PreparedStatement pStmtDelFromPicker;
    private int pStmtDelFromPickerCnt = 0;
    /** select ...where v.elementId=? */
    private PreparedStatement pStmtCollectElement;
    /** select ...where v.parentId=? */
    private PreparedStatement pStmtCollectChildren;
    /**
     * select c.thename as name,p.id as id from XMVERSIONCONFIG c...where p.targetBranchid=?
     */
    private PreparedStatement pStmtCollectReleaseConfigs;

    /**
     * select ...where p2e.elementId=? and p2e.branchId=? and p2e.versionId=? <br/>
     * returns p2e.isdeleted, p.pickerkind, p.thename, p.id
     */
    private PreparedStatement pStmtCheckBaselines;
    /** select ...where from XMELMTVERSION v ...where v.branchid=? and v.parentid in(...) */
    private PreparedStatement pStmtCheckParentUsage;

    /**
     * Table name to its copyable column list, built once in the static block and used by
     * copyDetail to generate insert-select statements.
     */
    protected static final Map<String, List<String>> TABLE2COLUMNS = new HashMap<>(50);

    /**
     * Shared join from picker-element rows to their version and element rows; the queries that use
     * it restrict the result to two picker ids bound at positions 2 and 3.
     */
    private static final String JOIN = " from XMVERSIONRELPICKER2ELEMENT p2e"
            + " join XMELMTVERSION v on v.elementid=p2e.elementid and v.branchid=p2e.branchid and v.versionid=p2e.versionid"
            + " join XMELMT e on e.id=v.elementid where ";
    /**
     * Returns one row per picker holding a version of the element, so with the Latest and
     * Published pickers bound an element gives up to two rows.
     */
    private static final String COLLECT_ELEMENT = "select p2e.pickerid,v.elementId,v.branchid,v.versionId,v.parentId,v.theName,v.elementkind,e.id,e.domainId,e.elementKind,e.uuid,e.lockv"
            + JOIN + "v.elementId=? and p2e.pickerid in(?,?)";
    private static final String COLLECT_CHILDREN = "select p2e.pickerid,v.elementId,v.branchid,v.versionId,v.parentId,v.theName,v.elementkind,e.id,e.domainId,e.elementKind,e.uuid,e.lockv"
            + JOIN + "v.parentId=? and p2e.pickerid in(?,?)";
    /**
     * Lists the release-configuration names that reference pickers targeting a branch, ordered by
     * name so that the joined name lists built from them come out in a stable order.
     */
    private static final String COLLECT_RELEASE_CONFIGS = "select c.thename as name,p.id as id from XMVERSIONCONFIG c"
            + " join XMVERSIONCONFIGLINE l on c.id=l.configid"
            + " join XMVERSIONPICKER p on l.pickerid=p.id"
            + " where p.targetBranchid=? and c.configkind='R' order by c.thename";
    /**
     * Lists every picker (baseline) holding one exact version, together with its kind, name and
     * the deleted flag.
     */
    private static final String CHECK_BASELINES = "select p2e.isdeleted,p.pickerkind,p.thename pname,p.id id from XMVERSIONRELPICKER2ELEMENT p2e"
            + " join XMVERSIONPICKER p on p2e.pickerId=p.id"
            + " where p2e.elementId=? and p2e.branchId=? and p2e.versionId=?";
    /**
     * Copies one version row to a new branch; parameter 1 is the new branch, 2 the new parent, and
     * 3 to 5 the source element, branch and version. The version id is kept unchanged.
     */
    private static final String COPY_VERSION = "insert into XMELMTVERSION("
            + "elementid,branchid,versionid,parentid,elementkind,thename,lastwritedate,lastwriteby,isconflicted,isgeneric"
            + ",isdeprecated,confidentiality,stereovalser,descrser,publishcomment,stereovalsha1,descrsha1,iconstereotypeid"
            + ")select s.elementid,?,s.versionid,?,elementkind,thename,lastwritedate,lastwriteby,isconflicted,isgeneric,isdeprecated"
            + ",confidentiality,stereovalser,descrser,publishcomment,stereovalsha1,descrsha1,iconstereotypeid"
            + " from XMELMTVERSION s where s.elementid=? and s.branchid=? and s.versionid=?";

    static {
        // Seeds each exported table with its exported column names. The extra signature columns
        // appended below also become part of the columns that copyDetail copies.
        for (ExportFile f : ExportFile.values()) {
            TABLE2COLUMNS.put(f.getTable(), new ArrayList<>(Arrays.asList(f.getColumnNames())));
        }
        addRow(ExportFile.ADMINCASE, "IMPLSHA1");
        addRow(ExportFile.ADMINCASE, "VARIANTSSHA1");
        addRow(ExportFile.COMPOSITION, "COMPSHA1");
        addRow(ExportFile.EVENTMAPPING, "MAPPINGSHA1");
        addRow(ExportFile.LEGACYAC, "IMPLSHA1");
        addRow(ExportFile.LEGACYTC, "IMPLSHA1");
        addRow(ExportFile.OPDECL, "ARGSSHA1");
        addRow(ExportFile.OPERATION, "ARGSSHA1");
        addRow(ExportFile.OPERATION, "IMPLSHA1");
        addRow(ExportFile.PARAMETERSET, "PARAMVALSHA1");
        addRow(ExportFile.PARAMETERTABLE, "VARIANTSSHA1");
        addRow(ExportFile.RELATIONDIAGRAM, "DIAGRAMSHA1");
        addRow(ExportFile.SYSTEMCONFIGURATION, "ASSIGNMENTSSHA1");
        addRow(ExportFile.TESTACTIVITY, "IMPLSHA1");
        addRow(ExportFile.TESTCAMPAIGN, "IMPLSHA1");
        addRow(ExportFile.TESTCASE, "IMPLSHA1");
        addRow(ExportFile.TESTCASE, "VARIANTSSHA1");
        addRow(ExportFile.TESTCOMPOSITION, "COMPSHA1");
        addRow(ExportFile.TESTGROUP, "IMPLSHA1");
        addRow(ExportFile.TESTSEQUENCE, "IMPLSHA1");
        addRow(ExportFile.TESTSUITE, "METASHA1");
        addRow(ExportFile.VARIABLEMAPPING, "MAPPINGSHA1");
        // Class initialisation fails with IllegalStateException unless every in-detail signature
        // table is known and holds both its data and its signature column, compared in upper case.
        for (SignatureColumnMeta meta : SignatureColumnMeta.getAll()) {
            if (!meta.isInDetail()) {
                continue;
            }
            String tableName = meta.getTableName();
            List<String> list = TABLE2COLUMNS.get(tableName);
            if (list == null) {
                throw new IllegalStateException("Table missing: " + tableName);
            }
            String row = meta.getDataColName();
            if (!list.contains(row.toUpperCase())) {
                throw new IllegalStateException("Row missing: " + row + " in table " + tableName);
            }
            row = meta.getSignColName();
            if (!list.contains(row.toUpperCase())) {
                throw new IllegalStateException("Row missing: " + row + " in table " + tableName);
            }
        }
    }

    /**
     * Checks.requireNonNull fails if the export file's table was not seeded above; callers ignore
     * the boolean result of List.add.
     */
    private static boolean addRow(ExportFile f, String rowName) {
        List<String> columns = TABLE2COLUMNS.get(f.getTable());
        return Checks.requireNonNull(columns).add(rowName);
    }

    public MoveAcrossDomains(EntityManager em, String modelId) {
        super(modelId, em);
    }

    @Override
    public String getFunctionName() {
        return "MoveAcrossDomains";
    }

    @Override
    public void checkPreconditions() {
        checkHasConnection();
    }

    /**
     * Each failNow stops the run before a later phase could act on a state that a failed check
     * left behind. For example, a directory property of "/imp" gives a command file path of
     * "/imp/MoveAcrossDomains.txt". The method always returns null.
     */
    @Override
    public String repairViaSql() throws IOException, SQLException {
        filePath = "MoveAcrossDomains.txt";
        String dirPath = System.getProperty("de.vw.exam.server.modelling.modelimport");
        // Without the system property there is no place to read the command file from, so this
        // fails at once instead of collecting the error.
        if (dirPath == null) {
            throw fail(null, "The default directory for ModelImport is not configured!");
        }
        filePath = dirPath + File.separator + filePath;
        readCommandFile();
        failNow();
        checkRoots();
        failNow();
        moveElementVersions();
        // A dry run that found no problems still ends in failNow, carrying this success message;
        // copies already made are not followed by repicking or deletion.
        if (command.dryRun && !hasErrors()) {
            failLater("Success (but reverting): Will not modify model due to DryRun");
        }
        failNow();
        return null;
    }

    /**
     * Loads the file as java.util.Properties; a missing file surfaces as an IOException from
     * FileReader.
     */
    protected void readCommandFile() throws IOException {
        Properties properties = new Properties();
        try (FileReader fr = new FileReader(filePath)) {
            properties.load(fr);
            evaluateProperties(properties);
        }
    }

    /**
     * Keys are matched case-insensitively and values are trimmed; any unknown key is reported.
     * isTrue and isFalse are reused by both boolean properties, and a value other than true or
     * false leaves the command's default in place.
     */
    private void evaluateProperties(Properties properties) {
        boolean hasDryRun = false;
        boolean hasMayDeleteFromModelDomainBaseline = false;
        Set<String> fileUuids = new HashSet<>();
        boolean isTrue = false;
        boolean isFalse = false;
        for (String name : properties.stringPropertyNames()) {
            String value = properties.getProperty(name, "") //
                    .trim();
            switch (name.toLowerCase()) {

                case "newparentuuid": {
                    command.newParentUUID = value;
                    fileUuids.add(value);
                    break;
                }
                case "childuuids":
                    // String.split drops trailing empty pieces, but an inner empty piece, as in
                    // "a,,b", is kept and added as an empty UUID.
                    for (String uuid : value.split(",")) {
                        String trimmedUuid = uuid.trim();
                        command.childUUIDs.add(trimmedUuid);
                        fileUuids.add(trimmedUuid);
                    }
                    break;
                case "dryrun":
                    hasDryRun = true;
                    isTrue = "true".equalsIgnoreCase(value);
                    isFalse = "false".equalsIgnoreCase(value);
                    if (!isTrue && !isFalse) {
                        failLater("Property DryRun is neither true nor false but %s", value);
                    } else {
                        command.dryRun = isTrue;
                    }
                    break;
                case "maydeletefrommodeldomainbaseline":
                    hasMayDeleteFromModelDomainBaseline = true;
                    isTrue = "true".equalsIgnoreCase(value);
                    isFalse = "false".equalsIgnoreCase(value);
                    if (!isTrue && !isFalse) {
                        failLater("Property MayDeleteFromModelDomainBaseline is neither true nor false but %s", value);
                    } else {
                        command.mayDeleteFromModelDomainBaseline = isTrue;
                    }
                    break;
                case "dataownersignedby":
                    command.dataOwnerSignedBy = value;
                    break;
                case "fkfsignedby":
                    command.fkfSignedBy = value;
                    break;
                default:
                    failLater("unknown property %s", name);
            }
        }
        validateCommand(hasDryRun, hasMayDeleteFromModelDomainBaseline, fileUuids);
    }

    /**
     * fileUuids holds the parent UUID plus every child UUID, so its size equals children + 1 only
     * when all of them are distinct. Example: parent P with children A, B, A gives 3 children and
     * the set {P, A, B} of size 3, not 4, so the check reports a duplicate. One fixed UUID is also
     * rejected.
     */
    private void validateCommand(boolean hasDryRun, boolean hasMayDeleteFromModelDomainBaseline,
            Set<String> fileUuids) {
        if (command.newParentUUID.isEmpty()) {
            failLater("Missing Property NewParentUuid");
        }
        if (command.childUUIDs.isEmpty()) {
            failLater("Missing Property ChildUuids");
        }
        if (command.childUUIDs.size() + 1 != fileUuids.size() //
                || fileUuids.contains("8ca8b602-9ebf-4ade-b64a-012d1023cfd8")) {
            failLater("Duplicate or illegal UUID");
        }
        if (!hasDryRun) {
            failLater("Missing Property DryRun");
        }
        if (!hasMayDeleteFromModelDomainBaseline) {
            failLater("Missing Property MayDeleteFromModelDomainBaseline");
        }
        if (command.dataOwnerSignedBy.isEmpty()) {
            failLater("Missing Property DataOwnerSignedBy");
        }
        if (command.fkfSignedBy.isEmpty()) {
            failLater("Missing Property FkfSignedBy");
        }
    }

    /**
     * Logs the command, checks the remaining CLE and Mission counts, then validates the parent: it
     * must be a package variant and belong to a domain, and its pickers are fetched from that
     * domain. The children are checked only when the parent's kind and domain are both known.
     */
    protected void checkRoots() throws SQLException {
        logCommand(command);
        countCLEAndMissions();
        XmElementPO parent = getElementByUUID("Parent", command.newParentUUID);
        newParent = parent;
        ElementKind newParentKind = parent.getElementKind();
        if (!ElementKindUtil.PACKAGE_VARIANTS.contains(newParentKind)) {
            failLater("Parent of type '%s' is not a Package" //
                    , EnumPresentationUtil.getEnglishText(newParentKind));
        }
        Long parentDomainId = parent.getDomainId();
        if (parentDomainId == null) {
            failLater("Parent is not in a ModelDomain");
        } else {
            newParentInfo = fetchLatestAndPublishedPickers("Parent", parentDomainId);
        }
        if (newParentKind != null && parentDomainId != null) {
            checkChildren(newParentKind, parentDomainId);
        }
    }

    /**
     * Logged at warn level so that the parameters and both authorisations are recorded for every
     * run, dry or not.
     */
    private static void logCommand(MoveAcrossDomainsCommand cmd) {
        final String pre = "MoveAcrossModelDomain ";
        LOGGER.warn(LOGCODE, "%scalled with DryRun=%s, MayDeleteFromModelDomainBaseline=%s", pre //
                , valueOf(cmd.dryRun) //
                , valueOf(cmd.mayDeleteFromModelDomainBaseline));
        LOGGER.warn(LOGCODE, "%scall authorized by FKF = '%s'", pre, cmd.fkfSignedBy);
        LOGGER.warn(LOGCODE, "%scall authorized by Data Owner = '%s'", pre, cmd.dataOwnerSignedBy);
        LOGGER.warn(LOGCODE, "%sdestination element UUID = '%s'", pre, cmd.newParentUUID);
        LOGGER.warn(LOGCODE, "%sUUIDs of Elements to be moved = %s", pre, cmd.childUUIDs);
    }

    /**
     * Each child must be exactly a PACKAGE whose allowed direct container types include the
     * parent's kind. Its domain must be non-null, must differ from the parent's, and must equal
     * the domain of the first valid child, which sets childInfo.
     */
    private void checkChildren(ElementKind newParentKind, Long parentDomainId) throws SQLException {
        String prevChildUuid = null;
        Long nextChildDomainId = null;
        int childrenSize = command.childUUIDs.size();
        children.ensureCapacity(childrenSize);
        for (int i = 0; i < childrenSize; i++) {
            String childUuid = command.childUUIDs.get(i);
            XmElementPO child = getElementByUUID("Child", childUuid);
            nextChildDomainId = child.getDomainId();
            ElementKind childKind = child.getElementKind();
            if (childKind != ElementKind.PACKAGE) {
                failLater("Child %s of type %s may not be moved", childUuid //
                        , EnumPresentationUtil.getEnglishText(childKind));
            } else if (!ElementKindUtil.getDirectContainerTypesPO(childKind) //
                    .contains(newParentKind)) {
                failLater("Child %s of type %s may not be moved to a %s", childUuid //
                        , EnumPresentationUtil.getEnglishText(childKind) //
                        , EnumPresentationUtil.getEnglishText(newParentKind));
            }
            if (nextChildDomainId == null) {
                failLater("Child %s is not in a ModelDomain", childUuid);
            } else if (nextChildDomainId.equals(parentDomainId)) {
                failLater("Child %s is already in Parent's ModelDomain", childUuid);
            } else if (childInfo == null) {
                prevChildUuid = childUuid;
                childInfo = fetchLatestAndPublishedPickers("Child", nextChildDomainId);
            } else if (nextChildDomainId.longValue() != childInfo.getDomainId()) {
                failLater("Children %s and %s are in different ModelDomains", childUuid //
                        , prevChildUuid);
            }
            children.add(child);
        }
    }

    /**
     * Prints true in upper case so that an active flag stands out in the warn log.
     */
    private static String valueOf(boolean value) {
        return value ? "TRUE" : "false";
    }

    /**
     * A single union query returns two labelled rows, one count of change-log entries and one
     * count of missions.
     */
    protected void countCLEAndMissions() throws SQLException {
        try (PreparedStatement pStmtCountGenerator = prepStmt("""
                select count(*)cnt,'CLE' as name from XMGENCHANGELOG \
                union all select count(*),'Mission' from XMGENMISSION""")) {
            try (ResultSet rs = pStmtCountGenerator.executeQuery()) {
                countCLEAndMissions(rs);
            }
        }
    }

    private void countCLEAndMissions(ResultSet rs) throws SQLException {
        int cles = 0;
        int missions = 0;
        while (rs.next()) {
            int cnt = rs.getInt("cnt");
            String name = rs.getString("name");
            if ("CLE".equals(name)) {
                cles = cnt;
            } else if ("Mission".equals(name)) {
                missions = cnt;
            }
        }
        // When both counts are zero there is nothing to report. Otherwise the message is logged,
        // and it becomes an error only outside a dry run.
        if (cles <= 0 && missions <= 0) {
            return;
        }
        boolean dryRun = command.dryRun;
        String message = formatMessage(null, "The schema still contains %s ChangeLogEntries and %s Missions.%s" //
                , String.valueOf(cles), String.valueOf(missions) //
                , (dryRun ? " (Issue is ignored due to DryRun)" : ""));
        LOGGER.error(LOGCODE, null, message);
        if (!dryRun) {
            addError(message);
        }
    }

    /**
     * Opens every shared statement in one try-with-resources block and publishes them into fields
     * so the helper methods can use them. After the move it flushes the remaining picker insert
     * and delete batches, then deletes the old versions. Picker rows of the old versions are
     * therefore removed before the version rows they reference. The finally block clears the
     * fields so that a later Checks.requireNonNull fails if they are used outside this method.
     */
    protected void moveElementVersions() throws SQLException {
        try (PreparedStatement pStmtAddToPickerVar = prepStmt("""
                insert into XMVERSIONRELPICKER2ELEMENT(pickerid,isdeleted,elementid,branchid,versionid)values(?,?,?,?,?)""");
                PreparedStatement pStmtCollectElementVar = prepStmt(COLLECT_ELEMENT);
                PreparedStatement pStmtCollectChildrenVar = prepStmt(COLLECT_CHILDREN);
                PreparedStatement pStmtCollectReleaseConfigsVar = prepStmt(COLLECT_RELEASE_CONFIGS);
                PreparedStatement pStmtCheckBaselinesVar = prepStmt(CHECK_BASELINES);
                PreparedStatement pStmtCheckParentUsageVar = prepStmt(CHECK_PARENT_USAGE);
                PreparedStatement pStmtDelFromPickerVar = prepStmt("""
                        delete from XMVERSIONRELPICKER2ELEMENT where elementId=? and branchId=? and versionId=? and pickerid=?""");
                PreparedStatement pStmtCopyVersionVar = prepStmt(COPY_VERSION);) {
            pStmtAddToPicker = pStmtAddToPickerVar;
            pStmtCollectElement = pStmtCollectElementVar;
            pStmtCollectChildren = pStmtCollectChildrenVar;
            pStmtCollectReleaseConfigs = pStmtCollectReleaseConfigsVar;
            pStmtCheckBaselines = pStmtCheckBaselinesVar;
            pStmtCheckParentUsage = pStmtCheckParentUsageVar;
            pStmtCopyVersion = pStmtCopyVersionVar;
            pStmtDelFromPicker = pStmtDelFromPickerVar;

            moveElementVersionsImpl();

            pStmtAddToPickerVar.executeBatch();
            pStmtDelFromPickerVar.executeBatch();
            deleteOldVersions();
        } finally {
            pStmtAddToPicker = null;
            pStmtCollectElement = null;
            pStmtCollectChildren = null;
            pStmtCollectReleaseConfigs = null;
            pStmtCheckBaselines = null;
            pStmtCheckParentUsage = null;
            pStmtCopyVersion = null;
        }
    }

    /**
     * latestVersions is cleared for each child so that its keys describe only that child's
     * subtree, while id2Element and idsToDelete keep growing. The domain update and rights
     * deletion run once, after all children are done.
     */
    private void moveElementVersionsImpl() throws SQLException {
        for (XmElementPO child : children) {
            latestVersions.clear();
            copyAllVersionsOfAllElementsBelow(child.getId());
            // Runs after the copies so that idsToDelete already holds this subtree's versions,
            // which are then not reported as leftover parent references.
            checkParentUsageInOldVersions();
        }
        updateDomainIds();
        deleteAssignedRights();
    }

    /**
     * allowedParentIds is a live view of this subtree's element ids. Each element's versions are
     * copied with its latest version's parent as the default, except for the root, whose default
     * is the new parent.
     */
    protected void copyAllVersionsOfAllElementsBelow(long rootId) throws SQLException {
        collectElementsAndVersionsFromTree(rootId);
        collectBaseLinesOfReleaseConfigs();
        Set<Long> allowedParentIds = latestVersions.keySet();
        List<String> problems = new ArrayList<>();
        for (Map.Entry<Long, ElementVersion> entry : latestVersions.entrySet()) {
            Long elementId = entry.getKey();
            ElementVersion version = entry.getValue();
            // Example: root 10 and element 11 whose latest parent is 10, with a new parent id of
            // 500. Versions of 10 default to parent 500, and versions of 11 default to parent 10.
            long requestedParentId = rootId == elementId.longValue() ? newParent.getId() : version.getParentId();
            copyFullElementVersions(version.getId(), requestedParentId, allowedParentIds, problems);
        }
        logAndFailLater(problems, 200, "Some Versions(s) cannot be moved: ");
    }

    /**
     * Walks the tree breadth-first, one level per pass. The root query fills current, each id in
     * current has its children collected into next, and the two sets are swapped until a level
     * comes back empty. Example: root 10 gives {10}, then {11, 12}, then their children. The
     * picker ids at positions 2 and 3 are bound once for both queries.
     */
    protected void collectElementsAndVersionsFromTree(long elementId) throws SQLException {
        Set<Long> processed = new HashSet<>(BATCHSIZE);
        Set<Long> current = new HashSet<>(BATCHSIZE);
        Set<Long> next = new HashSet<>(BATCHSIZE);
        List<String> elementsUnpublished = new ArrayList<>();
        PreparedStatement pStmt = Checks.requireNonNull(pStmtCollectElement);
        pStmt.setLong(2, childInfo.getLastestPickerId());
        pStmt.setLong(3, childInfo.getPublishedPickerId());
        PreparedStatement pStmtChild = Checks.requireNonNull(pStmtCollectChildren);
        pStmtChild.setLong(2, childInfo.getLastestPickerId());
        pStmtChild.setLong(3, childInfo.getPublishedPickerId());
        execCollectLatestIdsQuery(pStmt, elementId, current, elementsUnpublished);
        while (!current.isEmpty()) {
            next.clear();
            for (Long id : current) {
                // An id that was already expanded is skipped, so a repeated or cyclic parent link
                // cannot loop forever.
                if (!processed.add(id)) {
                    continue;
                }
                execCollectLatestIdsQuery(pStmtChild, id, next, elementsUnpublished);
            }
            Set<Long> tmp = current;
            current = next;
            next = tmp;
        }
        logAndFailLater(elementsUnpublished, 200, "Latest and Published version differ for Element(s): ");
    }

    /**
     * For each picker row of the queried element or children, whichever row comes first for an
     * element records its version in latestVersions and the element in id2Element. A second row
     * with a different version id marks the element as differing between Latest and Published. A
     * row from any other branch is reported as corruption, yet its element id is still added to
     * nextIds.
     */
    protected void execCollectLatestIdsQuery(PreparedStatement pStmt, long idParam, Set<Long> nextIds,
            List<String> elementsUnpublished) throws SQLException {
        pStmt.setLong(1, idParam);
        int expectedBranchId = childInfo.getBranchId();
        try (ResultSet rs = pStmt.executeQuery()) {
            Map<Long, IdObjBranchVersion> prevVersions = new HashMap<>();
            while (rs.next()) {
                ElementVersion version = createElementVersion(rs);
                IdObjBranchVersion id = version.getId();
                Long elementId = id.getElementId();
                long pickerId = rs.getLong("pickerId");
                boolean isLatest = pickerId == childInfo.getLastestPickerId();
                IdObjBranchVersion prev = prevVersions.get(elementId);
                if (id.getBranchId() != expectedBranchId) {
                    failLater("Database corrupt: %s (%s) contains %s from wrong branch" //
                            , isLatest ? "Latest" : "Latest Published" //
                            , IdUtil.asXML(pickerId) //
                            , id);
                } else if (prev == null) {
                    prevVersions.put(elementId, id);
                    latestVersions.put(elementId, version);
                    XmElementPO element = createElement(rs);
                    id2Element.put(elementId, element);
                } else if (prev.getVersionId() != id.getVersionId()) {
                    elementsUnpublished.add(IdUtil.asXML(elementId));
                }
                nextIds.add(elementId);
            }
        }
    }

    /**
     * Finds source-branch versions whose parent is one of this subtree's elements, querying in
     * partitions of up to 1000 ids bound from parameter 2 onward. Any such version not scheduled
     * for deletion would keep pointing at a parent that moves to another branch.
     */
    protected void checkParentUsageInOldVersions() throws SQLException {
        List<List<Long>> partitions = QueryUtil.partition(latestVersions.keySet(), 1000);
        PreparedStatement pStmt = Checks.requireNonNull(pStmtCheckParentUsage);
        pStmt.setInt(1, childInfo.getBranchId());
        List<String> problems = new ArrayList<>();
        for (List<Long> partition : partitions) {
            setLongs(pStmt, 2, partition, -1L);
            try (ResultSet rs = pStmt.executeQuery()) {
                checkParentUsageInOldVersions(problems, rs);
            }
        }
        logAndFailLater(problems, 200, "Some Parent references would remain: ");
    }

    /**
     * Each row whose version is not in idsToDelete becomes a problem text of the form "version to
     * parent".
     */
    private void checkParentUsageInOldVersions(List<String> problems, ResultSet rs) throws SQLException {
        while (rs.next()) {
            long elementId = rs.getLong("elementId");
            int branchId = rs.getInt("branchId");
            int versionId = rs.getInt("versionId");
            IdObjBranchVersion id = new IdObjBranchVersion(elementId, branchId, versionId);
            if (idsToDelete.contains(id)) {
                continue;
            }
            long parentId = rs.getLong("parentId");
            String problem = id.toString() + " to " + IdUtil.asXML(parentId);
            problems.add(problem);
        }
    }

    /**
     * Every version returned by fetchVersions must lie on the source branch; any other version is
     * reported and skipped. Each accepted version is unpicked from all its pickers, then copied
     * with its old parent when that parent is inside the subtree, and otherwise with the default.
     * Example: an old version of 11 with parent 99 outside the subtree gets parent 10. Only the
     * latest version is picked into the target pickers.
     */
    protected void copyFullElementVersions(IdObjBranchVersion latestId, long defaultParentId,
            Set<Long> allowedParentIds, List<String> problems) throws SQLException {
        int expectedBranchId = childInfo.getBranchId();
        List<ElementVersion> elementVersions = fetchVersions(latestId.getElementId());
        for (ElementVersion elementVersion : elementVersions) {
            IdObjBranchVersion oldFullId = elementVersion.getId();
            long oldParentId = elementVersion.getParentId();
            XmElementPO element = id2Element.get(oldFullId.getElementId());
            String uuid = element.getUuid();
            if (oldFullId.getBranchId() != expectedBranchId) {
                failLater("Child version %s is not in Main branch %s" //
                        , oldFullId.toString() //
                        , IdUtilBranch.asXML(expectedBranchId));
                continue;
            }
            boolean isLatest = oldFullId.equals(latestId);
            boolean isDeleted = checkBaselinesAndCreateDeleteCLEs(elementVersion, uuid, isLatest, problems);
            long newParentId = allowedParentIds.contains(oldParentId) ? oldParentId : defaultParentId;
            IdObjBranchVersion newId = copyFullElementVersion(elementVersion, newParentId);
            if (isLatest) {
                String name = elementVersion.getName();
                addToPickers(newId, isDeleted, newParentId, uuid, name, elementVersion.getElementKind());
            }
        }
    }

    /**
     * Builds, per picker id, a quoted comma list of the release configurations that reference it.
     * Example: picker 7 in configs A and B gives "'A', 'B'".
     */
    protected void collectBaseLinesOfReleaseConfigs() throws SQLException {
        PreparedStatement pStmt = Checks.requireNonNull(pStmtCollectReleaseConfigs);
        pStmt.setInt(1, childInfo.getBranchId());
        try (ResultSet rs = pStmt.executeQuery()) {
            while (rs.next()) {
                Long baselineId = rs.getLong("id");
                String names = baseLine2ReleaseConfig.get(baselineId);
                String configName = rs.getString("name");
                names = names != null ? names + ", '" + configName + "'" : "'" + configName + "'";
                baseLine2ReleaseConfig.put(baselineId, names);
            }
        }
    }

    /**
     * Binds the exact version id and hands the picker rows to the overload below, which returns
     * whether the Published picker holds this version as deleted.
     */
    protected boolean checkBaselinesAndCreateDeleteCLEs(ElementVersion elementVersion, String uuid, boolean isLatest,
            List<String> problems) throws SQLException {
        IdObjBranchVersion fullId = elementVersion.getId();
        PreparedStatement pStmt = Checks.requireNonNull(pStmtCheckBaselines);
        pStmt.setLong(1, fullId.getElementId());
        pStmt.setInt(2, fullId.getBranchId());
        pStmt.setInt(3, fullId.getVersionId());
        try (ResultSet rs = pStmt.executeQuery()) {
            return checkBaselinesAndCreateDeleteCLEs(elementVersion, uuid, isLatest, problems, rs);
        }
    }

    /**
     * Every picker row is unpicked and gets a DELETE change-log entry, even when it also produces
     * a problem; the problems fail the run later. Release (R), backup (B), unversioned (N) and
     * other baselines are problems. Domain baselines (D) are problems unless
     * MayDeleteFromModelDomainBaseline is set. A row in W is a problem if marked deleted, and any
     * picker used by a release config adds that config's names.
     */
    private boolean checkBaselinesAndCreateDeleteCLEs(ElementVersion ev, String uuid, boolean isLatest,
            List<String> problems, ResultSet rs) throws SQLException {
        IdObjBranchVersion fullId = ev.getId();
        boolean isDeleted = false;
        boolean latestFound = false;
        boolean publishedFound = false;
        boolean danger = false;
        while (rs.next()) {
            String badPickerType = null;
            String pickerKind = rs.getString("pickerkind");
            String pickerName = rs.getString("pname");
            long pickerId = rs.getLong("id");
            switch (pickerKind) {
                case "R":
                    badPickerType = "in ReleaseBl '" + pickerName + "'";
                    break;
                case "B":
                    badPickerType = "in BackupBl '" + pickerName + "'";
                    break;
                case "N":
                    badPickerType = "unversioned";
                    break;
                case "W":
                    latestFound = true;
                    if (isDeleted(rs)) {
                        badPickerType = " has an unpublished delete";
                    }
                    break;
                case "P":
                    publishedFound = true;
                    if (isDeleted(rs)) {
                        isDeleted = true;
                    }
                    break;
                case "D":
                    if (!command.mayDeleteFromModelDomainBaseline) {
                        badPickerType = "in Bl '" + pickerName + "'";
                    } else {
                        danger = true;
                    }
                    break;
                default:
                    badPickerType = "in Bl '" + pickerName + "'";
                    break;
            }
            Long baselineId = pickerId;
            // Applies to any picker kind, so even a W, P or permitted D picker becomes a problem
            // when a release configuration references it.
            String releaseConfigNames = baseLine2ReleaseConfig.get(baselineId);
            if (releaseConfigNames != null) {
                if (badPickerType == null) {
                    badPickerType = "in Bl '" + pickerName + "'";
                }
                badPickerType += " in ReleaseConfig(s) " + releaseConfigNames;
            }
            if (badPickerType != null) {
                problems.add(IdUtilPO.asXML(fullId) //
                        + " " + badPickerType);
            }
            LOGGER.info(LOGCODE, "Unpicking %s from '%s' I%s%s" //
                    , fullId //
                    , pickerName //
                    , baselineId //
                    , danger ? ". COMMITTING THIS WILL DAMAGE THAT BASELINE!" : "");
            // Queued for deletion regardless of dry run; the remaining batch is flushed in
            // moveElementVersions.
            PreparedStatement pStmt = Checks.requireNonNull(pStmtDelFromPicker);
            pStmt.setLong(1, fullId.getElementId());
            pStmt.setInt(2, fullId.getBranchId());
            pStmt.setInt(3, fullId.getVersionId());
            pStmt.setLong(4, pickerId);
            pStmtDelFromPickerCnt = Batcher.addBatchAndExecute(pStmtDelFromPickerCnt, BATCHSIZE, pStmt);
            // VersionPicker in XM corresponds to Baseline in modeling
            String versionPicker = IdUtil.asXML(pickerId);
            ChangeLogEntryData cled = addChangeLogEntry(fullId, versionPicker, DELETE, ev.getElementKind());
            addCLEParams(cled, ev.getParentId(), uuid, ev.getName());
        }
        // The latest version must be in P and also in W, unless P marks it deleted. Example: found
        // in W and P, not deleted, gives no problem and returns false. Found only in P and marked
        // deleted gives no problem and returns true.
        if (isLatest) {
            if ((!latestFound && !isDeleted) || !publishedFound) {
                problems.add(IdUtilPO.asXML(fullId) + " is not published");
            }
        }
        return isDeleted;
    }

    /**
     * Records the source id for later deletion, then builds the new id from the same element and
     * version on the target branch. The version row, its detail row (when the kind has one) and
     * its outgoing relations are copied right away, not batched, and these copies run even in a
     * dry run.
     */
    protected IdObjBranchVersion copyFullElementVersion(ElementVersion elementVersion, long newParentId)
            throws SQLException {
        IdObjBranchVersion fullId = elementVersion.getId();
        ElementKind elementKind = elementVersion.getElementKind();
        String name = elementVersion.getName();
        idsToDelete.add(fullId);
        IdObjBranchVersion newId = new IdObjBranchVersion(fullId.getElementId() //
                , newParentInfo.getBranchId() //
                , fullId.getVersionId());
        PreparedStatement pStmt = Checks.requireNonNull(pStmtCopyVersion);
        pStmt.setInt(1, newId.getBranchId());
        pStmt.setLong(2, newParentId);
        pStmt.setLong(3, fullId.getElementId());
        pStmt.setInt(4, fullId.getBranchId());
        pStmt.setInt(5, fullId.getVersionId());
        LOGGER.info(LOGCODE, "Copying XMELMTVERSION to %s parent=%s from %s parent=%s, name='%s'" //
                , newId //
                , String.valueOf(newParentId) //
                , fullId //
                , String.valueOf(elementVersion.getParentId()) //
                , name);
        pStmt.executeUpdate();
        if (MapElementKindToPODao.hasDetail(elementKind)) {
            copyDetail(fullId, elementKind, newId);
        }
        // Outgoing relations are copied with the new branch and the same version id; the target
        // element id stays as it is.
        try (PreparedStatement pStmtCopyRelations = prepStmt("""
                insert into XMRELATION(fromelementid,frombranchid,fromversionid,relationtype,toelementid)\
                select fromelementid,?,fromversionid,relationtype,toelementid \
                from XMRELATION s where s.fromelementid=? and s.frombranchid=? and s.fromversionid=?""")) {
            pStmtCopyRelations.setInt(1, newId.getBranchId());
            pStmtCopyRelations.setLong(2, fullId.getElementId());
            pStmtCopyRelations.setInt(3, fullId.getBranchId());
            pStmtCopyRelations.setInt(4, fullId.getVersionId());
            int count = pStmtCopyRelations.executeUpdate();
            LOGGER.info(LOGCODE, "Copied %s Relation(s) to %s from %s" //
                    , count //
                    , newId //
                    , fullId);
        }
        return newId;
    }

    /**
     * Builds an insert-select over the table's known columns, skipping elementid, which is written
     * explicitly. Example: table T with columns ELEMENTID, NAME and X gives "insert into
     * T(elementid,branchid,versionid,NAME,X)select elementid,?,versionid,NAME,X from T s where
     * s.elementid=? and s.branchid=? and s.versionid=?".
     */
    private void copyDetail(IdObjBranchVersion fullId, ElementKind elementKind, IdObjBranchVersion newId)
            throws SQLException {
        String tableName = MapElementKindToPODao.getTablename(elementKind);
        List<String> tableColumns = TABLE2COLUMNS.get(tableName);
        // Without a column list the detail row cannot be copied, so the run stops here instead of
        // leaving a version without its detail.
        if (tableColumns == null) {
            failLater("Error while copying a %s" //
                    , EnumPresentationUtil.getEnglishText(elementKind));
            failNow(); // cannot recover, see above
            return;
        }
        StringBuilder sb = new StringBuilder(222);
        sb.append("insert into ").append(tableName) //
                .append("(elementid,branchid,versionid");
        for (String column : tableColumns) {
            if (!"elementid".equalsIgnoreCase(column)) {
                sb.append(",").append(column);
            }
        }
        sb.append(")select elementid,?,versionid");
        for (String column : tableColumns) {
            if (!"elementid".equalsIgnoreCase(column)) {
                sb.append(",").append(column);
            }
        }
        sb.append(" from ").append(tableName) //
                .append(" s where s.elementid=? and s.branchid=? and s.versionid=?");
        String sql = sb.toString();
        try (PreparedStatement pStmtCopyDetail = prepStmt(sql);) {
            pStmtCopyDetail.setLong(1, newId.getBranchId());
            pStmtCopyDetail.setLong(2, fullId.getElementId());
            pStmtCopyDetail.setInt(3, fullId.getBranchId());
            pStmtCopyDetail.setInt(4, fullId.getVersionId());
            LOGGER.info(LOGCODE, "Copying %s to %s from %s" //
                    , tableName //
                    , newId //
                    , fullId);
            pStmtCopyDetail.executeUpdate();
        }
    }

    /**
     * Parameters are 1 = picker, 2 = deleted flag, 3 to 5 = new id. A version that is not deleted
     * is first picked into the target's Latest picker with a null flag. The same statement is then
     * rebound with the Published picker, and the flag is "1" when the version is deleted. A
     * deleted version goes only into Published. In a dry run the parameters are bound but nothing
     * is batched or logged.
     */
    protected void addToPickers(IdObjBranchVersion newId, boolean isDeleted, long parentId, String uuid, String name,
            ElementKind elmtKind) throws SQLException {
        PreparedStatement pStmt = Checks.requireNonNull(pStmtAddToPicker);
        pStmt.setLong(3, newId.getElementId());
        pStmt.setInt(4, newId.getBranchId());
        pStmt.setInt(5, newId.getVersionId());
        if (!isDeleted) {
            long pickerId = newParentInfo.getLastestPickerId();
            pStmt.setLong(1, pickerId);
            pStmt.setNull(2, Types.VARCHAR);
            if (!command.dryRun) {
                LOGGER.info(LOGCODE, "Picking %s by 'Latest' %s" //
                        , newId //
                        , pickerId);
                pStmtAddToPickerCnt = Batcher.addBatchAndExecute(pStmtAddToPickerCnt, BATCHSIZE, pStmt);
                String lPickerId = IdUtil.asXML(pickerId);
                clePool().addPickerElementInfo(newId, lPickerId);
                ChangeLogEntryData cled = addChangeLogEntry(newId, lPickerId, CREATE, elmtKind);
                addCLEParams(cled, parentId, uuid, name);
                pStmt.setLong(3, newId.getElementId());
                pStmt.setInt(4, newId.getBranchId());
                pStmt.setInt(5, newId.getVersionId());
                pStmt.setNull(2, Types.VARCHAR);
            }
        } else {
            pStmt.setString(2, "1");
        }
        long pickerId = newParentInfo.getPublishedPickerId();
        pStmt.setLong(1, pickerId);
        if (!command.dryRun) {
            LOGGER.info(LOGCODE, "Picking %s by 'Latest Published' %s%s" //
                    , newId //
                    , pickerId //
                    , isDeleted ? " as deleted" : "");
            pStmtAddToPickerCnt = Batcher.addBatchAndExecute(pStmtAddToPickerCnt, BATCHSIZE, pStmt);
            String lPickerId = IdUtil.asXML(pickerId);
            clePool().addPickerElementInfo(newId, lPickerId);
            ChangeLogEntryData cled = addChangeLogEntry(newId, lPickerId, CREATE, elmtKind);
            addCLEParams(cled, parentId, uuid, name);
        }
    }

    /**
     * Moves every element collected from all children into the target domain, in batches; skipped
     * in a dry run.
     */
    protected void updateDomainIds() throws SQLException {
        if (command.dryRun) {
            return;
        }
        try (PreparedStatement pStmtUpdateDomain = prepStmt("""
                update XMELMT set domainId=? where id=?""")) {
            long domainId = newParentInfo.getDomainId();
            pStmtUpdateDomain.setLong(1, domainId);
            int cnt = 0;
            for (Long id : id2Element.keySet()) {
                pStmtUpdateDomain.setLong(2, id);
                LOGGER.info(LOGCODE, "Switching Modeldomain of %s to %s", id, domainId);
                cnt = Batcher.addBatchAndExecute(cnt, BATCHSIZE, pStmtUpdateDomain);
            }
            pStmtUpdateDomain.executeBatch();
        }
    }

    /**
     * Removes the user-element rights rows of every moved element; skipped in a dry run.
     */
    protected void deleteAssignedRights() throws SQLException {
        if (command.dryRun) {
            return;
        }
        try (PreparedStatement pStmtDeleteRights = prepStmt("""
                delete from XMAUTHRELUSER2ELEMENT where elementid=?""")) {
            int cnt = 0;
            for (Long id : id2Element.keySet()) {
                pStmtDeleteRights.setLong(1, id);
                LOGGER.info(LOGCODE, "Deleting assigned rights at %s (if any)", id);
                cnt = Batcher.addBatchAndExecute(cnt, BATCHSIZE, pStmtDeleteRights);
            }
            pStmtDeleteRights.executeBatch();
        }
    }

    /**
     * For each copied source version, the same element, branch and version values are bound to
     * every statement and Batcher batches them together. The order is relations first, then each
     * detail table, then the version row last. The final loop flushes what remains of each batch.
     */
    protected void deleteOldVersions() throws SQLException {
        if (command.dryRun) {
            return;
        }
        String whereEBV = " where elementId=? and branchId=? and versionId=?";
        String whereFeFbFv = " where fromElementId=? and fromBranchId=? and fromVersionId=?";
        String delFrom = "delete from ";
        try (PreparedStatement ps00 = prepStmt(delFrom + "XMELMTADMINCASE" + whereEBV);
                PreparedStatement ps01 = prepStmt(delFrom + "XMELMTATTACHMENT" + whereEBV);
                PreparedStatement ps02 = prepStmt(delFrom + "XMELMTATTRIBUTE" + whereEBV);
                PreparedStatement ps03 = prepStmt(delFrom + "XMELMTCOMPOSITION" + whereEBV);
                PreparedStatement ps04 = prepStmt(delFrom + "XMELMTENUM" + whereEBV);
                PreparedStatement ps05 = prepStmt(delFrom + "XMELMTEVENTMAPPING" + whereEBV);
                PreparedStatement ps06 = prepStmt(delFrom + "XMELMTEVENTSTATUSVAR" + whereEBV);
                PreparedStatement ps07 = prepStmt(delFrom + "XMELMTINTERFACE" + whereEBV);
                PreparedStatement ps08 = prepStmt(delFrom + "XMELMTLEGACYAC" + whereEBV);
                PreparedStatement ps09 = prepStmt(delFrom + "XMELMTLEGACYTC" + whereEBV);
                PreparedStatement ps10 = prepStmt(delFrom + "XMELMTLITERAL" + whereEBV);
                PreparedStatement ps11 = prepStmt(delFrom + "XMELMTMAPPINGCLASS" + whereEBV);
                PreparedStatement ps12 = prepStmt(delFrom + "XMELMTMAPPINGVARIABLE" + whereEBV);
                PreparedStatement ps13 = prepStmt(delFrom + "XMELMTOPDECL" + whereEBV);
                PreparedStatement ps14 = prepStmt(delFrom + "XMELMTOPERATION" + whereEBV);
                PreparedStatement ps15 = prepStmt(delFrom + "XMELMTPACKAGE" + whereEBV);
                PreparedStatement ps16 = prepStmt(delFrom + "XMELMTPARAMETER" + whereEBV);
                PreparedStatement ps17 = prepStmt(delFrom + "XMELMTPARAMETERSET" + whereEBV);
                PreparedStatement ps18 = prepStmt(delFrom + "XMELMTPARAMETERTABLE" + whereEBV);
                PreparedStatement ps19 = prepStmt(delFrom + "XMELMTPLACEHOLDER" + whereEBV);
                PreparedStatement ps20 = prepStmt(delFrom + "XMELMTRELATIONDIAGRAM" + whereEBV);
                PreparedStatement ps21 = prepStmt(delFrom + "XMELMTSTEREO" + whereEBV);
                PreparedStatement ps22 = prepStmt(delFrom + "XMELMTSYNCCONFIG" + whereEBV);
                PreparedStatement ps23 = prepStmt(delFrom + "XMELMTSYSCONFIG" + whereEBV);
                PreparedStatement ps24 = prepStmt(delFrom + "XMELMTTAGDEF" + whereEBV);
                PreparedStatement ps25 = prepStmt(delFrom + "XMELMTTESTACTIVITY" + whereEBV);
                PreparedStatement ps26 = prepStmt(delFrom + "XMELMTTESTCAMPAIGN" + whereEBV);
                PreparedStatement ps27 = prepStmt(delFrom + "XMELMTTESTCASE" + whereEBV);
                PreparedStatement ps28 = prepStmt(delFrom + "XMELMTTESTCOMPOSITION" + whereEBV);
                PreparedStatement ps29 = prepStmt(delFrom + "XMELMTTESTGROUP" + whereEBV);
                PreparedStatement ps30 = prepStmt(delFrom + "XMELMTTESTSEQUENCE" + whereEBV);
                PreparedStatement ps31 = prepStmt(delFrom + "XMELMTTESTSPECTOOL" + whereEBV);
                PreparedStatement ps32 = prepStmt(delFrom + "XMELMTTESTSUITE" + whereEBV);
                PreparedStatement ps33 = prepStmt(delFrom + "XMELMTVARIABLEMAPPING" + whereEBV);
                PreparedStatement pStmtRelation = prepStmt(delFrom + "XMRELATION" + whereFeFbFv);
                PreparedStatement pStmtVersion = prepStmt(delFrom + "XMELMTVERSION" + whereEBV);) {
            PreparedStatement[] pStmts = new PreparedStatement[] { //
                    pStmtRelation //
                    , ps00 //
                    , ps01 //
                    , ps02 //
                    , ps03 //
                    , ps04 //
                    , ps05 //
                    , ps06 //
                    , ps07 //
                    , ps08 //
                    , ps09 //
                    , ps10 //
                    , ps11 //
                    , ps12 //
                    , ps13 //
                    , ps14 //
                    , ps15 //
                    , ps16 //
                    , ps17 //
                    , ps18 //
                    , ps19 //
                    , ps20 //
                    , ps21 //
                    , ps22 //
                    , ps23 //
                    , ps24 //
                    , ps25 //
                    , ps26 //
                    , ps27 //
                    , ps28 //
                    , ps29 //
                    , ps30 //
                    , ps31 //
                    , ps32 //
                    , ps33 //
                    , pStmtVersion //
            };
            int cnt = 0;
            for (IdObjBranchVersion id : idsToDelete) {
                LOGGER.info(LOGCODE, "Deleting old version, detail and relations of %s (if any)", id);
                for (PreparedStatement pStmt : pStmts) {
                    pStmt.setLong(1, id.getElementId());
                    pStmt.setInt(2, id.getBranchId());
                    pStmt.setInt(3, id.getVersionId());
                }
                cnt = Batcher.addBatchAndExecute(cnt, BATCHSIZE, pStmts);
            }
            for (PreparedStatement pStmt : pStmts) {
                pStmt.executeBatch();
            }
        }
    }

    /**
     * In a dry run no change-log entry is created and null is returned, so no entries are written
     * for a dry run.
     */
    @Override
    protected ChangeLogEntryData addChangeLogEntry(IdObjBranchVersion fullId, String versionPickerId,
            XmChangeKind changeKind, ElementKind elementKind) {
        if (command.dryRun) {
            return null;
        }
        LOGGER.info(LOGCODE, "Adding a '%s' ChangeLogEntry for %s at VersionPicker %s" //
                , changeKind.getName() //
                , fullId //
                , versionPickerId);
        return super.addChangeLogEntry(fullId, versionPickerId, changeKind, elementKind);
    }

    /**
     * Reads the domain's P and W pickers on its branch named Main into a new LatestInfo. When
     * several rows share a kind, the last one read wins, and the branch id comes from the last row
     * read.
     */
    protected LatestInfo fetchLatestAndPublishedPickers(String what, long domainId) throws SQLException {
        LatestInfo result = new LatestInfo();
        result.setDomainId(domainId);
        try (PreparedStatement pStmtFetchPWPickers = prepStmt("""
                select p.id,p.pickerKind,p.targetbranchId from XMVERSIONPICKER p \
                join XMVERSIONBRANCH b on b.id=p.targetBranchId \
                where p.domainId=? and pickerKind in('P','W')and b.theName='Main'""")) {
            pStmtFetchPWPickers.setLong(1, domainId);
            try (ResultSet rs = pStmtFetchPWPickers.executeQuery()) {
                while (rs.next()) {
                    fetchLatestAndPublishedPickers(what, domainId, result, rs);
                }
            }
        }
        return result;
    }

    /**
     * The query only asks for kinds P and W; any other kind stops the run with an
     * IllegalStateException naming the role and the domain.
     */
    private static void fetchLatestAndPublishedPickers(String what, long domainId, LatestInfo result, ResultSet rs)
            throws SQLException {
        long id = rs.getLong("id");
        String pickerKind = rs.getString("pickerKind");
        if ("P".equals(pickerKind)) {
            result.setPublishedPickerId(id);
        } else if ("W".equals(pickerKind)) {
            result.setLastestPickerId(id);
        } else {
            throw new IllegalStateException("Unexpected pickerKind " + pickerKind + " for " + what
                    + " Domain " + domainId);
        }
        result.setBranchId(rs.getInt("targetbranchId"));
    }

    /** select ...where from XMELMTVERSION v ...where v.branchid=? and v.parentid in(...) */
    private static final String CHECK_PARENT_USAGE;

    static {
        // The IN list is made from QUESTIONMARKS, and checkParentUsageInOldVersions binds each
        // partition from parameter 2 through setLongs. The constant is read only by instance code,
        // so assigning it in this later static block is in time.
        CHECK_PARENT_USAGE = """
                select v.elementId,v.branchId,v.versionId,v.parentId \
                from XMELMTVERSION v where v.branchid=? and v.parentid in(""" //
                + QUESTIONMARKS + ")";
    }

}
