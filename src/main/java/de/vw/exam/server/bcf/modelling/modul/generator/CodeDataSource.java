/*
 * Serves a zip built from code metas as a javax.activation DataSource. The constructor keeps the
 * session id, the model access and its own copy of the ids. Each read goes through a new
 * CodeInputStream over those values. The content type is fixed, and writing is refused with an
 * IOException.
 */
package de.vw.exam.server.bcf.modelling.modul.generator;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.activation.DataSource;

/**
 * Read-only data source of the pCode zip: every {@link #getInputStream()} builds the zip anew from
 * the code metas, so the content is produced only when it is read.
 */
public class CodeDataSource implements DataSource {

	/**
	 * MIME type returned by getContentType for every instance.
	 */
	private static final String CONTENT_TYPE = "application/zip";

	private final String sessionId;
	private final IModelAPI modelAPI;
	private final Collection<Long> codeMetaIds;
	private final String name;

	/**
	 * @param sessionId
	 *            session the zip is read in
	 * @param modelAPI
	 *            model access used to read the code metas
	 * @param codeMetaIds
	 *            ids of the code metas to pack
	 * @param name
	 *            name of the data source
	 */
	public CodeDataSource(String sessionId, IModelAPI modelAPI, Collection<Long> codeMetaIds, String name) {
		this.sessionId = sessionId;
		this.modelAPI = modelAPI;
		// Copying into a new ArrayList means later changes to the caller's collection do not
		// change what is packed, and the unmodifiable wrapper makes attempts to change it through
		// this field throw; a null collection throws NullPointerException here.
		this.codeMetaIds = Collections.unmodifiableCollection(new ArrayList<Long>(codeMetaIds));
		this.name = name;
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Returns a new stream on every call, so two readers never share one stream's position.
		return new CodeInputStream(sessionId, modelAPI, codeMetaIds);
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * The zip is generated, so it cannot be written.
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new IOException("The pCode zip " + name + " is read-only.");
	}
}
