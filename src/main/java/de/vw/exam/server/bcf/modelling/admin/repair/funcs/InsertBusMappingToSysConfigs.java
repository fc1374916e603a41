/*
 * Gives the Bus_Setup_Base interface and class as an assignment under the Platform interface. The
 * constructor registers display names for the three UUIDs and marks five UUIDs to ignore. After
 * checkPreconditions has required a connection, repairViaSql looks up both interfaces and the
 * class by UUID. If any lookup warned, it returns the warning text without changing anything.
 * Otherwise it passes the Bus_Setup_Base interface and class to addAssignment, then calls
 * addAllAssigments with the Platform interface id.
 */
package de.vw.exam.server.bcf.modelling.admin.repair.funcs;

import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;

import java.sql.SQLException;

import javax.persistence.EntityManager;

/**
 * Repair function to add the Bus Setup Base Class interface and bus setup class
 * as assigment to the Platform interface
 * 
 * Preconditions:<br>
 * - Connection is available<br>
 * 
 * Postconditions:<br>
 * - Assigment was added
 */
public class InsertBusMappingToSysConfigs extends AbstractAddAssigmentsFunction {

    private static final String UUID_INTERFACE_PLATFORM = "d56f2780-e9cf-42a5-9529-9eeab1fa7c2b";
    private static final String UUID_INTERFACE_BUS_SETUP_BASE = "bc51b6c4-0380-4073-93ae-a3348c846006";
    private static final String UUID_CLASS_BUS_SETUP_BASE = "f213a101-72e9-43ad-9878-8c5e320cf786";

    public InsertBusMappingToSysConfigs(String modelId, EntityManager em) {
        super(modelId, em);
        // The interface and the class both get the name Bus_Setup_Base; only their UUIDs tell them
        // apart.
        setName(UUID_INTERFACE_PLATFORM, "Platform");
        setName(UUID_INTERFACE_BUS_SETUP_BASE, "Bus_Setup_Base");
        setName(UUID_CLASS_BUS_SETUP_BASE, "Bus_Setup_Base");
        addUuidToIgnore("6aedc7eb-4271-42ce-81e1-8ce06d624b0d");
        addUuidToIgnore("59915250-037f-4d4d-8274-6f9bf81ddab3");
        addUuidToIgnore("85d63b0e-a3fa-47e7-9138-777e34531d58");
        addUuidToIgnore("9b1a8722-5124-43c5-ab34-aed8f38476de");
        addUuidToIgnore("75d27434-0874-417c-8f92-3f8fd07412c3");
    }

    public String getFunctionName() {
        return "InsertBusMappingToSysConfigs";
    }

    @Override
    public void checkPreconditions() {
        checkHasConnection();
    }

    @Override
    public String repairViaSql() throws SQLException {
        XmElementPO interfacePOPlatform = findElementByUUIDAndWarn("Interface", UUID_INTERFACE_PLATFORM);
        XmElementPO interfacePOBusSetupBase = findElementByUUIDAndWarn("Interface", UUID_INTERFACE_BUS_SETUP_BASE);
        XmElementPO classPOBusSetupBase = findElementByUUIDAndWarn("Class", UUID_CLASS_BUS_SETUP_BASE);
        // All three lookups run before this check, and a non-null result returns before
        // addAssignment is ever called.
        String warnings = warnNow("Success with warnings (did nothing)");
        if (warnings != null) {
            return warnings;
        }
        
        // The pair goes through addAssignment, then addAllAssigments receives the Platform
        // interface id in XML form, and its result becomes the repair message.
        addAssignment(interfacePOBusSetupBase, classPOBusSetupBase);
        return addAllAssigments(IdUtilPO.asXML(interfacePOPlatform));
    }
}
