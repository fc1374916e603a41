/*
 * Checks that getCalledTO of every test group call type returns what was set through that type's
 * own setter, and null when nothing was set.
 */
package de.vw.exam.shared.ws1.testgroup;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.vw.exam.shared.ws1.base.BaseFactory;
import de.vw.exam.shared.ws1.base.ModelElementTO;

import org.junit.jupiter.api.Test;

/**
 * The flow called by a test group entry, whatever kind of main flow it calls.
 */
class TestGroupRulesTest {

	@Test
	void calledFlowOfEveryKindOfCall() {
		BaseFactory base = BaseFactory.eINSTANCE;
		TestGroupFactory tg = TestGroupFactory.eINSTANCE;

		TGCalledTestCaseTO testCase = tg.createTGCalledTestCaseTO();
		testCase.setTestCase(base.createTestCaseTO());
		// For each flow kind the called flow is the very object stored by its setter, not a copy
		// or a lookup.
		assertSame(testCase.getTestCase(), testCase.getCalledTO());
		TGCalledLegacyTestCaseTO legacyTestCase = tg.createTGCalledLegacyTestCaseTO();
		legacyTestCase.setTestCase(base.createLegacyTestCaseTO());
		assertSame(legacyTestCase.getTestCase(), legacyTestCase.getCalledTO());
		TGCalledAdminCaseTO adminCase = tg.createTGCalledAdminCaseTO();
		adminCase.setAdminCase(base.createAdminCaseTO());
		assertSame(adminCase.getAdminCase(), adminCase.getCalledTO());
		TGCalledLegacyAdminCaseTO legacyAdminCase = tg.createTGCalledLegacyAdminCaseTO();
		legacyAdminCase.setAdminCase(base.createLegacyAdminCaseTO());
		assertSame(legacyAdminCase.getAdminCase(), legacyAdminCase.getCalledTO());
		// TGCalledOtherTO takes any ModelElementTO as its reference, and getCalledTO returns that
		// reference.
		TGCalledOtherTO other = tg.createTGCalledOtherTO();
		ModelElementTO reference = base.createModelElementTO();
		other.setReference(reference);
		assertSame(reference, other.getCalledTO());
		// A call whose flow was never set gives null instead of throwing.
		assertNull(tg.createTGCalledTestCaseTO().getCalledTO());
	}
}
