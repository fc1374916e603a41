/*
 * One zip entry for AbstractZippedStreamFromDataSource, adding a modification time to a named
 * input stream source.
 */
package de.vw.exam.shared.common.util.datatypes;

import java.io.InputStream;

/**
 * One entry of a zip stream built by {@link AbstractZippedStreamFromDataSource}: the path of the
 * entry inside the zip, its modification time and its content.
 */
public class ZippedStreamDataSource extends InputStreamDataSource {

	private final long lastModified;

	/**
	 * @param fileName path of the entry inside the zip, with '/' as separator
	 * @param lastModified modification time in milliseconds since the epoch
	 * @param content the content; it is closed once it has been written to the zip
	 */
	public ZippedStreamDataSource(String fileName, long lastModified, InputStream content) {
		// The file name becomes the data source name, which the zip writer uses both as the entry
		// name and in lastFileName.
		super(content, fileName);
		this.lastModified = lastModified;
	}

	/**
	 * @return modification time in milliseconds since the epoch
	 */
	public long getLastModified() {
		return lastModified;
	}
}
