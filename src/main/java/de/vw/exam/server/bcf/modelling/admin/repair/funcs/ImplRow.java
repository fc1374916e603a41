/*
 * Maps each repairable element kind to the table, data and signature columns, relations and
 * feature id used to read and rewrite its stored implementation. The constructor builds one select
 * and one update statement per constant from its SignatureColumnMeta. A static block then indexes
 * the constants by ElementKind, so get can find a row. Both statements take elementId, branchId
 * and versionId as their last three parameters; the update binds the data and signature values
 * before them.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.funcs;

import de.vw.exam.server.common.util.SignatureColumnMeta;
import de.vw.exam.server.data.design.po.testdesign.XmAdminCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmLegacyAdminCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmLegacyTestCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmTestActivityPO;
import de.vw.exam.server.data.design.po.testdesign.XmTestCasePO;
import de.vw.exam.server.data.design.po.testdesign.XmTestSequencePO;
import de.vw.exam.server.data.design.po.testlibrary.XmOperationPO;
import de.vw.exam.server.data.design.po.testlibrary.XmSystemConfigurationPO;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Table constants for model repair table
 *
 */
public enum ImplRow {
    
    /**
     * A null fixedImplAs makes the select read the implAs column. A non-null value is selected as
     * a literal instead.
     */
    LAC(ElementKind.LEGACY_ADMIN_CASE, XmLegacyAdminCasePO.class, SignatureColumnMeta.LEGACYAC_IMPL, null,
        RelationKind.FLOW_IMPLEMENTATION_REFERS, RelationKind.FLOW_CALLS_FLOW, 5),
    /**
     * OP is the only row whose two relations are equal and whose feature id is not 5.
     */
    OP(ElementKind.OPERATION_IMPLEMENTATION, XmOperationPO.class, SignatureColumnMeta.OP_IMPL, null,
        RelationKind.OPERATION_REFERS, RelationKind.OPERATION_REFERS, 13),
    TA(ElementKind.TEST_ACTIVITY, XmTestActivityPO.class, SignatureColumnMeta.TESTACTIVITY_IMPL,
        XmImplementedAsKind.ACTIVITY_DIAGRAM, RelationKind.FLOW_IMPLEMENTATION_REFERS, RelationKind.FLOW_CALLS_FLOW,
        5),
    LTC(ElementKind.LEGACY_TEST_CASE, XmLegacyTestCasePO.class, SignatureColumnMeta.LEGACYTC_IMPL, null,
        RelationKind.FLOW_IMPLEMENTATION_REFERS, RelationKind.FLOW_CALLS_FLOW, 5),
    TQ(
        ElementKind.TEST_SEQUENCE,
        XmTestSequencePO.class,
        SignatureColumnMeta.TESTSEQ_IMPL,
        XmImplementedAsKind.SEQUENCE_DIAGRAM,
        RelationKind.FLOW_IMPLEMENTATION_REFERS,
        RelationKind.FLOW_CALLS_FLOW, 5),
    ACS(ElementKind.ADMIN_CASE, XmAdminCasePO.class, SignatureColumnMeta.ADMINCASE_IMPL, null,
        RelationKind.FLOW_IMPLEMENTATION_REFERS, RelationKind.FLOW_CALLS_FLOW, 5),
    TCS(ElementKind.TEST_CASE, XmTestCasePO.class, SignatureColumnMeta.TESTCASE_IMPL, null,
        RelationKind.FLOW_IMPLEMENTATION_REFERS, RelationKind.FLOW_CALLS_FLOW, 5),
    SC(
        ElementKind.SYSTEM_CONFIGURATION,
        XmSystemConfigurationPO.class,
        SignatureColumnMeta.SC_IMPL,
        XmImplementedAsKind.NOT_IMPLEMENTED_HERE,
        RelationKind.SYS_CONFIG_ASSIGNS_INTERFACE,
        RelationKind.SYS_CONFIG_ASSIGNS_IMPLEMENTATION, 5);

    /**
     * Keyed by ElementKind, so two constants sharing a kind would leave only the later one
     * reachable through get; the eight kinds here are distinct.
     */
    private final static Map<ElementKind, ImplRow> TABLES = CollectionUtil.newMap(ElementKind.class);
    /**
     * A fixed-size view over values(), so add or remove on it throws
     * UnsupportedOperationException.
     */
    public final static List<ImplRow> VALUES = Arrays.asList(values());
    public final static int MAX;

    static {
        // This runs after every constant is constructed and TABLES is initialised, so constructors
        // cannot use TABLES or VALUES.
        for (ImplRow t : VALUES) {
            TABLES.put(t.getElementKind(), t);
        }
        // Holds the constant count, eight here.
        MAX = VALUES.size();
    }

    
    /**
     * Returns null for a kind that has no row, for example any ElementKind not listed above.
     */
    public static ImplRow get(ElementKind elementKind) {
        return TABLES.get(elementKind);
    }

    
    private final ElementKind elementKind;
    private final SignatureColumnMeta colMeta;
    private final XmImplementedAsKind fixedImplAs;
    private final RelationKind relToFirst;
    private final RelationKind relToSecond;
    private final Class<?> poClass;
    /**
     * Both statements are built once per constant and shared by all callers.
     */
    private final String sqlRead;
    private final String sqlWrite;
    private final int implFeatureId;

    private ImplRow(
            ElementKind elementKind, Class<?> poClass, SignatureColumnMeta colMeta, XmImplementedAsKind fixedImplAs,
            RelationKind relToFirst, RelationKind relToSecond, int implFeatureId) {
        this.elementKind = elementKind;
        this.colMeta = colMeta;
        this.fixedImplAs = fixedImplAs;
        this.relToFirst = relToFirst;
        this.relToSecond = relToSecond;
        this.poClass = poClass;
        this.implFeatureId = implFeatureId;
        // The 222 is only the initial capacity; the builder grows if a statement is longer.
        StringBuilder sb = new StringBuilder(222);
        sb.append("select ");
        // Every read yields the same three columns in order: implementation kind, data, signature.
        // For TA the first column is the ACTIVITY_DIAGRAM value rather than a stored implAs.
        if (fixedImplAs == null)
            sb.append("implAs,");
        else
            sb.append(fixedImplAs.getValue()).append(",");
        sb.append(colMeta.getDataColName()).append(",").append(colMeta.getSignColName()).append(" from ");
        sb.append(colMeta.getTableName()).append(" where elementId=? and branchId=? and versionId=?");
        sqlRead = sb.toString();
        // Clears the builder so it can be reused for the update statement.
        sb.setLength(0);
        sb.append("update ").append(colMeta.getTableName()).append(" set ");
        // Only the data and signature columns are written; the implementation kind is never
        // updated.
        sb.append(colMeta.getDataColName()).append("=?,").append(colMeta.getSignColName()).append("=?");
        sb.append(" where elementId=? and branchId=? and versionId=?");
        sqlWrite = sb.toString();
        
    }

    
    public ElementKind getElementKind() {
        return elementKind;
    }

    
    public Class<?> getPOClass() {
        return poClass;
    }

    
    public SignatureColumnMeta getColMeta() {
        return colMeta;
    }

    
    public XmImplementedAsKind getFixedImplAs() {
        return fixedImplAs;
    }

    
    public RelationKind getRelToFirst() {
        return relToFirst;
    }

    
    public RelationKind getRelToSecond() {
        return relToSecond;
    }

    
    public String getSqlRead() {
        return sqlRead;
    }

    
    public String getSqlWrite() {
        return sqlWrite;
    }

    
    public int getImplFeatureId() {
        return implFeatureId;
    }

}
