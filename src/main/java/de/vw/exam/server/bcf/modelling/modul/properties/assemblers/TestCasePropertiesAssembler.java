package de.vw.exam.server.bcf.modelling.modul.properties.assemblers;

import de.vw.exam.server.bo.modelling.modelapi.api.HasModelAPI;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * Methode zum lesen der Daten für den abstrakten Eigenschaftenteil der
 * Testfaelle
 * 
 */
public class TestCasePropertiesAssembler extends AbstractTCPropertiesAssembler {

	public TestCasePropertiesAssembler(String sessionId, HasModelAPI hasModelAPI) {
		super(sessionId, hasModelAPI);
	}

	/**
	 * The only specialisation: the base class assembles test-case data under this element kind.
	 */
	@Override
	protected ElementKind getElementKind() {
		return ElementKind.TEST_CASE;
	}

}
