/*
 * An InputStream that, on its first read, reads the whole source zip, rebuilds it in memory with
 * every .py entry re-signed, and then serves all reads from that buffer. Re-signing strips a
 * trailing "#$$$" signature, signs the remaining bytes with the generator, and appends the prefix
 * and the new signature with no line break before them. Other entries, and directories, are copied
 * with their names and times only. Closing closes only the source stream.
 */
package de.vw.exam.server.data.core.signature;

import de.vw.exam.server.data.design.signature.SignatureGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Reads a zip (a library of Python modules) and gives the same zip, in which every Python file
 * (".py") ends with a signature "#$$$&lt;signature&gt;" made by the given generator over the file's
 * content. A signature the file already ends with is replaced. The zip is converted on
 * the first read.
 */
public class ZipStreamReplacingSignaturesOfPythonFiles extends InputStream {

	/** Start of the signature line appended to Python files. */
	public static final String SIGNATURE_PREFIX = "#$$$";

	/**
	 * ISO-8859-1 turns each of the four prefix characters into one byte, so the prefix can be
	 * compared byte by byte against raw file content.
	 */
	private static final byte[] PREFIX_BYTES = SIGNATURE_PREFIX.getBytes(StandardCharsets.ISO_8859_1);

	private final InputStream source;

	private final SignatureGenerator generator;

	/**
	 * Null until the first read; after that, the whole converted zip is held in memory.
	 */
	private InputStream converted;

	/**
	 * @param source the zip to read
	 * @param generator makes the signatures
	 */
	public ZipStreamReplacingSignaturesOfPythonFiles(final InputStream source, final SignatureGenerator generator) {
		this.source = source;
		this.generator = generator;
	}

	private InputStream converted() throws IOException {
		// Conversion happens once; later reads continue from the same buffer position.
		if (converted == null) {
			converted = new ByteArrayInputStream(convert());
		}
		return converted;
	}

	private byte[] convert() throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		// Closing the zip output stream writes the central directory into the buffer before
		// toByteArray runs. Closing the zip input stream also closes the source.
		try (ZipInputStream zis = new ZipInputStream(source); ZipOutputStream zos = new ZipOutputStream(result)) {
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
				// The new entry copies only the name and time, so size and CRC are worked out
				// again for the possibly changed content.
				ZipEntry newEntry = new ZipEntry(entry.getName());
				newEntry.setTime(entry.getTime());
				zos.putNextEntry(newEntry);
				// Directory entries are written with no data.
				if (!entry.isDirectory()) {
					byte[] content = zis.readAllBytes();
					// Only names ending in lower-case ".py" are re-signed; "lib/x.PY", for
					// example, is copied unchanged.
					if (entry.getName().endsWith(".py")) {
						content = resign(content);
					}
					zos.write(content);
				}
				zos.closeEntry();
			}
		}
		return result.toByteArray();
	}

	private byte[] resign(final byte[] content) throws IOException {
		// The old signature is stripped before signing. Re-signing a signed file therefore signs
		// the same bytes as signing its unsigned form.
		byte[] body = withoutSignatureLine(content);
		String signature;
		try {
			signature = generator.generateSignature(body).getSignature();
		} catch (GeneralSecurityException e) {
			// Signing failures surface as IOException, so a read of this stream fails instead of
			// yielding a partly signed zip.
			throw new IOException("Cannot sign Python file: " + e.getMessage(), e);
		}
		// The line is appended right after the last body byte. A file ending in a newline gets the
		// signature on its own line; otherwise the signature continues the last line.
		byte[] line = (SIGNATURE_PREFIX + signature).getBytes(StandardCharsets.ISO_8859_1);
		// copyOf pads the body with zeros up to the final length, and the arraycopy then
		// overwrites those zeros with the signature line.
		byte[] result = Arrays.copyOf(body, body.length + line.length);
		System.arraycopy(line, 0, result, body.length, line.length);
		return result;
	}

	/**
	 * @return the content without a trailing signature: "#$$$" and the rest of the content when that
	 *         rest holds no line break (signatures are appended right after the last content byte)
	 */
	private static byte[] withoutSignatureLine(final byte[] content) {
		// Scans backwards from the last position where the four-byte prefix fits. At each step the
		// window's last byte is tested for a newline before the prefix is tested, so a prefix
		// followed by a line break counts as body. "x=1\n#$$$abc" is cut at the "#", giving
		// "x=1\n", while "#$$$abc\ny" is kept whole.
		for (int start = content.length - PREFIX_BYTES.length; start >= 0; start--) {
			if (content[start + PREFIX_BYTES.length - 1] == '\n') {
				return content;
			}
			if (matchesPrefix(content, start)) {
				return Arrays.copyOf(content, start);
			}
		}
		// Content shorter than the prefix, or with no prefix after its last line break, is
		// returned unchanged.
		return content;
	}

	private static boolean matchesPrefix(final byte[] content, final int start) {
		for (int i = 0; i < PREFIX_BYTES.length; i++) {
			if (content[start + i] != PREFIX_BYTES[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		return converted().read();
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		return converted().read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		// Only the source needs closing, since the buffer holds no resources. Once converted, the
		// source has already been closed by the zip input stream.
		source.close();
	}
}
