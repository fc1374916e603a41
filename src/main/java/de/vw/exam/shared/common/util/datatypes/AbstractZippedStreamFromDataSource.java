/*
 * Turns a sequence of entry sources into zip entries, one small step per writeNext call: open the
 * next entry, copy one chunk of the open entry's stream, or close that entry. The field current
 * carries the open stream from one call to the next, so calls must come in order on one instance.
 * close releases a stream left open when writing stops midway.
 */
package de.vw.exam.shared.common.util.datatypes;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A streamed zip archive whose entries come one after another from
 * {@link #getNextDataSource()}. The content of each entry is copied in chunks and its stream is
 * closed when it is exhausted, or when this stream is closed early.
 */
public abstract class AbstractZippedStreamFromDataSource extends AbstractZippedStream {

	/**
	 * At most 65536 bytes are copied per writeNext call.
	 */
	private static final int CHUNK_SIZE = 64 * 1024;

	/**
	 * Name of the entry written last (or being written), for error messages; null before the first.
	 */
	protected String lastFileName;

	private final byte[] chunk = new byte[CHUNK_SIZE];

	/**
	 * Content of the entry being written; null between entries.
	 */
	private InputStream current;

	/**
	 * @return the next entry of the archive, or null when there is none left
	 * @throws IOException if the next entry cannot be provided
	 */
	protected abstract ZippedStreamDataSource getNextDataSource() throws IOException;

	@Override
	protected boolean writeNext(ZipOutputStream zipStream) throws IOException {
		// With no stream open, the call begins the next entry. It returns false only when
		// getNextDataSource has none left.
		if (current == null) {
			ZippedStreamDataSource dataSource = getNextDataSource();
			if (dataSource == null) {
				return false;
			}
			// Set before putNextEntry, so a failure there or while copying is reported for this
			// entry.
			lastFileName = dataSource.getName();
			ZipEntry entry = new ZipEntry(dataSource.getName());
			entry.setTime(dataSource.getLastModified());
			zipStream.putNextEntry(entry);
			current = dataSource.getInputStream();
			// A source without content yields an empty entry, closed at once. current stays null,
			// so the next call fetches the following source.
			if (current == null) {
				zipStream.closeEntry();
			}
			return true;
		}
		// A result of -1 ends the entry. The zip entry is closed before the source stream, so the
		// entry is complete even if closing the stream fails.
		int n = current.read(chunk);
		if (n < 0) {
			zipStream.closeEntry();
			closeCurrent();
		} else {
			zipStream.write(chunk, 0, n);
		}
		return true;
	}

	private void closeCurrent() throws IOException {
		InputStream in = current;
		// Cleared before closing, so a close that throws is not tried again by close().
		current = null;
		if (in != null) {
			in.close();
		}
	}

	@Override
	public void close() throws IOException {
		// The finally block closes the zip output even when closing the open entry stream throws.
		try {
			closeCurrent();
		} finally {
			super.close();
		}
	}
}
