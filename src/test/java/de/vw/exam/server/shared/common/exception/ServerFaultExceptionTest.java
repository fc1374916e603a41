/*
 * Checks how the facade faults hold their parameters: each parameter is a list of values in a
 * fixed position, and the message joins the exception id with all parameter lists. A full-name
 * fetcher is asked once, when the exception is built, and a fetcher that throws is replaced by its
 * toString.
 */
package de.vw.exam.server.shared.common.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.vw.exam.server.shared.common.IFullNameFetcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The faults the facades report to their clients: an exception id and ordered parameters, each a
 * list of values; full names are resolved when the fault is made.
 */
class ServerFaultExceptionTest {

	@Test
	void parametersOfAFault() {
		// Only one list is given, yet a second parameter exists as [null], so the count is 2.
		NonExistentElementException missing = new NonExistentElementException(List.of("I1", "I2"));
		assertEquals(NonExistentElementException.ID, missing.getExceptionId());
		assertEquals(2, missing.getParameterCount());
		assertEquals(List.of("I1", "I2"), missing.getRawParameter(0));
		assertEquals(Collections.singletonList(null), missing.getRawParameter(1));
		assertEquals(Arrays.asList(List.of("I1", "I2"), Collections.singletonList(null)), missing.getRawParameters());
		// The message is the id, a colon, then each parameter list separated by "; ".
		assertEquals("NONEXISTENTELEMENT: [I1, I2]; [null]", missing.getMessage());
		assertThrows(IndexOutOfBoundsException.class, () -> missing.getRawParameter(2));
		assertThrows(IndexOutOfBoundsException.class, () -> missing.getRawParameter(-1));
		// The parameter lists handed out cannot be modified.
		assertThrows(UnsupportedOperationException.class, () -> missing.getRawParameters().get(0).clear());

		AtomicInteger built = new AtomicInteger();
		// The counter shows how often fullName is called and makes each result different.
		IFullNameFetcher name = () -> "Lib.Pkg" + built.incrementAndGet();
		IllegalParameterException illegal = new IllegalParameterException(RejectedOperation.ADD_RELATION, "cycle", name);
		// The name is fetched while constructing, before any getMessage.
		assertEquals(1, built.get());
		assertEquals("ILLEGALPARAMETER: [ADD_RELATION]; [cycle]; [Lib.Pkg1]", illegal.getMessage());
		// Building the message fetches nothing more, so the text keeps "Lib.Pkg1".
		assertEquals(1, built.get());
		IFullNameFetcher failing = new IFullNameFetcher() {
			@Override
			public String fullName() {
				throw new IllegalStateException("no model access");
			}

			@Override
			public String toString() {
				return "I7";
			}
		};
		// A fetcher that throws leaves its toString, "I7", as the parameter.
		assertEquals(List.of("I7"), new IllegalParameterException(RejectedOperation.ADD_RELATION, "x", failing)
				.getRawParameter(2));
		// A null list becomes an empty list in position 1, not [null].
		assertEquals(List.of(), new IllegalParameterException(RejectedOperation.COMPARE, (List<String>) null, "n")
				.getRawParameter(1));
	}
}
