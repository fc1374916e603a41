package de.vw.exam.server.bcf.modelling.modul.generator;

import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.common.util.LogJNDIExceptionOnce;
import de.vw.exam.server.generator.base.api.local.RebuildAllHostLocal;
import de.vw.exam.server.shared.common.log.ExamLogger;

/**
 * To be used when triggering the rebuild of a an entire Model in the Host Generator.
 * 
 *
 */
public class RebuildAllHostProvider {
	private static final ExamLogger LOGGER = ExamLogger.getLogger(RebuildAllHostProvider.class);
	/**
	 * One shared fetcher for the global JNDI name. Lookup failures are reported under
	 * ERR_MODUL_GENERATOR_NOT_AVAILABLE.
	 */
	private static final LogJNDIExceptionOnce<RebuildAllHostLocal> FETCHER = new LogJNDIExceptionOnce<>(
			"java:global/exam/RebuildAllHostLocal", LOGGER, LogCode.ERR_MODUL_GENERATOR_NOT_AVAILABLE, null);

	/**
	 * Only static access is intended; no instances are created.
	 */
	private RebuildAllHostProvider() {
		// never
	}

	/**
	 * @return un facade Local
	 */
	public static RebuildAllHostLocal getRebuildAllHostLocal() {
		return FETCHER.lookup(false);
	}
}
