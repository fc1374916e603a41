/*
 * Drives AbstractZippedStreamFromDataSource through Zipped, which hands out ZippedStreamDataSource
 * items from a queue until it is empty, and reads the bytes back with ZipInputStream. The tests
 * check that names, content and times come through, that each source's stream is closed after it
 * is consumed or when the zip stream is closed early, and that a read failure of a source passes
 * through with lastFileName recorded.
 */
package de.vw.exam.shared.common.util.datatypes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/**
 * The zip stream the generator hands out: entries built while the stream is read.
 */
class DatatypesRulesTest {

	/** remembers whether it was closed */
	private static final class Content extends ByteArrayInputStream {
		/**
		 * Set by close so the test can check that the zip stream closed the content; the bytes
		 * stay readable.
		 */
		boolean closed;

		Content(byte[] data) {
			super(data);
		}

		@Override
		public void close() {
			closed = true;
		}
	}

	private static final class Zipped extends AbstractZippedStreamFromDataSource {
		/**
		 * Sources in the order passed to the constructor.
		 */
		final Deque<ZippedStreamDataSource> sources;

		Zipped(ZippedStreamDataSource... sources) {
			this.sources = new ArrayDeque<>(Arrays.asList(sources));
		}

		@Override
		protected ZippedStreamDataSource getNextDataSource() {
			// poll returns null once the queue is empty, which ends the archive.
			return sources.poll();
		}
	}

	@Test
	void entriesAreStreamedWithTheirContentAndClosed() throws Exception {
		// An odd length of 200 KiB plus 17 bytes, filled from a fixed seed so the data is the same
		// on every run.
		byte[] big = new byte[200 * 1024 + 17];
		new Random(3).nextBytes(big);
		Content first = new Content(big);
		Content second = new Content(new byte[0]);
		// A multiple of 2000 ms, which zip's two-second DOS time field can hold exactly.
		long time = 1_400_000_000_000L;
		List<String> names = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new Zipped(new ZippedStreamDataSource("dir/a.py", time, first),
				new ZippedStreamDataSource("dir/empty.py", time, second), new ZippedStreamDataSource("dir/", time, null)))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				names.add(entry.getName());
				byte[] data = zip.readAllBytes();
				if (entry.getName().equals("dir/a.py")) {
					assertArrayEquals(big, data);
					assertEquals(time, entry.getTime());
				} else {
					assertEquals(0, data.length);
				}
			}
		}
		assertEquals(Arrays.asList("dir/a.py", "dir/empty.py", "dir/"), names);
		// Both contents were closed once they had been read to their end.
		assertTrue(first.closed && second.closed);

		// an empty archive is still a valid zip
		try (ZipInputStream zip = new ZipInputStream(new Zipped())) {
			assertNull(zip.getNextEntry());
		}
	}

	@Test
	void closingEarlyClosesTheCurrentContent() throws Exception {
		// Large enough that reading 10 bytes leaves the entry unfinished when close is called.
		Content content = new Content(new byte[300 * 1024]);
		Zipped zipped = new Zipped(new ZippedStreamDataSource("a", 0, content));
		assertTrue(zipped.read(new byte[10]) > 0);
		zipped.close();
		assertTrue(content.closed);
		// Reading after close throws IOException.
		assertThrows(IOException.class, zipped::read);

		InputStream failing = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("disk");
			}
		};
		Zipped broken = new Zipped(new ZippedStreamDataSource("b", 0, failing));
		// The source's IOException arrives unchanged, message included, and lastFileName names the
		// entry that was being written.
		IOException e = assertThrows(IOException.class, () -> broken.readAllBytes());
		assertEquals("disk", e.getMessage());
		assertEquals("b", broken.lastFileName);
	}
}
