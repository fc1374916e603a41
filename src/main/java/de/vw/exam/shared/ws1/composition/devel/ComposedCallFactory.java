/*
 * Builds a composed call that refers to a test flow, after checking that the kind the caller names
 * agrees with the flow's own type. The new call holds only the referred flow; callers fill in the
 * rest.
 */
package de.vw.exam.shared.ws1.composition.devel;

import de.vw.exam.shared.ws1.base.BasePackage;
import de.vw.exam.shared.ws1.base.ComposableTestFlowTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.composition.CPComposedCallTO;
import de.vw.exam.shared.ws1.composition.CompositionMeta;

/**
 * Creates the calls of a test case composition.
 */
public final class ComposedCallFactory {

	private ComposedCallFactory() {
	}

	/**
	 * Creates a call of the given test flow.
	 *
	 * @param kind the element kind of the called test flow
	 * @param testFlow the called test flow; if its type is already set, it must be kind
	 * @return a new call referring to testFlow, without call id, parameter set and sub calls
	 * @throws IllegalArgumentException if kind is null or does not match the test flow's type
	 */
	public static CPComposedCallTO create(ElementKind kind, ComposableTestFlowTO testFlow) {
		// kind is required because the flow's type is compared against it below; testFlow itself
		// must not be null, since its eIsSet call throws NullPointerException.
		if (kind == null) {
			throw new IllegalArgumentException("The kind of the called test flow is missing");
		}
		// an enum attribute reads its first literal while unset, so only a set type is checked
		if (testFlow.eIsSet(BasePackage.Literals.OBJECT_TO__TYPE) && testFlow.getType() != kind) {
			// For example, a flow whose type is set to TEST_CASE but called with ADMIN_CASE fails
			// here, and both types appear in the message.
			throw new IllegalArgumentException(
					"Test flow " + testFlow.getId() + " is a " + testFlow.getType() + ", not a " + kind);
		}
		// The flow's type is never written here, so a flow whose type is unset stays unset after
		// the call.
		CPComposedCallTO call = CompositionMeta.FACTORY.createCPComposedCallTO();
		call.setReferredTestFlow(testFlow);
		return call;
	}
}
