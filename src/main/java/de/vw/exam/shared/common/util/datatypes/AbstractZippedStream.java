/*
 * Produces zip bytes on demand. read refills the shared buffer by calling writeNext only once all
 * buffered bytes are consumed, and it finishes the archive when writeNext reports the end.
 */
package de.vw.exam.shared.common.util.datatypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

/**
 * An input stream that delivers a zip archive while the archive is being built: whenever the
 * reader has consumed the compressed bytes produced so far, {@link #writeNext(ZipOutputStream)} is
 * asked for more content. Only the bytes of one such step are held in memory, so archives of any
 * size can be streamed.
 * <p>
 * All reading goes through {@link #read()}, so a subclass that overrides it (for example to count
 * or log) sees every byte, also of bulk reads.
 */
public abstract class AbstractZippedStream extends InputStream {

	/**
	 * Receives the compressed bytes; the reader takes them from here.
	 */
	private final ZipBuffer buffer = new ZipBuffer();

	private final ZipOutputStream zip = new ZipOutputStream(buffer);

	private int readPos;

	private boolean finished;

	private boolean closed;

	/**
	 * Writes the next piece of the archive: opens or closes an entry, or writes a part of an
	 * entry's content.
	 *
	 * @param zipStream the archive being built
	 * @return false when there is nothing more to write; the archive is then finished
	 * @throws IOException if the content cannot be read or written
	 */
	protected abstract boolean writeNext(ZipOutputStream zipStream) throws IOException;

	@Override
	public int read() throws IOException {
		if (closed) {
			throw new IOException("Stream closed");
		}
		// A loop, because a writeNext step may leave the buffer empty when the compressor holds
		// the data back. After zip.finish, the loop still returns the trailing bytes that finish
		// wrote before it reports -1.
		while (readPos >= buffer.size()) {
			if (finished) {
				return -1;
			}
			// Safe only because every buffered byte has been read at this point.
			buffer.reset();
			readPos = 0;
			if (!writeNext(zip)) {
				zip.finish();
				finished = true;
			}
		}
		return buffer.byteAt(readPos++);
	}

	@Override
	public int available() {
		// Counts only bytes already compressed and buffered, never content that writeNext has yet
		// to produce.
		return closed ? 0 : buffer.size() - readPos;
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		zip.close();
	}

	/**
	 * Byte buffer with access to single bytes, so nothing has to be copied for reading.
	 */
	private static final class ZipBuffer extends ByteArrayOutputStream {

		ZipBuffer() {
			super(64 * 1024);
		}

		int byteAt(int index) {
			// Masking maps the signed byte to 0..255, so a stored -1 returns 255 and cannot be
			// mistaken for end of stream.
			return buf[index] & 0xFF;
		}
	}
}
