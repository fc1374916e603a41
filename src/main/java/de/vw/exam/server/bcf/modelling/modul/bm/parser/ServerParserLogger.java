/*
 * Adapts the shared ParserLogger interface to ExamLogger, tagging every message with the
 * BASE_MODUL_BM log code under a logger named for the given parser class.
 */
package de.vw.exam.server.bcf.modelling.modul.bm.parser;

import de.vw.exam.server.bcf.modelling.util.LogCode;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.bm.ParserLogger;

public class ServerParserLogger implements ParserLogger {

	private ExamLogger logger;

	public ServerParserLogger(Class<?> parserCls) {
		logger = ExamLogger.getLogger(parserCls);
	}

	@Override
	public void error(String msg) {
		// Passes null as the exception because this overload carries no cause.
		this.logger.error(LogCode.BASE_MODUL_BM, null, msg);
	}

	@Override
	public void error(String msg, Exception e) {
		this.logger.error(LogCode.BASE_MODUL_BM, e, msg);
	}

	public void info(String msg) {
		this.logger.info(LogCode.BASE_MODUL_BM, msg);
	}

}
