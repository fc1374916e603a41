package de.vw.exam.shared.common.bm;

/**
 * Receives the problems a bus-description parser meets while reading its files. The parsers log
 * and go on wherever the rest of the file can still be read.
 */
public interface ParserLogger {

	/**
	 * @param msg
	 *            what went wrong
	 */
	void error(String msg);

	/**
	 * @param msg
	 *            what went wrong
	 * @param e
	 *            the cause
	 */
	void error(String msg, Exception e);
}
