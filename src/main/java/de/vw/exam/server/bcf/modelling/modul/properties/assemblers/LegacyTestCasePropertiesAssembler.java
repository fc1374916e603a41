/*
 * Specialises the shared test-case properties assembler by supplying the LEGACY_TEST_CASE kind.
 */
package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

public class LegacyTestCasePropertiesAssembler extends AbstractTCPropertiesAssembler {

    public LegacyTestCasePropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
        super(sessionId, hasModelAPI);
    }

    @Override
    protected ElementKind getElementKind() {
        // The kind returned here is what the abstract test-case assembler uses for this element.
        return ElementKind.LEGACY_TEST_CASE;
    }

}
