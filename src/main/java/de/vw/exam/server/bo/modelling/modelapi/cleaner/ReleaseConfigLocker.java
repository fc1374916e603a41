/*
 * Holds the system property name and the default for the KSU age of release configurations, and
 * reads the value in effect.
 */
package de.vw.exam.server.bo.modelling.modelapi.cleaner;

import de.vw.exam.server.bo.modelling.modelapi.api.LogCode;
import de.vw.exam.server.shared.common.PropertyUtil;
import de.vw.exam.server.shared.common.log.ExamLogger;

/**
 * Locking of release configurations: a release configuration older than the KSU age (the time
 * the results of a release must stay reproducible) must not be unlocked any more.
 */
public final class ReleaseConfigLocker {

	/** System property holding the KSU age of release configurations in milliseconds. */
	public static final String PROPERTY_KSU_AGE_RELEASE_CONFIG = "de.vw.exam.server.modelling.ksuAgeReleaseConfig"; //$NON-NLS-1$

	/** Default KSU age: 90 days. */
	public static final long DEFAULT_KSU_AGE_RELEASE_CONFIG = 90L * 24L * 3600L * 1000L;

	/**
	 * Handed to PropertyUtil together with the WARN_MODELAPI code when the property is read.
	 */
	private static final ExamLogger LOGGER = ExamLogger.getLogger(ReleaseConfigLocker.class);

	private ReleaseConfigLocker() {
		// static helper
	}

	/**
	 * @return the KSU age of release configurations in milliseconds (system property
	 *         {@value #PROPERTY_KSU_AGE_RELEASE_CONFIG}, 90 days if not set)
	 */
	public static long getPropertyKSUAgeReleaseConfig() {
		long age = PropertyUtil.getSystemProperty(PROPERTY_KSU_AGE_RELEASE_CONFIG, DEFAULT_KSU_AGE_RELEASE_CONFIG, LOGGER,
				LogCode.WARN_MODELAPI);
		// A negative setting falls back to the default of 90 days, that is 90 * 24 * 3600 * 1000 =
		// 7,776,000,000 ms, while zero is kept as given.
		return age < 0 ? DEFAULT_KSU_AGE_RELEASE_CONFIG : age;
	}
}
