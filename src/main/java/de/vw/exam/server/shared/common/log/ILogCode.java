package de.vw.exam.server.shared.common.log;

/**
 * A code that identifies a kind of log entry; every entry written by {@link ExamLogger} starts
 * with its code.
 */
public interface ILogCode {

	/**
	 * @return the code, e.g. <code>MOF0104</code>
	 */
	String code();
}
