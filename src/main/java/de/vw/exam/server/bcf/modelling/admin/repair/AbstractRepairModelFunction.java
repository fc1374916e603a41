/*
 * Base for repair functions that record changes in a change-log pool and compute or check text
 * checksums. A subclass first sets the inherited transactionDate, for example with
 * useCurrentEntityManagerCreationTime, and then calls initializeClePool so the pool is stamped
 * with that date. After that, addChangeLogEntry and addCLEParams fill in one entry per changed
 * element. calculateChecksum and validateChecksum both go through signatureGenerator(), so a
 * subclass that overrides that method changes both of them, and both turn checked crypto or I/O
 * failures into runtime exceptions.
 */
package de.vw.exam.server.bcf.modelling.admin.repair;

import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.common.cle.ChangeLogEntryData;
import de.vw.exam.server.common.cle.ChangeLogEntryPool;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.signature.ExamSignature;
import de.vw.exam.server.data.design.po.schema.repair.AbstractBaseRepairModelFunction;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.server.data.design.signature.SignatureGenerator;
import de.vw.exam.server.shared.common.em.IExamEntityManagerProvider;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.ExceptUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;

import javax.persistence.EntityManager;

import org.eclipse.jdt.annotation.Checks;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Parent class of all repair functions.
 */
public abstract class AbstractRepairModelFunction extends AbstractBaseRepairModelFunction {

    public static final ExamLogger LOGGER = ExamLogger.getLogger(AbstractRepairModelFunction.class);
    public static final LogCode LOGCODE = LogCode.ERR_SERVER_ADMINISTRATION_MODEL_REPAIR;

    /**
     * Stays null until initializeClePool runs; clePool() fails on null, clePoolOrNull() does not.
     */
    private ChangeLogEntryPool clePool;

    /**
     * Creates a repair function for the model.
     * <p>
     * @param modelId  The id of the model to repair.
     * @param em       The entity manager
     */
    public AbstractRepairModelFunction(@Nullable String modelId, @Nullable EntityManager em) {
        super(modelId,em);
    }

    /**
     * Creates a repair function for the model.
     * 
     * @param modelId  The id of the model to repair.
     * @param connection  The Connection to the DB. 
     */
    public AbstractRepairModelFunction(@Nullable String modelId, @Nullable Connection connection) {
        super(modelId, connection);
    }

    /**
     * Takes the creation time of the model's current entity manager as the transaction date, so it
     * must run before initializeClePool if the pool is to carry that time.
     */
    protected void useCurrentEntityManagerCreationTime() {
        IExamEntityManagerProvider emProvider = ExamEntityManagerProvider.getInstance(modelId);
        transactionDate = emProvider.getCurrentEntityManagerCreationTime();
    }

    /**
     * Reads transactionDate when it is called, so a later change of the date does not reach a pool
     * that already exists.
     */
    protected void initializeClePool(String userAndDomain) {
        this.clePool = new ChangeLogEntryPool(modelId, userAndDomain, this.transactionDate);
    }

    /**
     * Fails instead of returning null when initializeClePool has not run yet.
     */
    protected ChangeLogEntryPool clePool() {
        return Checks.requireNonNull(clePool);
    }

    /**
     * For callers that must tolerate a missing pool, such as optional change logging.
     */
    protected ChangeLogEntryPool clePoolOrNull() {
        return clePool;
    }

    /**
     * Fetches the pool's entry for fullId, sets its change and element kinds, and ties the element
     * to the given version picker; the entry is returned so callers can chain addCLEParams.
     */
    protected ChangeLogEntryData addChangeLogEntry(IdObjBranchVersion fullId, String versionPickerId, XmChangeKind changeKind,
            ElementKind elementKind) {
        ChangeLogEntryPool pool = clePool();
        ChangeLogEntryData cled = pool.getChangeLogEntryData(fullId);
        cled.setChangeKind(changeKind);
        cled.setElementKind(elementKind);
        pool.addPickerElementInfo(fullId, versionPickerId);
        return cled;
    }

    /**
     * Null-tolerant, so it can wrap the result of clePoolOrNull-based code; the parent id is
     * stored in its XML id form.
     */
    protected static ChangeLogEntryData addCLEParams(ChangeLogEntryData cled, long parentId, String uuid, String name) {
        if (cled != null) {
            cled.setParentId(IdUtil.asXML(parentId));
            cled.setUuid(uuid);
            cled.setOldName(name);
        }
        return cled;
    }

    protected SignatureGenerator signatureGenerator() throws GeneralSecurityException, IOException {
        return SignatureGenerator.getDefault();
    }

    /**
     * Signs the text as UTF-8 and returns only the signature string; any security or I/O failure
     * becomes an unchecked exception carrying the cause.
     */
    protected String calculateChecksum(String text) {
        try {
            ExamSignature sign = signatureGenerator().generateSignature(text, StandardCharsets.UTF_8);
            return sign.getSignature();
        } catch (GeneralSecurityException | IOException e) {
            throw ExceptUtil.newRuntimeException("Cannot calculate new checksum", e);
        }
    }

    /**
     * A mismatch throws a message naming table, column and element id, for example "Checksum
     * invalid in T.C at <id>"; this exception is thrown inside the try but is not caught there,
     * because the catch takes only GeneralSecurityException and IOException.
     */
    protected void validateChecksum(String text, String sha1, IdObjBranchVersion id, String table, String column) {
        try {
            if (!signatureGenerator().validateSignature(text, sha1)) {
                String msg = String.format("Checksum invalid in %s.%s at %s", table, column, id);
                throw ExceptUtil.newRuntimeException(msg);
            }
        } catch (GeneralSecurityException | IOException e) {
            throw ExceptUtil.newRuntimeException("Cannot validate checksum", e);
        }
    }


}
