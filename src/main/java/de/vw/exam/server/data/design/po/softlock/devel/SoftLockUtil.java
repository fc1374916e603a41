/*
 * Answers expiry and ownership questions for soft locks by comparing stored times with the current
 * clock and comparing ids.
 */
package de.vw.exam.server.data.design.po.softlock.devel;

import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;

/** Expiry and ownership of soft locks. */
public final class SoftLockUtil {

	/** How long a soft lock lasts after it was set or extended: 30 minutes. */
	public static final long LOCK_DURATION_MS = 30L * 60L * 1000L;

	private SoftLockUtil() {
		// utility
	}

	/** @return whether a lock extended at the given time (ms) has expired by now */
	public static boolean isExpired(final long extendedAt) {
		// A lock extended at t expires at t + 1,800,000 ms and counts as expired at exactly that
		// instant.
		return extendedAt + LOCK_DURATION_MS <= System.currentTimeMillis();
	}

	/** @return when the lock expires (ms) */
	public static long getExpirationTime(final XmSoftLockPO lock) {
		return lock.getExtendedAt() + LOCK_DURATION_MS;
	}

	/** @return whether the lock is held by the given client process of the given user */
	public static boolean isSoftLockOfUser(final XmSoftLockPO lock, final String clientProcessUuid, final int userId) {
		// A null process id never matches, even when the lock's own process id is also null.
		return lock.getUserId() == userId && clientProcessUuid != null
				&& clientProcessUuid.equals(lock.getClientProcessUuid());
	}
}
