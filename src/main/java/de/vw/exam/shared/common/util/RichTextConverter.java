/*
 * Converts RTF to plain text and back through one RTFEditorKit per instance. Reading parses the
 * RTF into a Swing document and takes its text; writing inserts the text into an empty document
 * and lets the kit emit RTF.
 */
package de.vw.exam.shared.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Converts between rich text (RTF, as descriptions and histories are stored) and plain text, with
 * the JDK's {@link RTFEditorKit}.
 */
public class RichTextConverter {

	private static final String RTF_START = "{\\rtf";

	private final RTFEditorKit kit = new RTFEditorKit();

	/**
	 * Extracts the text of a rich text: formatting is dropped, paragraphs become lines. The
	 * paragraph mark that ends every rich text does not become a trailing line break, so
	 * getPlainText(getRichText(s)) gives s again.
	 *
	 * @param richText the rich text; null gives the empty string, and text that is not RTF is
	 *            already plain and returned unchanged
	 * @return the plain text
	 * @throws BadLocationException if the rich text cannot be read
	 */
	public String getPlainText(String richText) throws BadLocationException {
		if (richText == null) {
			return "";
		}
		// Only text that starts with {\rtf after leading blanks is parsed; anything else,
		// including its blanks, is returned as given.
		if (!richText.trim().startsWith(RTF_START)) {
			return richText;
		}
		Document doc = kit.createDefaultDocument();
		try {
			kit.read(new StringReader(richText), doc, 0);
		} catch (IOException e) {
			// Read errors are rethrown as a BadLocationException at offset 0 with the original as
			// cause, so callers handle a single checked type.
			BadLocationException ble = new BadLocationException("Cannot read rich text: " + e.getMessage(), 0);
			ble.initCause(e);
			throw ble;
		}
		String text = doc.getText(0, doc.getLength());
		if (text.endsWith("\n")) {
			// Exactly one trailing line break is removed; any further ones stay part of the text.
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}

	/**
	 * Wraps a plain text into a rich text without formatting; line breaks become paragraphs.
	 *
	 * @param plainText the text; null counts as empty
	 * @return the rich text (RTF, ASCII only)
	 */
	public String getRichText(String plainText) {
		Document doc = kit.createDefaultDocument();
		try {
			doc.insertString(0, plainText == null ? "" : plainText, null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			kit.write(out, doc, 0, doc.getLength());
			// ISO-8859-1 maps every byte to exactly one character, so the bytes the kit wrote come
			// back unchanged.
			return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		} catch (BadLocationException | IOException e) {
			// an in-memory document written to memory: neither can happen
			throw new IllegalStateException("Cannot create rich text", e);
		}
	}
}
