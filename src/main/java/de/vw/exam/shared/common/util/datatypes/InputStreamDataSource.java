/*
 * Wraps one already opened input stream as a read-only activation data source with a fixed binary
 * content type and an optional name. Readers get the stream itself, never a copy, so whoever reads
 * first consumes it.
 */
package de.vw.exam.shared.common.util.datatypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only {@link DataSource} over an input stream, so that a stream can be handed on unread in
 * a {@link javax.activation.DataHandler}. The stream is read once: every call of
 * {@link #getInputStream()} returns the same stream.
 */
public class InputStreamDataSource implements DataSource {

	/**
	 * Content type of the data.
	 */
	public static final String CONTENT_TYPE = "application/octet-stream";

	private final InputStream inputStream;

	private final String name;

	/**
	 * @param inputStream the data
	 */
	public InputStreamDataSource(InputStream inputStream) {
		// Public instances carry an empty name; only subclasses set a real one.
		this(inputStream, "");
	}

	/**
	 * @param inputStream the data
	 * @param name the name of the data, for example a file name
	 */
	protected InputStreamDataSource(InputStream inputStream, String name) {
		this.inputStream = inputStream;
		this.name = name;
	}

	@Override
	public InputStream getInputStream() {
		// The same instance on every call, so a second reader continues where the first stopped.
		return inputStream;
	}

	/**
	 * A stream source cannot be written.
	 *
	 * @throws IOException always
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		// The message includes the name, so the failing source can be told apart when it has one.
		throw new IOException("The data source " + name + " is read-only");
	}

	@Override
	public String getContentType() {
		// Always the generic binary type, whatever the stream holds.
		return CONTENT_TYPE;
	}

	@Override
	public String getName() {
		return name;
	}
}
