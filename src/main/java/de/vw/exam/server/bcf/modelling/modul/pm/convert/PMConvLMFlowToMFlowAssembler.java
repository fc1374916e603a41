/*
 * Turns newly created main-flow elements into transfer objects. Each test case or admin case
 * element becomes a TestCaseTO or AdminCaseTO, filled by one shared ElementTOAssembler, and
 * elements of any other kind are dropped.
 */
package de.vw.exam.server.bcf.modelling.modul.pm.convert;

import de.vw.exam.server.bcf.modelling.toassembler.ElementTOAssembler;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.shared.ws1.base.AdminCaseTO;
import de.vw.exam.shared.ws1.base.MainFlowTO;
import de.vw.exam.shared.ws1.base.TestCaseTO;
import de.vw.exam.shared.ws1.base.impl.BaseFactoryImpl;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.ArrayList;
import java.util.List;

public class PMConvLMFlowToMFlowAssembler {

	/**
	 * Private constructor; the class is used only through its static methods.
	 */
	private PMConvLMFlowToMFlowAssembler() {}

    /**
     * The result keeps the input order, minus the skipped elements; an empty input list gives an
     * empty list.
     */
    public static List<MainFlowTO> assembleMainFlows(String sessionId, List<IElement> createdMainFlows, HasRefactorModelAPI hasModelAPI) {

        List<MainFlowTO> assembledMainFlows = new ArrayList<>();

        // One assembler, built from the session id and model API, serves every element in the
        // list.
        ElementTOAssembler assembler = new ElementTOAssembler(sessionId, hasModelAPI);

        for (IElement createdMainFlow : createdMainFlows) {
            switch (createdMainFlow.getElementKind()) {
            case TEST_CASE:
                assembledMainFlows.add(assembleTestCase(assembler, createdMainFlow));
                break;
            case ADMIN_CASE:
                assembledMainFlows.add(assembleAdminCase(assembler, createdMainFlow));
                break;
            default:
                // do nothing
            }
        }

        return assembledMainFlows;
    }

    /**
     * Creates an empty TestCaseTO through the factory and lets the assembler fill it as a
     * TEST_CASE element.
     */
    private static MainFlowTO assembleTestCase(ElementTOAssembler assembler, IElement elm) {

        TestCaseTO testCaseTO = BaseFactoryImpl.eINSTANCE.createTestCaseTO();
        assembler.fillElementTO(testCaseTO, ElementKind.TEST_CASE, elm);

        return testCaseTO;
    }

    /**
     * Same as assembleTestCase, but with an AdminCaseTO and the ADMIN_CASE kind.
     */
    private static MainFlowTO assembleAdminCase(ElementTOAssembler assembler, IElement elm) {

        AdminCaseTO adminCaseTO = BaseFactoryImpl.eINSTANCE.createAdminCaseTO();
        assembler.fillElementTO(adminCaseTO, ElementKind.ADMIN_CASE, elm);

        return adminCaseTO;
    }
}
