/*
 * Packs a session id and a model id into one string and takes it apart again, so that one value
 * names both the session and the model of a call. create is the only producer; getModelName and
 * getSessionId both split at the last separator, so every string create returns splits back into
 * its two inputs, and a plain model id gives itself as model and null as session.
 */
package de.vw.exam.server.shared.common;

/**
 * The "session id with model" string that the clients pass as session id: the random session id
 * and the id of the model it works on, joined as <code>sessionId@modelId</code>. Calls that work
 * on a model without a session (administration, timers) pass the plain model id, which has no
 * separator.
 */
public final class ModelAndSessionId {

	/** Separator between session id and model id. */
	public static final char SEPARATOR = '@';

	private ModelAndSessionId() {
		// static helper
	}

	/**
	 * Joins a session id and a model id.
	 *
	 * @param sessionId
	 *            the random session id, may be <code>null</code> for "no session"
	 * @param modelName
	 *            the model id
	 * @return the session id with model, or the plain model id if there is no session
	 */
	public static String create(final String sessionId, final String modelName) {
		// The model id must be free of the separator because reading splits at the last one: model
		// "a@b" joined to session "s" would read back as model "b" and session "s@a".
		if (modelName == null || modelName.indexOf(SEPARATOR) >= 0) {
			throw new IllegalArgumentException("Invalid model id: " + modelName);
		}
		// An empty session id counts as none: create("", "m") gives "m", not "@m".
		if (sessionId == null || sessionId.isEmpty()) {
			return modelName;
		}
		return sessionId + SEPARATOR + modelName;
	}

	/**
	 * @param sessionIdWithModel
	 *            a session id with model or a plain model id
	 * @return the model id
	 */
	public static String getModelName(final String sessionIdWithModel) {
		if (sessionIdWithModel == null) {
			throw new IllegalArgumentException("No model id given");
		}
		// Splitting at the last separator keeps a session id that itself contains one whole:
		// "x@y@m" gives model "m" and session "x@y".
		final int pos = sessionIdWithModel.lastIndexOf(SEPARATOR);
		return pos < 0 ? sessionIdWithModel : sessionIdWithModel.substring(pos + 1);
	}

	/**
	 * @param sessionIdWithModel
	 *            a session id with model or a plain model id
	 * @return the session id, <code>null</code> for a plain model id
	 */
	public static String getSessionId(final String sessionIdWithModel) {
		if (sessionIdWithModel == null) {
			return null;
		}
		final int pos = sessionIdWithModel.lastIndexOf(SEPARATOR);
		return pos < 0 ? null : sessionIdWithModel.substring(0, pos);
	}
}
