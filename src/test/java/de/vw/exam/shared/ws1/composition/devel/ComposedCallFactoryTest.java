/*
 * Checks that ComposedCallFactory.create returns a call whose referred flow is the very flow
 * passed in when the kind is TEST_CASE, and throws IllegalArgumentException for any other kind and
 * for a null kind.
 */
package de.vw.exam.shared.ws1.composition.devel;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.vw.exam.shared.ws1.base.BaseFactory;
import de.vw.exam.shared.ws1.base.ComposableTestFlowTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import org.junit.jupiter.api.Test;

/**
 * A composition calls a test flow only as the kind the flow has.
 */
class ComposedCallFactoryTest {

	@Test
	void callsMatchTheKindOfTheFlow() {
		ComposableTestFlowTO flow = BaseFactory.eINSTANCE.createTestCaseTO();
		// No type has been set on the flow yet, and the call is still created as TEST_CASE.
		assertSame(flow, ComposedCallFactory.create(ElementKind.TEST_CASE, flow).getReferredTestFlow());
		flow.setType(ElementKind.TEST_CASE);
		assertSame(flow, ComposedCallFactory.create(ElementKind.TEST_CASE, flow).getReferredTestFlow());
		// The same flow asked for as TEST_SEQUENCE throws rather than giving a call of the wrong
		// kind.
		assertThrows(IllegalArgumentException.class, () -> ComposedCallFactory.create(ElementKind.TEST_SEQUENCE, flow));
		assertThrows(IllegalArgumentException.class, () -> ComposedCallFactory.create(null, flow));
	}
}
