/*
 * Creates temporary files and deletes released ones. Files whose deletion failed are kept in a
 * shared set that every later release retries, and they are also registered for deletion at JVM
 * exit.
 */
package de.vw.exam.shared.common.util;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Temporary files of the server: created in the JVM's temporary directory, and deleted once their
 * user releases them. A file that cannot be deleted yet (for example because a stream on it is
 * still open) is retried on each later release and, at the latest, when the JVM exits.
 */
public final class TempFileUtil {

	private static final String PREFIX = "exam";

	private static final String SUFFIX = ".tmp";

	/**
	 * Files released whose deletion failed so far.
	 */
	private static final Set<File> PENDING = ConcurrentHashMap.newKeySet();

	private TempFileUtil() {
		// static methods only
	}

	/**
	 * @return a new, empty temporary file; the caller releases it with {@link #setFileToDelete(File)}
	 * @throws IOException if the file cannot be created
	 */
	public static File getTempFile() throws IOException {
		return File.createTempFile(PREFIX, SUFFIX);
	}

	/**
	 * Releases a temporary file: deletes it now if possible, otherwise as soon as possible. Null is
	 * ignored, so callers may release files that were never created.
	 */
	public static void setFileToDelete(File file) {
		if (file != null && !delete(file)) {
			PENDING.add(file);
			file.deleteOnExit();
		}
		// Runs on every release, null included, so pending files are retried even when no new file
		// is given.
		retryPending();
	}

	private static void retryPending() {
		for (Iterator<File> it = PENDING.iterator(); it.hasNext();) {
			if (delete(it.next())) {
				it.remove();
			}
		}
	}

	private static boolean delete(File file) {
		// A file that is already gone counts as deleted, so it leaves the pending set.
		return file.delete() || !file.exists();
	}
}
