package de.vw.exam.server.shared.common.problem;

/**
 * What the generator tells about one of its actions (the generator deployment implements it).
 */
public interface IActionMetadata {

	/**
	 * @return heading of the problems of the action
	 */
	String getHeading();

	/**
	 * @return where the problems of the action can be solved
	 */
	String getCanBeSolvedAt();
}
