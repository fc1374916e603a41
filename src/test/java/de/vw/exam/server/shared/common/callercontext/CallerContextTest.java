/*
 * Walks CallerContext's per-thread state through one call: no session, then session and model, a
 * model configuration with its version pickers, a nested context and a restore. The State saved
 * first and restored in finally returns the thread to no session even when an assertion fails, so
 * later tests on the same thread start clean.
 */
package de.vw.exam.server.shared.common.callercontext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * What a bean call works on: its session and model, the session's model configuration and the
 * picker per model domain (through which versions are read and written); a nested call restores
 * the caller's context.
 */
class CallerContextTest {

	@Test
	void contextOfACallAndItsPickers() throws Exception {
		CallerContext.State none = CallerContext.save();
		try {
			assertFalse(CallerContext.hasSessionIdWithModel());
			// Without a session the getter throws IllegalStateException; hasSessionIdWithModel is
			// the way to check first.
			assertThrows(IllegalStateException.class, CallerContext::getSessionIdWithModel);
			assertThrows(IllegalArgumentException.class, () -> CallerContext.setCurrentSessionIdWithModel(null));

			// Session "s1" and model "EXAM" are joined into "s1@EXAM".
			CallerContext.setCurrentSessionIdAndModelName("s1", "EXAM");
			assertEquals("s1@EXAM", CallerContext.getCurrentSessionIdWithModel());
			assertEquals("EXAM", CallerContext.getCurrentModelName());
			// domainW and domainR both serve domain 10 and differ only in the last flag, which
			// decides writability; nonVersioned has a null domain.
			VersionPicker domainW = new VersionPicker(100L, 1, 10L, VersionPickerKind.LATEST, true);
			VersionPicker domainR = new VersionPicker(101L, 1, 10L, VersionPickerKind.LATEST, false);
			VersionPicker nonVersioned = new VersionPicker(1L, 0, null, VersionPickerKind.LATEST, true);
			CallerContext.setCurrentModelConfiguration(5L, "Cfg", "u-5", List.of(domainW, nonVersioned, domainR));
			// one picker per domain, the last one given counts
			assertEquals(List.of(1L, 101L), CallerContext.getCurrentPickerIDs());
			// Domain 10 now has the read-only picker 101, the null domain has writable picker 1,
			// and domain 11 has no picker, which counts as not writable.
			assertFalse(CallerContext.isVersionPickerForDomainWritable(10L));
			assertTrue(CallerContext.isVersionPickerForDomainWritable(null));
			assertFalse(CallerContext.isVersionPickerForDomainWritable(11L));
			// Adding a picker for an existing domain replaces that domain's picker, so 101 gives
			// way to 100 and domain 10 becomes writable.
			CallerContext.addVersionPicker(domainW);
			assertTrue(CallerContext.isVersionPickerForDomainWritable(10L));
			assertEquals(List.of(1L, 100L), CallerContext.getCurrentPickerIDs());

			// a nested call for another model, then the caller's context again
			CallerContext.State caller = CallerContext.save();
			// Given without "@", the whole string serves as model name, and the new context has no
			// configuration and no pickers.
			CallerContext.setCurrentSessionIdWithModel("M2");
			assertEquals("M2", CallerContext.getCurrentModelName());
			assertNull(CallerContext.getCurrentModelConfigurationId());
			assertTrue(CallerContext.getVersionPickers().isEmpty());
			CallerContext.restore(caller);
			assertEquals("s1@EXAM", CallerContext.getSessionIdWithModel());
			assertEquals(Long.valueOf(5L), CallerContext.getCurrentModelConfigurationId());
			assertEquals("Cfg", CallerContext.getCurrentModelConfigurationName());
			assertEquals(List.of(nonVersioned, domainW), CallerContext.getVersionPickers());

			// another thread has its own context
			assertFalse(CompletableFuture.supplyAsync(CallerContext::hasSessionIdWithModel).get().booleanValue());

			// Drops configuration and pickers but keeps the session and model.
			CallerContext.clearCurrentModelConfigurationAndPickers();
			assertEquals("s1@EXAM", CallerContext.getSessionIdWithModel());
			assertNull(CallerContext.getCurrentModelConfigurationUUID());
			assertTrue(CallerContext.getCurrentPickerIDs().isEmpty());
		} finally {
			CallerContext.restore(none);
		}
		assertFalse(CallerContext.hasSessionIdWithModel());
	}
}
