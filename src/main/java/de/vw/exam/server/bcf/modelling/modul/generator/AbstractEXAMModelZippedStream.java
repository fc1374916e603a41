package de.vw.exam.server.bcf.modelling.modul.generator;

import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.datatypes.AbstractZippedStream;
import de.vw.exam.shared.common.util.datatypes.AbstractZippedStreamFromDataSource;

import java.io.IOException;

/**
 * {@link AbstractZippedStreamFromDataSource} - with tracing specific for our application
 */
public abstract class AbstractEXAMModelZippedStream extends AbstractZippedStreamFromDataSource {
	/**
	 * The session ID.
	 */
	@SuppressWarnings("squid:S2158")
	protected String sessionId;

	/**
	 * The {@link IModelAPI}
	 */
	protected IModelAPI modelAPI;

	/**
	 * Log shortcut.
	 */
	protected static final ExamLogger LOGGER = ExamLogger.getLogger(AbstractZippedStream.class);

	/**
	 * {@link System#currentTimeMillis()} at generator start.
	 */
	protected final long startTimeInMillis;

	/**
	 * The caller context of the call that created the stream: the stream is read after that call
	 * has returned, and its reads run in that context.
	 */
	private final CallerContext.State callerState = CallerContext.save();

	/**
	 * Standard Constructor.
	 *
	 * @param sessionID session ID to be used
	 * @param modelAPI the {@link IModelAPI}
	 */
	public AbstractEXAMModelZippedStream(String sessionID, IModelAPI modelAPI) {
		this.sessionId = sessionID;
		this.modelAPI =modelAPI;
		// Taken once at construction; it is the start point for the read-duration log on close.
		this.startTimeInMillis = System.currentTimeMillis();
	}

	@Override
	public int read() throws IOException {
		CallerContext.State readerState = CallerContext.save();
		CallerContext.restore(callerState);
		try {
			return super.read();
		} catch (IOException | RuntimeException e) {
			// Logs the last file name the superclass kept before the failure, then rethrows the
			// same exception, so callers still see it and the log shows where compression stopped.
			LOGGER.error(LogCode.ERR_MODUL_GENERATOR, e, "CodeSync: Error compressing and streaming generated code. Last file processed: %s", lastFileName);
			throw e; // rethrow exception
		} finally {
			CallerContext.restore(readerState);
		}
	}

	@Override
	public void close() throws IOException {
		// The superclass is closed first, so its streams are released before the duration is
		// logged and the session's entity manager is closed.
		super.close();
		ExamLogger.threadActivityLog(getClass().getSimpleName(), "read", startTimeInMillis);

		// close EM
		// TODO this might not belong here, because this is neither the original creator of the EM nor the owner of the session id

		ExamEntityManagerProvider.getInstance(sessionId).closeEntityManager();

	}
}
