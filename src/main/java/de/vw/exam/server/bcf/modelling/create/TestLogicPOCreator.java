/*
 * Creates test-logic elements by reusing the package creation logic unchanged, differing only in
 * the element kind it passes on.
 */
package de.vw.exam.server.bcf.modelling.create;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

public class TestLogicPOCreator extends PackagePOCreator {

    public TestLogicPOCreator(String sessionId, IModelAPI modelAPI) {
        super(sessionId, modelAPI, ElementKind.TEST_LOGIC);
    }

}
