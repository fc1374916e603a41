/*
 * Checks conversions between stored strings and values: TagDefUtil's newline-separated enum
 * default literals and type-dependent defaults, EnumPresentationUtil's English texts and lookups,
 * and WaypointsPersister's point lists. It also checks the small decision helpers for user names,
 * version picker kinds and aggregated rebuild states.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.shared.ws1.basetypes.RebuildAllState;
import de.vw.exam.shared.ws1.basetypes.TagDefType;
import de.vw.exam.shared.ws1.basetypes.TestCaseState;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.awt.Point;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Stored forms of tag definition defaults, test case states and edge waypoints, and the small
 * decisions of the user, picker and generator jobs.
 */
class DevelRulesTest {

	@Test
	void tagDefinitionDefaults() {
		// Empty and null literals are dropped and the rest are joined with '\n'.
		String stored = TagDefUtil.convertEnumLiteralsToDefaultValue(Arrays.asList("low", "", null, "high"));
		assertEquals("low\nhigh", stored);
		assertEquals(Arrays.asList("low", "high"), TagDefUtil.convertDefaultValueToEnumLiterals(stored));
		// Carriage returns and blanks are trimmed and empty lines are skipped.
		assertEquals(Arrays.asList("a", "b"), TagDefUtil.convertDefaultValueToEnumLiterals("a\r\n\n b \n"));
		assertTrue(TagDefUtil.convertDefaultValueToEnumLiterals(null).isEmpty());

		// An ENUM default is the first stored literal, and an empty store gives null.
		assertEquals("low", TagDefUtil.getDefaultValue(stored, TagDefType.ENUM));
		assertNull(TagDefUtil.getDefaultValue("", TagDefType.ENUM));
		// BOOL defaults are trimmed and lower-cased, and null becomes false.
		assertEquals("true", TagDefUtil.getDefaultValue(" TRUE ", TagDefType.BOOL));
		assertEquals("false", TagDefUtil.getDefaultValue(null, TagDefType.BOOL));
		// A REFERENCES tag has no default, whatever is stored.
		assertNull(TagDefUtil.getDefaultValue("PACKAGE,TEST_CASE", TagDefType.REFERENCES));
	}

	@Test
	void enumTextsLeadBackToTheirLiterals() {
		// test case states are stored as their English texts
		for (TestCaseState state : TestCaseState.VALUES) {
			// The lookup accepts the English text and also the lower-cased name with a leading
			// blank, so case and blanks do not matter.
			assertSame(state, EnumPresentationUtil.getEnumLiteral(TestCaseState.class, EnumPresentationUtil.getEnglishText(state)));
			assertSame(state, EnumPresentationUtil.getEnumLiteral(TestCaseState.class, " " + state.getName().toLowerCase()));
		}
		assertEquals("Not Yet Specified", EnumPresentationUtil.getEnglishText(TestCaseState.NOT_YET_SPECIFIED));
		assertEquals("Latest Published", EnumPresentationUtil.getEnglishText(VersionPickerKind.LATEST_PUBLISHED));
		// The one-letter form p also resolves to LATEST_PUBLISHED.
		assertSame(VersionPickerKind.LATEST_PUBLISHED, EnumPresentationUtil.getEnumLiteral(VersionPickerKind.class, "p"));
		assertNull(EnumPresentationUtil.getEnumLiteral(TestCaseState.class, "Unknown"));
		// Unknown and blank texts give null, not an exception.
		assertNull(EnumPresentationUtil.getEnumLiteral(TestCaseState.class, " "));
	}

	@Test
	void waypointsAndSmallDecisions() {
		// Blanks are trimmed, empty segments between ';' are skipped and negative coordinates are
		// allowed.
		assertEquals(Arrays.asList(new Point(10, 20), new Point(-3, 4)), WaypointsPersister.fromString(" 10, 20;;-3,4;"));
		assertEquals("10,20;-3,4", WaypointsPersister.toString(Arrays.asList(new Point(10, 20), new Point(-3, 4))));
		assertTrue(WaypointsPersister.fromString(null).isEmpty());
		assertEquals("", WaypointsPersister.toString(Collections.emptyList()));
		// Each segment must be exactly two integers joined by a comma, so three numbers, one
		// number, letters, or "1;2" (two segments without a comma) throw.
		for (String wrong : new String[] { "1,2,3", "1", "a,b", "1;2" }) {
			assertThrows(IllegalArgumentException.class, () -> WaypointsPersister.fromString(wrong), wrong);
		}

		// The domain is joined to the name with a backslash; an empty domain leaves the name
		// alone.
		assertEquals("DOM\\jdoe", UserBaseUtil.getFullName("jdoe", "DOM"));
		assertEquals("jdoe", UserBaseUtil.getFullName("jdoe", ""));

		for (VersionPickerKind kind : VersionPickerKind.VALUES) {
			// Exactly these three kinds are made by users, and every other picker kind counts as a
			// system baseline.
			boolean userMade = kind == VersionPickerKind.RELEASE_BASELINE || kind == VersionPickerKind.BACKUP_BASELINE
					|| kind == VersionPickerKind.MODEL_DOMAIN_BASELINE;
			assertEquals(!userMade, VersionPickerKindUtil.isSystemBaselineKind(kind), kind.getName());
		}

		RebuildAllState notRequired = RebuildAllState.NOT_REQUIRED;
		RebuildAllState required = RebuildAllState.REQUIRED;
		RebuildAllState processing = RebuildAllState.PROCESSING;
		// The aggregate keeps the further state (PROCESSING over REQUIRED over NOT_REQUIRED) and
		// ignores a null, so two nulls give null.
		assertEquals(required, RebuildAllStateUtil.aggregateRebuildAllStates(notRequired, required));
		assertEquals(processing, RebuildAllStateUtil.aggregateRebuildAllStates(processing, required));
		assertEquals(notRequired, RebuildAllStateUtil.aggregateRebuildAllStates(null, notRequired));
		assertNull(RebuildAllStateUtil.aggregateRebuildAllStates(null, null));
	}
}
