package de.vw.exam.server.shared.common.problem;

/**
 * What the generator tells about a kind of problem it reports (the generator deployment
 * implements it).
 */
public interface IProblemMetadata {

	/**
	 * @return the id, see {@link GeneratorMetadataUtil#assembleActionOrProblemMetadataID}
	 */
	String getProblemMetadataID();

	/**
	 * @return the action whose problem it is
	 */
	IActionMetadata getActionMetadata();

	/**
	 * @return number of arguments of the message
	 */
	int getArgumentCount();

	/**
	 * @return the message, with placeholders for the arguments
	 */
	String getMessageTemplate();

	/**
	 * @return how severe the problem is
	 */
	String getSeverity();
}
