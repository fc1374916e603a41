/*
 * Keeps the per-thread call context as one immutable State that every setter replaces as a whole
 * instead of changing it. Because a State never changes once built, save can hand out the current
 * object itself and restore can put it back after nested calls have set other states. Session
 * setters clear the model configuration and pickers, while configuration setters keep the session
 * and rebuild the picker map, so within a call the configuration has to be set after the session.
 */
package de.vw.exam.server.shared.common.callercontext;

import de.vw.exam.server.shared.common.ModelAndSessionId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the current call works on, bound to the thread that runs it: the session id with model,
 * the model, the current model configuration and its version pickers (one per model domain, plus
 * the non-versioned picker, whose domain is <code>null</code>).
 * <p>
 * {@code CreateCurrentEntityManagerInterceptor} sets session and model when a bean call starts
 * and restores the caller's context when it ends ({@link #save()}, {@link #restore(State)});
 * {@code SessionInterceptor} sets the model configuration of the session.
 */
public final class CallerContext {

	/**
	 * The context of one thread. Unmodifiable snapshots of it are handed out by {@link #save()}.
	 */
	public static final class State {

		private final String sessionIdWithModel;

		private final Long modelConfigurationId;

		private final String modelConfigurationName;

		private final String modelConfigurationUUID;

		/** domain id (null for the non-versioned picker) to picker, in order of addition */
		private final Map<Long, VersionPicker> pickers;

		/**
		 * Stores the map as given; every caller passes an unmodifiable map, which keeps a State
		 * unchangeable.
		 */
		State(final String aSessionIdWithModel, final Long aConfigId, final String aConfigName,
				final String aConfigUUID, final Map<Long, VersionPicker> somePickers) {
			this.sessionIdWithModel = aSessionIdWithModel;
			this.modelConfigurationId = aConfigId;
			this.modelConfigurationName = aConfigName;
			this.modelConfigurationUUID = aConfigUUID;
			this.pickers = somePickers;
		}

		/**
		 * @return the session id with model of the state, may be <code>null</code>
		 */
		public String getSessionIdWithModel() {
			return this.sessionIdWithModel;
		}
	}

	/**
	 * Shared starting state of every thread: no session, no configuration and no pickers.
	 */
	private static final State EMPTY = new State(null, null, null, null, Collections.<Long, VersionPicker> emptyMap());

	/**
	 * A thread that never set a context, or whose context was removed, reads EMPTY.
	 */
	private static final ThreadLocal<State> CURRENT = ThreadLocal.withInitial(() -> EMPTY);

	private CallerContext() {
		// static access only
	}

	/**
	 * @return the context of the current thread, to be given back to {@link #restore(State)}
	 */
	public static State save() {
		// Returns the State itself rather than a copy, which is enough because no setter changes a
		// State.
		return CURRENT.get();
	}

	/**
	 * Makes a saved context the current one again.
	 *
	 * @param state
	 *            a context from {@link #save()}
	 */
	public static void restore(final State state) {
		// Restoring the empty state removes the thread's value instead of storing EMPTY, so
		// nothing stays behind on a pooled thread; a later get yields EMPTY again.
		if (state == null || state == EMPTY) {
			CURRENT.remove();
		} else {
			CURRENT.set(state);
		}
	}

	/**
	 * Starts a context for a session (or a plain model): no model configuration, no pickers.
	 *
	 * @param sessionIdWithModel
	 *            session id with model, or a plain model id
	 */
	public static void setCurrentSessionIdWithModel(final String sessionIdWithModel) {
		// Called only for its check: a null argument throws IllegalArgumentException before the
		// state is touched.
		ModelAndSessionId.getModelName(sessionIdWithModel);
		// A new session or model starts without configuration and pickers.
		CURRENT.set(new State(sessionIdWithModel, null, null, null, Collections.<Long, VersionPicker> emptyMap()));
	}

	/**
	 * Starts a context for a new session.
	 *
	 * @param sessionId
	 *            the random session id
	 * @param modelName
	 *            the model
	 */
	public static void setCurrentSessionIdAndModelName(final String sessionId, final String modelName) {
		// create rejects a null model or one containing the separator, and a null or empty session
		// id gives the plain model id.
		setCurrentSessionIdWithModel(ModelAndSessionId.create(sessionId, modelName));
	}

	/**
	 * @return the session id with model of the current call
	 * @throws IllegalStateException
	 *             if the thread runs no call for a session or model
	 */
	public static String getSessionIdWithModel() {
		// Throws rather than returning null, so code that may run outside a call asks
		// hasSessionIdWithModel first.
		final String result = CURRENT.get().sessionIdWithModel;
		if (result == null) {
			throw new IllegalStateException("No session or model bound to the current call"); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * @return the session id with model of the current call
	 * @throws IllegalStateException
	 *             if the thread runs no call for a session or model
	 */
	public static String getCurrentSessionIdWithModel() {
		// Same result and exception as getSessionIdWithModel.
		return getSessionIdWithModel();
	}

	/**
	 * @return whether the thread runs a call for a session or model
	 */
	public static boolean hasSessionIdWithModel() {
		return CURRENT.get().sessionIdWithModel != null;
	}

	/**
	 * @return the model of the current call
	 */
	public static String getCurrentModelName() {
		// For "s1@m1" this gives "m1", and for a plain "m1" also "m1".
		return ModelAndSessionId.getModelName(getSessionIdWithModel());
	}

	/**
	 * Sets the current model configuration and its pickers.
	 *
	 * @param configId
	 *            id of the model configuration
	 * @param configName
	 *            its name
	 * @param configUUID
	 *            its UUID
	 * @param versionPickers
	 *            its pickers
	 */
	public static void setCurrentModelConfiguration(final Long configId, final String configName,
			final String configUUID, final Collection<VersionPicker> versionPickers) {
		final State s = CURRENT.get();
		// The session stays; configuration and pickers are replaced together.
		CURRENT.set(new State(s.sessionIdWithModel, configId, configName, configUUID, toMap(versionPickers)));
	}

	/**
	 * Replaces the pickers of the current model configuration.
	 *
	 * @param versionPickers
	 *            the new pickers
	 */
	public static void setVersionPickers(final Collection<VersionPicker> versionPickers) {
		final State s = CURRENT.get();
		CURRENT.set(new State(s.sessionIdWithModel, s.modelConfigurationId, s.modelConfigurationName,
				s.modelConfigurationUUID, toMap(versionPickers)));
	}

	/**
	 * Adds a picker; a picker of the same domain is replaced.
	 *
	 * @param picker
	 *            the picker
	 */
	public static void addVersionPicker(final VersionPicker picker) {
		final State s = CURRENT.get();
		// Works on a copy, since the map of the current State must stay unchanged for anyone
		// holding that State from save.
		final Map<Long, VersionPicker> pickers = new LinkedHashMap<>(s.pickers);
		// Removing before putting moves a replaced picker to the end: with domains 1, 2 and null,
		// adding a picker for 1 gives the order 2, null, 1, where put alone would keep 1 first.
		pickers.remove(picker.getDomainId());
		pickers.put(picker.getDomainId(), picker);
		CURRENT.set(new State(s.sessionIdWithModel, s.modelConfigurationId, s.modelConfigurationName,
				s.modelConfigurationUUID, Collections.unmodifiableMap(pickers)));
	}

	/**
	 * Forgets the current model configuration and its pickers; the session stays.
	 */
	public static void clearCurrentModelConfigurationAndPickers() {
		setCurrentModelConfiguration(null, null, null, Collections.<VersionPicker> emptyList());
	}

	/**
	 * @return id of the current model configuration, <code>null</code> if there is none
	 */
	public static Long getCurrentModelConfigurationId() {
		return CURRENT.get().modelConfigurationId;
	}

	/**
	 * @return name of the current model configuration, <code>null</code> if there is none
	 */
	public static String getCurrentModelConfigurationName() {
		return CURRENT.get().modelConfigurationName;
	}

	/**
	 * @return UUID of the current model configuration, <code>null</code> if there is none
	 */
	public static String getCurrentModelConfigurationUUID() {
		return CURRENT.get().modelConfigurationUUID;
	}

	/**
	 * @return the pickers of the current model configuration
	 */
	public static List<VersionPicker> getVersionPickers() {
		// Returns a new list in order of addition, which the caller may change.
		return new ArrayList<>(CURRENT.get().pickers.values());
	}

	/**
	 * @return ids of the pickers of the current model configuration
	 */
	public static List<Long> getCurrentPickerIDs() {
		final Collection<VersionPicker> pickers = CURRENT.get().pickers.values();
		final List<Long> result = new ArrayList<>(pickers.size());
		for (final VersionPicker picker : pickers) {
			// Same order as getVersionPickers.
			result.add(Long.valueOf(picker.getId()));
		}
		return result;
	}

	/**
	 * @param domainId
	 *            a model domain, <code>null</code> for the non-versioned picker
	 * @return the picker through which the caller sees the domain, <code>null</code> if the
	 *         current configuration does not contain the domain
	 */
	public static VersionPicker getVersionPickerForDomain(final Long domainId) {
		// The null key is allowed and stands for the non-versioned picker; the empty map of a
		// fresh state gives null for every key.
		return CURRENT.get().pickers.get(domainId);
	}

	/**
	 * @param domainId
	 *            a model domain
	 * @return whether the caller may change elements of the domain
	 */
	public static boolean isVersionPickerForDomainWritable(final Long domainId) {
		final VersionPicker picker = getVersionPickerForDomain(domainId);
		// A domain without a picker counts as not writable.
		return picker != null && picker.isWritable();
	}

	private static Map<Long, VersionPicker> toMap(final Collection<VersionPicker> versionPickers) {
		final Map<Long, VersionPicker> result = new LinkedHashMap<>();
		// A null collection gives an empty map.
		if (versionPickers != null) {
			for (final VersionPicker picker : versionPickers) {
				// For duplicate domains the last picker wins and takes the last position, as in
				// addVersionPicker.
				result.remove(picker.getDomainId());
				result.put(picker.getDomainId(), picker);
			}
		}
		return Collections.unmodifiableMap(result);
	}
}
