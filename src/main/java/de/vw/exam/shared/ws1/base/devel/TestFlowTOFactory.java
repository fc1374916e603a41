/*
 * Picks the transfer object class for a test flow from its element kind. It then stores the kind
 * on the object, so the class and the type field always agree.
 */
package de.vw.exam.shared.ws1.base.devel;

import de.vw.exam.shared.ws1.base.BaseMeta;
import de.vw.exam.shared.ws1.base.ComposableTestFlowTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * Creates the transfer object of a test flow that fits its element kind.
 */
public final class TestFlowTOFactory {

	private TestFlowTOFactory() {
	}

	/**
	 * @param kind kind of a test flow
	 * @return a new TO of the flow's class, with its type set: test and admin cases (current and
	 *         legacy) get their own classes, other flows the general composable flow
	 */
	public static ComposableTestFlowTO createComposable(ElementKind kind) {
		ComposableTestFlowTO result;
		// Switching on a null enum throws NullPointerException, so null is handled before the
		// switch.
		if (kind == null) {
			result = BaseMeta.FACTORY.createComposableTestFlowTO();
		} else {
			switch (kind) {
			case TEST_CASE:
				result = BaseMeta.FACTORY.createTestCaseTO();
				break;
			case ADMIN_CASE:
				result = BaseMeta.FACTORY.createAdminCaseTO();
				break;
			case LEGACY_TEST_CASE:
				result = BaseMeta.FACTORY.createLegacyTestCaseTO();
				break;
			case LEGACY_ADMIN_CASE:
				result = BaseMeta.FACTORY.createLegacyAdminCaseTO();
				break;
			// Any other kind, including kinds that are not flows, gets the general composable
			// class.
			default:
				result = BaseMeta.FACTORY.createComposableTestFlowTO();
				break;
			}
		}
		// Also runs for null, leaving the general flow with a null type.
		result.setType(kind);
		return result;
	}
}
