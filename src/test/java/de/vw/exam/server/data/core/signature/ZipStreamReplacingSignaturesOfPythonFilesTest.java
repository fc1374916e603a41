/*
 * Runs a small zip through ZipStreamReplacingSignaturesOfPythonFiles with the default signature
 * generator and compares the entries before and after. zip and unzip turn a name-to-text map into
 * zip bytes and back, with null text standing for a directory, so the result can be compared as a
 * map. Python files get a signature line computed over their content with any old one removed,
 * other files pass through, and converting the output again changes nothing.
 */
package de.vw.exam.server.data.core.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.server.data.design.signature.SignatureGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Uploading a library module (AttachmentUtil): the Python files of the zip get the server's
 * signature line, an old one is replaced, other files stay as they are.
 */
class ZipStreamReplacingSignaturesOfPythonFilesTest {

	@Test
	void pythonFilesAreResigned() throws Exception {
		Map<String, String> files = new LinkedHashMap<>();
		// A directory entry, with null content, must come through as a directory.
		files.put("lib/", null);
		files.put("lib/a.py", "x = 1\n");
		// Ends with an existing signature line, which is to be replaced.
		files.put("lib/b.py", "y = 2\n#$$$0123456789abcdef");
		// The marker appears inside the text, not as a trailing line, so the whole text stays as
		// content.
		files.put("lib/c.py", "# #$$$ inside\nz = 3");
		// Not a Python file, so the marker is left as it is.
		files.put("lib/data.txt", "#$$$keep");
		SignatureGenerator generator = SignatureGenerator.getDefault();

		byte[] signed = convert(zip(files), generator);
		Map<String, String> result = unzip(signed);

		// Every entry, the directory included, is kept in the same order.
		assertEquals(files.keySet(), result.keySet());
		// The signature covers only the content and follows it directly.
		assertEquals("x = 1\n#$$$" + SignatureGenerator.signatureOf("x = 1\n"), result.get("lib/a.py"));
		// The old signature line is dropped before the new one is computed, so it is computed over
		// "y = 2\n" alone.
		assertEquals("y = 2\n#$$$" + SignatureGenerator.signatureOf("y = 2\n"), result.get("lib/b.py"));
		assertEquals("# #$$$ inside\nz = 3#$$$" + SignatureGenerator.signatureOf("# #$$$ inside\nz = 3"),
				result.get("lib/c.py"));
		assertEquals("#$$$keep", result.get("lib/data.txt"));
		// a library downloaded with its signatures is uploaded again unchanged
		assertEquals(result, unzip(convert(signed, generator)));
	}

	private static byte[] convert(final byte[] zip, final SignatureGenerator generator) throws Exception {
		// Reads the whole converted stream; closing the wrapper also closes the input.
		try (InputStream in = new ZipStreamReplacingSignaturesOfPythonFiles(new ByteArrayInputStream(zip), generator)) {
			return in.readAllBytes();
		}
	}

	private static byte[] zip(final Map<String, String> files) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			for (Map.Entry<String, String> file : files.entrySet()) {
				zos.putNextEntry(new ZipEntry(file.getKey()));
				if (file.getValue() != null) {
					// ISO-8859-1 maps each char to one byte, so texts come back unchanged in
					// unzip.
					zos.write(file.getValue().getBytes(StandardCharsets.ISO_8859_1));
				}
				zos.closeEntry();
			}
		}
		return out.toByteArray();
	}

	private static Map<String, String> unzip(final byte[] zip) throws Exception {
		Map<String, String> result = new LinkedHashMap<>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
				// Directories map to null to match the input map.
				result.put(e.getName(), e.isDirectory() ? null : new String(zis.readAllBytes(), StandardCharsets.ISO_8859_1));
			}
		}
		return result;
	}
}
