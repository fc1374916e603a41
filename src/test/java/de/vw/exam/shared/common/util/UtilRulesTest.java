/*
 * Exercises static helpers: TextWithLinksUtil's '@'-delimited link format, the '*' and '?'
 * handling of WildcardUtil and QuickSearchUtil, DateUtil's strict parsing and closed intervals,
 * and RichTextConverter round trips. In the first test one StringBuilder is built, then split and
 * merged again, so the later assertions depend on the text appended first.
 */
package de.vw.exam.shared.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Rules of the texts, patterns and dates the facades read from clients and the database.
 */
class UtilRulesTest {

	@Test
	void textWithLinksEscapesTagsAndSplitsIntoTextsAndIds() {
		StringBuilder sb = new StringBuilder();
		// appendTxt doubles each '@' in plain text and appendRef wraps the id in single '@', which
		// together give the string asserted below.
		TextWithLinksUtil.appendTxt(sb, "a@b");
		TextWithLinksUtil.appendRef(sb, "I7");
		TextWithLinksUtil.appendTxt(sb, ".c()");
		assertEquals("a@@b@I7@.c()", sb.toString());

		// The split alternates text and id parts, starting with text, and turns the doubled '@'
		// back into one.
		List<String> parts = TextWithLinksUtil.splitPythonCodeAtTypedIds(sb.toString());
		assertEquals(Arrays.asList("a@b", "I7", ".c()"), parts);
		// Merging the parts rebuilds the escaped string exactly.
		assertEquals(sb.toString(), TextWithLinksUtil.mergeSplittedPythonCode(parts));
		// Leading, adjacent and trailing links still get empty text parts between them, so ids
		// always sit at odd indexes: "", I1, "", I2~ACTIVITY_DIAGRAM, "".
		assertEquals(Arrays.asList("", "I1", "", "I2~ACTIVITY_DIAGRAM", ""),
				TextWithLinksUtil.splitPythonCodeAtTypedIds("@I1@@I2~ACTIVITY_DIAGRAM@"));
		// a link never closed is text without its tag; null is empty
		assertEquals(Collections.singletonList("abcd"), TextWithLinksUtil.splitPythonCodeAtTypedIds("ab@cd"));
		assertEquals(Collections.singletonList(""), TextWithLinksUtil.splitPythonCodeAtTypedIds(null));

		// each element once, in the order of the first link; links to parts count as their element
		assertEquals(Arrays.asList("I2", "I1#3"), TextWithLinksUtil.getReferences("@I2@ x @@ @I1#3@ @I2@"));
		// fetchReferences gives element numbers (I2 gives 2 and I1#3 gives 1), with repeats
		// dropped and the order of first appearance kept.
		assertEquals(Arrays.asList(2L, 1L), Arrays.asList(TextWithLinksUtil.fetchReferences("@I2@@I1#3@@I2@").toArray()));

		// Blank lines are skipped and the repeated S-1 is kept once.
		assertEquals(Arrays.asList("S-1", "S-2"), Arrays.asList(TextWithLinksUtil.deserializeSyncIds(
				TextWithLinksUtil.serializeSyncIds(Arrays.asList("S-1", "S-2")) + "\r\n\r\nS-1").toArray()));
		assertTrue(TextWithLinksUtil.deserializeSyncIds(null).isEmpty());
	}

	@Test
	void wildcardsOfSearchPatterns() {
		// Only the leading and trailing '*' are removed; the inner one stays.
		assertEquals("a*b", WildcardUtil.trimExamWildcards("**a*b**"));
		assertFalse(WildcardUtil.isExamWildcardInBetween("*abc*"));
		assertTrue(WildcardUtil.isExamWildcardInBetween("a*c"));
		// A '?' between letters counts as a wildcard in between, even when a '*' leads.
		assertTrue(WildcardUtil.isExamWildcardInBetween("*a?c"));
		assertEquals("abc", WildcardUtil.removeExamWildcards("*a?b*c"));

		// all but the wildcards match literally
		Pattern p = Pattern.compile(WildcardUtil.quoteExceptEXAMWildcards("a.b(*c?"));
		assertTrue(p.matcher("a.b(xyzcQ").matches());
		assertTrue(p.matcher("a.b(cQ").matches());
		assertFalse(p.matcher("axb(cQ").matches());
		// Fails because '?' needs a character after the c.
		assertFalse(p.matcher("a.b(c").matches());
		assertEquals("", WildcardUtil.quoteExceptEXAMWildcards(null));

		// Surrounding blanks are trimmed and each run of '*' becomes a single '*'.
		assertEquals("a*b*", QuickSearchUtil.getValidExpression("  a***b** "));
		// A search is eligible only if some character other than blanks and wildcards remains.
		assertFalse(QuickSearchUtil.isExpressionEligibleForSearch("**"));
		assertFalse(QuickSearchUtil.isExpressionEligibleForSearch(" *? "));
		assertFalse(QuickSearchUtil.isExpressionEligibleForSearch(null));
		assertTrue(QuickSearchUtil.isExpressionEligibleForSearch("*x?"));
	}

	@Test
	void datesAreParsedStrictlyAndIntervalsAreClosed() {
		// Blanks around the text are trimmed; the expected value uses the default time zone, as
		// GregorianCalendar does.
		Date date = DateUtil.getDate(" 15.12.2014 22:45 ");
		assertEquals(new GregorianCalendar(2014, Calendar.DECEMBER, 15, 22, 45).getTime(), date);
		assertEquals("15.12.2014 22:45", DateUtil.getDateAsString(date));
		// Parsing is not lenient, so 31 February is rejected instead of rolled over; a missing
		// time, trailing characters and ISO form throw as well.
		for (String wrong : new String[] { "  ", "31.02.2014 10:00", "15.12.2014", "15.12.2014 22:45x", "2014-12-15 22:45" }) {
			assertThrows(IllegalArgumentException.class, () -> DateUtil.getDate(wrong), wrong);
		}

		Date start = new Date(1000);
		Date end = new Date(2000);
		// Both ends of the interval are inclusive.
		assertTrue(DateUtil.between(start, start, end));
		assertTrue(DateUtil.between(end, start, end));
		assertFalse(DateUtil.between(new Date(2001), start, end));
		// A null bound makes the check false.
		assertFalse(DateUtil.between(start, null, end));
		// Compares with the current time: the 1970 interval lies in the past, while one reaching
		// Long.MAX_VALUE contains now.
		assertFalse(DateUtil.actualDateBetween(start, end));
		assertTrue(DateUtil.actualDateBetween(start, new Date(Long.MAX_VALUE)));
	}

	@Test
	void richTextRoundTripKeepsTheText() throws Exception {
		RichTextConverter converter = new RichTextConverter();
		// Mixes braces, a backslash, the euro sign, non-Latin scripts and a newline, all of which
		// RTF must escape.
		String text = "Zeile 1: Größe {x} \\ 10 €\nZeile 2 – Ω 漢字";
		String rich = converter.getRichText(text);
		assertTrue(rich.startsWith("{\\rtf"), rich);
		assertEquals(text, converter.getPlainText(rich));
		// null converts to RTF that reads back as empty text.
		assertEquals("", converter.getPlainText(converter.getRichText(null)));
		// text that is no rich text is plain already
		assertEquals("plain {text}", converter.getPlainText("plain {text}"));
		assertEquals("", converter.getPlainText(null));
	}
}
