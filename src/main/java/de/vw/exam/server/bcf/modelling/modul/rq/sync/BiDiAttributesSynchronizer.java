/*
 * Writes the bidirectionally synced attributes, test case state and test case id, back onto
 * existing model test cases. The batch method loads the test cases by id and reports ids that no
 * longer exist as ERROR entries. It also reports test cases without write access and drops them,
 * then modifies the rest and persists them in one modifyPOs call. Progress runs over numTc + 3
 * units: one for loading, one per test case and two for persisting. The returned list holds only
 * error entries; updated test cases add none.
 */
package de.vw.exam.server.bcf.modelling.modul.rq.sync;

import de.vw.exam.server.bcf.modelling.authorization.AuthModel;
import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.modelling.util.PreparePOModification;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.testdesign.XmAbstractTestCasePO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ws1.basetypes.Severity;
import de.vw.exam.shared.ws1.basetypes.TestCaseState;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.requirements.RQExamTestCaseBiSyncAttributesTO;
import de.vw.exam.shared.ws1.types.StatusTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BiDiAttributesSynchronizer
{
    private final String sessionId;
    private final IModelAPI modelAPI;
    private final IChangeModelAPI changeModelAPI;

    private static final ExamLogger LOG = ExamLogger.getLogger(BiDiAttributesSynchronizer.class);

    public BiDiAttributesSynchronizer(String sessionId, IModelAPI modelAPI, IChangeModelAPI changeModelAPI)
    {
        this.sessionId = sessionId;
        this.modelAPI = modelAPI;
        this.changeModelAPI = changeModelAPI;
    }

    public List<StatusTO> synchronizeAttributes(String startPkg, List<RQExamTestCaseBiSyncAttributesTO> testCases, IJobProgressMonitor monitor)
    {
        List<StatusTO> status = new ArrayList<StatusTO>();

        int numTc = testCases.size();
        // For example, 5 test cases give 8 units; the last 2 are only reported when something was
        // modified.
        monitor.start(numTc + 3);

        monitor.beginTask("Loading TestCases");
        Map<Long, XmAbstractTestCasePO> existingTestCases = assembleTestCasesById(testCases, status);
        List<IElementVersionPO> modifiedElements = new ArrayList<IElementVersionPO>();
        monitor.worked(1);

        // Must run before the modify loop, because it removes unwritable test cases from the map
        // so the lookup below returns null for them and they are skipped.
        checkWriteRights(existingTestCases, status);

        for (RQExamTestCaseBiSyncAttributesTO testCaseTO : testCases)
        {
            monitor.checkCancel();
            monitor.beginTask("Processing TestCase with ID " + testCaseTO.getTestCaseId());

            // A null here covers both ids that were never found and ids removed for missing
            // rights; either way a status entry already exists.
            XmAbstractTestCasePO testCasePO = existingTestCases.get(IdUtil.asPO(testCaseTO.getExamTestCase()));
            if (testCasePO != null)
            {
                modify(testCasePO, testCaseTO);
                modifiedElements.add(testCasePO);
            }
            monitor.worked(1);
        }

        // Nothing is persisted when no test case was both found and writable.
        if (!modifiedElements.isEmpty())
        {
            monitor.checkCancel();
            monitor.beginTask("Persisting changes");
            changeModelAPI.modifyPOs(sessionId, modifiedElements);
            monitor.worked(2);
        }

        return status;
    }

    /**
     * The ids returned by isWritable are treated as those lacking rights: each is removed from the
     * map and reported with the name of the removed test case.
     */
    private static void checkWriteRights(Map<Long, XmAbstractTestCasePO> testCases, List<StatusTO> status)
    {
        AuthModel authModel = AuthModelHolder.getAuthModel();
        Set<Long> noRights = authModel.isWritable(testCases.keySet());
        for (Long id : noRights)
        {
            StatusTO statusTO = TypesMeta.FACTORY.createStatusTO();

            String xmlId = IdUtil.asXML(id);
            statusTO.setComponent(xmlId);
            statusTO.setSeverity(Severity.ERROR);
            XmAbstractTestCasePO tc = testCases.remove(id);
            statusTO.setMessage("TestCase '" + tc.getName() + "' must not be modified. You do not have the required access rights.");
            status.add(statusTO);
        }

    }

    private void modify(XmAbstractTestCasePO testCasePO, RQExamTestCaseBiSyncAttributesTO testCaseTO)
    {
        // Prepared before any setter runs, so the test case is ready to be changed in this
        // session.
        PreparePOModification.prepare(sessionId, testCasePO);

        LOG.debug(LogCode.DBG, "Bidirectional Synchronization: Updating bidirectionally synced attributes of TestCase %1$s.", new Object[] { testCasePO
                .getName() });

        TestCaseState testCaseState = testCaseTO.getTestCaseState();

        // State and shadow state both receive the English text of the enum, so they match after
        // the update.
        testCasePO.setShadowTestCaseState(EnumPresentationUtil.getEnglishText(testCaseState));
        testCasePO.setTestCaseState(EnumPresentationUtil.getEnglishText(testCaseState));
        testCasePO.setSyncId(testCaseTO.getTestCaseId());
    }

    /**
     * Ids are collected in input order and looked up in a single call. Each found element is cast
     * through its detail, and each id absent from the result gets an ERROR entry.
     */
    private Map<Long, XmAbstractTestCasePO> assembleTestCasesById(List<RQExamTestCaseBiSyncAttributesTO> testCases, List<StatusTO> status)
    {
        List<Long> ids = new ArrayList<Long>();
        for (RQExamTestCaseBiSyncAttributesTO tcTO : testCases)
        {
            ids.add(IdUtil.asPO(tcTO.getExamTestCase()));
        }

        Map<Long, IElement> elementsMap = modelAPI.findElementsById(ids, ElementKindUtil.TEST_CASE_KINDS, true);
        Map<Long, XmAbstractTestCasePO> result = new HashMap<Long, XmAbstractTestCasePO>(elementsMap.size());
        for (Map.Entry<Long, IElement> entry : elementsMap.entrySet())
        {
            result.put(entry.getKey(), (XmAbstractTestCasePO) entry.getValue().getDetail());
        }

        for (Long id : ids)
        {
            if (result.get(id) == null)
            {
                StatusTO statusTO = TypesMeta.FACTORY.createStatusTO();

                String xmlId = IdUtil.asXML(id);
                statusTO.setComponent(xmlId);
                statusTO.setSeverity(Severity.ERROR);
                statusTO.setMessage("TestCase with ID '" + xmlId + "' does not exist any more. It may have been removed after comparison.");
                status.add(statusTO);
            }
        }

        return result;
    }
}
