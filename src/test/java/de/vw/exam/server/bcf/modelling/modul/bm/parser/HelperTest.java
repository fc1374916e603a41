/*
 * Checks how Helper cleans the names of nodes, messages, signals and parameters and how it
 * converts number strings. Kinds with a prefix get it in front of a leading digit. Special
 * characters are replaced through an optional XML mapping document. Any character still not
 * allowed turns the whole name into "__Invalid__".
 */
package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

/**
 * The naming rules the bus-description parsers apply to node, message, signal and parameter
 * names, and their number conversions.
 */
class HelperTest {

	@Test
	void namesFollowTheNamingConventionOfTheirKind() throws Exception {
		// Each specialCharacter maps its name to its mapping. Passing null instead of this
		// document means no replacement is available.
		Document mapping = new SAXBuilder().build(new StringReader(
				"<specialChar><specialCharacter name=\"-\" mapping=\"_\"/><specialCharacter name=\"ü\" mapping=\"ue\"/></specialChar>"));
		assertEquals("Speed_1", Helper.checkNameAndReplaceSpecialCharacter("Signal", "Speed_1", null));
		// a leading digit gets the prefix of the kind; kinds without prefix allow it
		assertEquals("s1Speed", Helper.checkNameAndReplaceSpecialCharacter("Signal", "1Speed", null));
		// "Node" gets the prefix "n". The mapping has no effect here because the name has no
		// special characters.
		assertEquals("n2Door", Helper.checkNameAndReplaceSpecialCharacter("Node", "2Door", mapping));
		assertEquals("p3", Helper.checkNameAndReplaceSpecialCharacter("Param", "3", null));
		assertEquals("4Msg", Helper.checkNameAndReplaceSpecialCharacter("RxMessage", "4Msg", null));
		// special characters are mapped in document order; without a mapping the name is invalid
		assertEquals("Tuer_Status", Helper.checkNameAndReplaceSpecialCharacter("TxMessage", "Tür-Status", mapping));
		assertEquals("__Invalid__", Helper.checkNameAndReplaceSpecialCharacter("TxMessage", "Tür-Status", null));
		// The space is in no mapping entry, so the name is invalid even though a mapping is given.
		assertEquals("__Invalid__", Helper.checkNameAndReplaceSpecialCharacter("Node", "Door A", mapping));
	}

	@Test
	void numbers() {
		assertEquals("26", Helper.hexStringToDecimalString("0x1A"));
		assertEquals("26", Helper.hexStringToDecimalString("0X1a"));
		// A string without the hex prefix comes back unchanged, including a sign and a fraction.
		assertEquals("-2.5", Helper.hexStringToDecimalString("-2.5"));
		assertTrue(Helper.isDouble("1e3"));
		// Hex notation does not count as a double.
		assertFalse(Helper.isDouble("0x10"));
		assertTrue(Helper.isNumber("-12"));
		// isNumber accepts integers only, signed or not.
		assertFalse(Helper.isNumber("1.0"));
	}
}
