/*
 * Builds the string ids under which generator action and problem metadata are keyed, joining the
 * numeric parts with an underscore.
 */
package de.vw.exam.server.shared.common.problem;

/**
 * Ids of the metadata the generator has for its actions and for the problems it reports.
 */
public final class GeneratorMetadataUtil {

	/** Separator of the parts of a metadata id. */
	public static final char SEPARATOR = '_';

	private GeneratorMetadataUtil() {
		// static access only
	}

	/**
	 * @param subGeneratorId
	 *            the sub generator
	 * @param actionId
	 *            its action
	 * @param messageId
	 *            the problem message of the action, negative for the action itself
	 * @return the id of the action's or problem's metadata, e.g. <code>1_20_3</code>
	 */
	public static String assembleActionOrProblemMetadataID(final short subGeneratorId, final int actionId,
			final int messageId) {
		final StringBuilder b = new StringBuilder().append(subGeneratorId).append(SEPARATOR).append(actionId);
		// A negative message id leaves the third part off: (1, 20, 3) gives "1_20_3" and (1, 20,
		// -1) gives "1_20"; zero counts as a message.
		if (messageId >= 0) {
			b.append(SEPARATOR).append(messageId);
		}
		return b.toString();
	}
}
