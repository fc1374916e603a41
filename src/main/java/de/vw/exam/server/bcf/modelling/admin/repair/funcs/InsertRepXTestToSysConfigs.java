/*
 * Gives the Python test classes to the Rep test interfaces as assignments under the Rep_Report
 * interface. It looks up the Rep_Report, Rep_SubTest and Rep_Test interfaces and the
 * Rep_PythonSubTest and Rep_PythonTest classes by UUID, after checkPreconditions has required a
 * connection. If any lookup warned, repairViaSql returns the warning text and changes nothing.
 * Otherwise it passes two interface and class pairs to addAssignment and calls addAllAssigments
 * once with the Rep_Report interface id. The constructor sets display names and ignores the same
 * five UUIDs as InsertBusMappingToSysConfigs.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.funcs;

import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;

import java.sql.SQLException;

import javax.persistence.EntityManager;

/**
 * Repair function to add the sysconfigs for the python rep for tests
 * 
 * Preconditions:<br>
 * - Connection is available<br>
 * 
 * Postconditions:<br>
 * - Assigment was added
 */
public class InsertRepXTestToSysConfigs extends AbstractAddAssigmentsFunction {

    private static final String UUID_INTERFACE_REP_REPORT = "6a15ed0f-74e1-4aec-b75e-7e8c698c7083";
    private static final String UUID_INTERFACE_REP_SUBTEST = "edb6e0ed-b563-4f96-a7f4-617c4d8dd7e5";
    private static final String UUID_CLASS_REP_PYTHONSUBTEST = "875343e4-2c71-4bfc-bda4-39ee1257a7df";
    private static final String UUID_INTERFACE_REP_TEST = "cdf9aa5e-6e8f-4905-a987-d8b082869222";
    private static final String UUID_CLASS_REP_PYTHONTEST = "ccc01c52-8524-43ab-9579-253e7660b812";

    /**
     * Takes the EntityManager before the model id, the reverse of the superclass constructor and
     * of InsertBusMappingToSysConfigs, so callers must pass the arguments in this order.
     */
    public InsertRepXTestToSysConfigs(EntityManager em, String modelId) {
        super(modelId, em);
        setName(UUID_INTERFACE_REP_REPORT, "Rep_Report");
        setName(UUID_INTERFACE_REP_SUBTEST, "Rep_SubTest");
        setName(UUID_CLASS_REP_PYTHONSUBTEST, "Rep_PythonSubTest");
        setName(UUID_INTERFACE_REP_TEST, "Rep_Test");
        setName(UUID_CLASS_REP_PYTHONTEST, "Rep_PythonTest");
        addUuidToIgnore("6aedc7eb-4271-42ce-81e1-8ce06d624b0d");
        addUuidToIgnore("59915250-037f-4d4d-8274-6f9bf81ddab3");
        addUuidToIgnore("85d63b0e-a3fa-47e7-9138-777e34531d58");
        addUuidToIgnore("9b1a8722-5124-43c5-ab34-aed8f38476de");
        addUuidToIgnore("75d27434-0874-417c-8f92-3f8fd07412c3");
    }

    public String getFunctionName() {
        return "InsertRepXTestToSysConfigs";
    }

    @Override
    public void checkPreconditions() {
        checkHasConnection();
    }

    @Override
    public String repairViaSql() throws SQLException {
        XmElementPO interfacePORepReport = findElementByUUIDAndWarn("Interface", UUID_INTERFACE_REP_REPORT);
        XmElementPO interfacePORepSubTest = findElementByUUIDAndWarn("Interface", UUID_INTERFACE_REP_SUBTEST);
        XmElementPO classPORepSubTest = findElementByUUIDAndWarn("Class", UUID_CLASS_REP_PYTHONSUBTEST);
        XmElementPO interfacePORepTest = findElementByUUIDAndWarn("Interface", UUID_INTERFACE_REP_TEST);
        XmElementPO classPORepTest = findElementByUUIDAndWarn("Class", UUID_CLASS_REP_PYTHONTEST);
        
        // All five lookups run before this check; a non-null result returns before either pair
        // reaches addAssignment, so the model is left untouched.
        String warnings = warnNow("Success with warnings (did nothing)");
        if (warnings != null) {
            return warnings;
        }
        
        // The SubTest pair goes to addAssignment before the Test pair; addAllAssigments then
        // receives the Rep_Report interface id in XML form, and its result is returned as the
        // repair message.
        addAssignment(interfacePORepSubTest, classPORepSubTest);
        addAssignment(interfacePORepTest, classPORepTest);
        return addAllAssigments(IdUtilPO.asXML(interfacePORepReport));
    }
}
