package de.vw.exam.shared.ecore.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionConfigKind;

import java.util.Arrays;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

/**
 * The stored forms of enum sets (allowed references of tag definitions, stereotype kinds) and of
 * texts in exported synchronization configurations.
 */
class ConverterRulesTest {

	@Test
	void enumSetsAreStoredAsLiteralsInDeclarationOrder() {
		assertEquals("ACTIVITY_DIAGRAM,TEST_CASE", EnumSetConverter
				.convertEnumSetValuesToString(Arrays.asList(ElementKind.TEST_CASE, ElementKind.ACTIVITY_DIAGRAM, ElementKind.TEST_CASE)));
		assertEquals("", EnumSetConverter.convertEnumSetValuesToString(null));
		// the EMF literal, not the Java name, is written
		assertEquals("M,R", EnumSetConverter.convertEnumSetValuesToString(
				EnumSet.of(VersionConfigKind.RELEASE_CONFIG, VersionConfigKind.MODEL_CONFIG)));

		assertEquals(EnumSet.of(VersionConfigKind.MODEL_CONFIG, VersionConfigKind.RELEASE_CONFIG), EnumSetConverter
				.convertStringToEnumSetValues("R, MODEL_CONFIG", VersionConfigKind.getEnumeratorClass(), null));
		// the form of EnumSet.toString, removed literals and empty entries
		assertEquals(EnumSet.of(ElementKind.PACKAGE, ElementKind.TEST_CASE), EnumSetConverter.convertStringToEnumSetValues(
				"[TEST_CASE, NO_SUCH_KIND,, PACKAGE]", ElementKind.getEnumeratorClass(), null));

		EnumSet<ElementKind> defaults = EnumSet.of(ElementKind.PACKAGE);
		EnumSet<ElementKind> read = EnumSetConverter.convertStringToEnumSetValues(" ", ElementKind.getEnumeratorClass(), defaults);
		assertEquals(defaults, read);
		assertNotSame(defaults, read);
		assertTrue(EnumSetConverter.convertStringToEnumSetValues(null, ElementKind.getEnumeratorClass(), null).isEmpty());
	}

	@Test
	void xmlStringsSurviveXmlAndComeBackUnchanged() {
		assertEquals("a_x000D_\nb\t_x0001_", XmlJavaStringConverter.convertJava2Xml("a\r\nb\t\u0001"));
		String[] texts = { "plain_text x_1", "_x0041_", "__x004A__", "_x0041\u0001", "_x00\u000b1_", "\ud800 lone",
				"ok \ud83d\ude00", "_x12345_" + "\uffff", "a_x000D_\r" };
		for (String text : texts) {
			String xml = XmlJavaStringConverter.convertJava2Xml(text);
			for (char c : xml.toCharArray()) {
				assertTrue(c >= 0x20 || c == '\t' || c == '\n', xml);
			}
			assertEquals(text, XmlJavaStringConverter.convertXml2Java(xml), xml);
		}
		assertNull(XmlJavaStringConverter.convertJava2Xml(null));
		assertNull(XmlJavaStringConverter.convertXml2Java(null));
	}
}
