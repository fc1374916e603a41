/*
 * Synchronizes a batch of external test case transfer objects into model test cases and collects
 * status messages for each test case. The constructor resolves the start package and its domain to
 * build the shared ElementHelper. synchronize(List) maps every transfer object to a test case,
 * checks once for newer versions, and then hands each pair to the subclass hook. While the hook
 * runs, currentTestCase tells addStatusEntry which entry to extend. getStatus and getSaveContext
 * are read after the batch has run.
 */
package de.vw.exam.server.bcf.modelling.modul.rq.sync;

import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.constants.EnquiryIds;
import de.vw.exam.shared.ws1.basetypes.Severity;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseTO;
import de.vw.exam.shared.ws1.types.StatusTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Checks;

public abstract class AbstractSynchronizer
{
    protected ExamLogger logger;

    protected ElementHelper elmtHelper;

    protected IModelAPI modelAPI;

    protected IVersionConfigAPI versionConfigAPI;

    protected String sessionId;

    protected Long startPkgId;

    private IJobProgressMonitor monitor;

    /**
     * Keyed by sync id, with one test case's messages held as children, so test cases that share a
     * sync id also share one entry.
     */
    private Map<String, StatusTO> syncId2Status;

    /**
     * Set only while the hook runs for a test case; when it is null, messages go to generalStatus.
     */
    private RQExamTestCaseTO currentTestCase = null;

    private StatusTO generalStatus = null;

    public AbstractSynchronizer(String sessionId, HasRefactorModelAPI hasModelAPI, IVersionConfigAPI versionConfigAPI, Long startPkgId,
            IJobProgressMonitor monitor)
    {
        this.startPkgId = startPkgId;
        this.monitor = monitor;
        this.logger = ExamLogger.getLogger(AbstractSynchronizer.class);
        this.modelAPI = hasModelAPI.modelAPI();
        this.versionConfigAPI = versionConfigAPI;
        this.sessionId = sessionId;

        // The start package must resolve with a domain id, because requireNonNull fails on a null
        // domain and the helper needs it.
        IElement element = modelAPI.getElementById(startPkgId, ElementKindUtil.PACKAGE_VARIANTS, false);
        Long domainId = (Long) Checks.requireNonNull(element.getDomainId());

        this.elmtHelper = new ElementHelper(sessionId, hasModelAPI, startPkgId, domainId);

        this.syncId2Status = new HashMap<String, StatusTO>();
    }

    /**
     * Works in two passes, so baseline mismatches and lookup failures surface before any test case
     * reaches the abstract hook.
     */
    public void synchronize(List<RQExamTestCaseTO> testCases, boolean correctPath) {
        if (testCases.isEmpty())
        {
            return;
        }

        String externalBaselineId = !testCases.isEmpty() ? testCases.get(0).getExternalBaselineId()
                : null;

        // The first test case's package path and baseline set the start package for the whole
        // batch, which is why all test cases must share one baseline.
        elmtHelper.setStartPackageIds(startPkgId, testCases.get(0).getPackageIdPath(),
                externalBaselineId);

        Map<RQExamTestCaseTO, XmAbstractTestCasePO> toSynchronize = new HashMap<RQExamTestCaseTO, XmAbstractTestCasePO>();
        for (RQExamTestCaseTO testCaseTO : testCases)
        {
            // A null baseline only matches another null; for example, baselines B1, B1, B2 throw
            // at the third test case, before anything is synchronized.
            if ((externalBaselineId == null && testCaseTO.getExternalBaselineId() != null)
                    || externalBaselineId != null
                    && !externalBaselineId.equals(testCaseTO.getExternalBaselineId()))
            {
                throw new IllegalParameterException(RejectedOperation.SYNCHRONIZE,
                        "Synchronizing TestCases from multiple external baselines: "
                                + externalBaselineId + ","
                                + testCaseTO.getExternalBaselineId() + "(at TestCase with SyncID "
        + testCaseTO.getSyncId() + ")");
            }
            checkCancel();
            XmAbstractTestCasePO testCasePO = elmtHelper.getAbstractTC(testCaseTO, correctPath);
            toSynchronize.put(testCaseTO, testCasePO);
        }

        // If any test case has a newer latest version, the user is asked once through the monitor,
        // not once per test case.
        Collection<Long> modified = versionConfigAPI.compareLatest(sessionId,
                toSynchronize.values());

        if (!modified.isEmpty())
        {
            monitor.askUser(EnquiryIds.LATEST_NOT_EMPTY, new String[0]);
        }

        for (RQExamTestCaseTO testCaseTO : testCases)
        {
            checkCancel();

            monitor.beginTask("Synchronizing TestCase '" + testCaseTO.getName() + "'");
            // set the TestCase which is (temporarily) synchronized currently
            this.currentTestCase = testCaseTO;
            XmAbstractTestCasePO testCasePO = Checks.requireNonNull(toSynchronize
                    .get(testCaseTO));
            synchronize(testCaseTO, testCasePO);

            monitor.worked(1);
        }
        this.currentTestCase = null;
    }

    /**
     * The general entry comes first when present; the per-test-case entries follow in HashMap
     * iteration order, which is unspecified.
     */
    public List<StatusTO> getStatus() {
        ArrayList<StatusTO> status = new ArrayList<StatusTO>(syncId2Status.values());
        if (generalStatus != null) {
            status.add(0, generalStatus);
        }
        return status;
    }

    public SaveContext getSaveContext() {
        return elmtHelper.createSaveContext();
    }

    /**
     * Parent entries start at INFO and only a larger severity value replaces the current one:
     * adding WARNING and then ERROR leaves the parent at ERROR, and a later INFO does not lower
     * it.
     */
    protected void addStatusEntry(String component, Severity severity, String message) {
        RQExamTestCaseTO currentTC = currentTestCase;
        StatusTO status;
        if (currentTC == null) {
            status = generalStatus;
            if (status == null) {
                status = createStatusTO("General", Severity.INFO, "General Problems occured");
                generalStatus = status;
            }
        } else {
            String tcSyncId = currentTC.getSyncId();
            status = syncId2Status.get(tcSyncId);
            if (status == null) {
                status = createStatusTO(currentTC.getSyncId(), Severity.INFO,
                        "Problems while synchronizing TestCase '" + currentTC.getName() + "'");
                syncId2Status.put(tcSyncId, status);
            }
        }
        StatusTO newMessage = createStatusTO(component, severity, message);
        status.getChildren().add(newMessage);
        if (status.getSeverity().getValue() < severity.getValue()) {
            status.setSeverity(severity);
        }
    }

    private static StatusTO createStatusTO(String component, Severity severity, String message)
    {
        StatusTO statusTO = TypesMeta.FACTORY.createStatusTO();

        statusTO.setComponent(component == null ? "" : component);
        statusTO.setSeverity(severity);
        statusTO.setMessage(message);
        return statusTO;
    }

    /**
     * Called once per test case, in input order, with currentTestCase set so that status messages
     * attach to that test case.
     */
    protected abstract void synchronize(RQExamTestCaseTO testCaseTO,
            XmAbstractTestCasePO testCasePO);

    /**
     * Runs before each lookup and before each test case, so a cancel stops the batch between test
     * cases.
     */
    private void checkCancel()
    {
        if (monitor.isCanceled())
        {
            throw new JobCanceledException("TSS Synchronize");
        }
    }
}
