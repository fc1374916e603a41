/*
 * Checks ArtificialOperationsEnum, the getter, setter and wait operations offered for parameters,
 * mapping variables and status variables. offered collects, for one element kind and two flags,
 * every value whose isApplicable accepts them. The second test checks how an operation id is built
 * from an element id and how a value is found again from that id, from the id with an argument
 * suffix, and from an operation name.
 */
package de.vw.exam.server.data.design.artificial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The getters, setters and wait operations that parameters, mapping and status variables offer
 * (operation templates, debugger, scripting, properties of their arguments): which element offers
 * which, and how their ids and names are read.
 */
class ArtificialOperationsEnumTest {

	@Test
	void whichElementsOfferWhichOperations() {
		// A mapping variable with both flags off offers getter and setter.
		assertEquals(EnumSet.of(ArtificialOperationsEnum.VAR_GETTER, ArtificialOperationsEnum.VAR_SETTER),
				offered(ElementKind.MAPPING_VARIABLE, false, false));
		// With the second flag on only the getter remains.
		assertEquals(EnumSet.of(ArtificialOperationsEnum.VAR_GETTER), offered(ElementKind.MAPPING_VARIABLE, true, false));
		// With both flags on only the wait operation is offered.
		assertEquals(EnumSet.of(ArtificialOperationsEnum.VAR_WAIT_FOR_EVENT), offered(ElementKind.MAPPING_VARIABLE, true,
				true));
		// A parameter gets its getter whatever the flags.
		assertEquals(EnumSet.of(ArtificialOperationsEnum.PARAM_GETTER), offered(ElementKind.PARAMETER, true, true));
		assertEquals(EnumSet.of(ArtificialOperationsEnum.STATUS_GETTER), offered(ElementKind.EVENT_STATUS_VARIABLE, false,
				true));
		// An attribute offers no operation.
		assertEquals(EnumSet.noneOf(ArtificialOperationsEnum.class), offered(ElementKind.ATTRIBUTE, false, false));
	}

	@Test
	void idsAndNamesOfTheOperations() {
		// The element id is prefixed with "I" and the operation's suffix appended: 42 gives
		// "I42_vset".
		assertEquals("I42_vset", ArtificialOperationsEnum.VAR_SETTER.getOpId(42L));
		for (ArtificialOperationsEnum aoe : ArtificialOperationsEnum.values()) {
			// Both the Long and the long overload give ids that resolve back to the same value.
			assertEquals(aoe, ArtificialOperationsEnum.getByOperationId(aoe.getOpId(Long.valueOf(42L))));
			// A "#0" argument suffix does not stop the lookup.
			assertEquals(aoe, ArtificialOperationsEnum.getByOperationId(aoe.getOpId(42L) + "#0"));
			// The lookup relies on the suffix alone, so any prefix resolves.
			assertEquals(aoe, ArtificialOperationsEnum.getByOperationId("8ca8b602-9ebf-4ade-b64a-012d1023cfd8"
					+ aoe.getOpIdSuffix()));
		}
		// An id without an operation suffix, and null, give null.
		assertNull(ArtificialOperationsEnum.getByOperationId("I42"));
		assertNull(ArtificialOperationsEnum.getByOperationId(null));

		// The name prefix chooses the operation for the kind: get, set and waitFor followed by a
		// name.
		assertEquals(ArtificialOperationsEnum.VAR_GETTER, ArtificialOperationsEnum.getByOperationName("getSpeed",
				ElementKind.MAPPING_VARIABLE));
		assertEquals(ArtificialOperationsEnum.VAR_SETTER, ArtificialOperationsEnum.getByOperationName("setSpeed",
				ElementKind.MAPPING_VARIABLE));
		assertEquals(ArtificialOperationsEnum.VAR_WAIT_FOR_EVENT, ArtificialOperationsEnum.getByOperationName(
				"waitForCrash", ElementKind.MAPPING_VARIABLE));
		// A setter name is refused for a parameter, which offers only its getter.
		assertNull(ArtificialOperationsEnum.getByOperationName("setSpeed", ElementKind.PARAMETER));
		// A prefix without a following name gives null.
		assertNull(ArtificialOperationsEnum.getByOperationName("get", ElementKind.MAPPING_VARIABLE));

		// The argument index is read after "#"; an id without it throws.
		assertEquals(0, ArtificialOperationsEnum.getArgumentIndex("I42_vset#0"));
		assertThrows(IllegalArgumentException.class, () -> ArtificialOperationsEnum.getArgumentIndex("I42_vset"));
	}

	/**
	 * Walks all values in declaration order and keeps those isApplicable accepts for this kind and
	 * these flags.
	 */
	private static Set<ArtificialOperationsEnum> offered(final ElementKind kind, final boolean lean, final boolean event) {
		Set<ArtificialOperationsEnum> result = EnumSet.noneOf(ArtificialOperationsEnum.class);
		for (ArtificialOperationsEnum aoe : ArtificialOperationsEnum.values()) {
			if (aoe.isApplicable(kind, lean, event)) {
				result.add(aoe);
			}
		}
		return result;
	}
}
