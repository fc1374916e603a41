/*
 * Holds shared flags and the names of the server's system user, circles and groups. The two flags
 * are read from system properties once, at class initialization, through Boolean.getBoolean. Only
 * the value 'true' (case ignored) turns a flag on, and setting a property later has no effect. The
 * import user's full name is derived from the user name and system domain by UserBaseUtil. The
 * system circle set keeps the order everyone, support and, like the group set, cannot be modified.
 */
package de.vw.exam.server.shared.common;

import de.vw.exam.shared.ws1.basetypes.devel.UserBaseUtil;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Settings and names the server's modules share.
 */
public final class ExamServerSharedConstants {

	/**
	 * Whether users are looked up in and synchronized with the directory server (LDAP); system
	 * property <code>exam.useLdap</code>, off by default.
	 */
	public static final boolean USE_LDAP = Boolean.getBoolean("exam.useLdap"); //$NON-NLS-1$

	/**
	 * Whether uploading attachments is refused (demo installations); system property
	 * <code>exam.demo</code>, off by default.
	 */
	public static final boolean BLOCK_UPLOAD_ATTACHMENT = Boolean.getBoolean("exam.demo"); //$NON-NLS-1$

	/** User name of the scheduled model import. */
	public static final String SCHEDULED_IMPORT_USER = "EXAMScheduledImport"; //$NON-NLS-1$

	/** Domain of the server's own users. */
	public static final String SYSTEM_DOMAIN = "SYSTEM"; //$NON-NLS-1$

	/** Full name of the user the scheduled model import runs as. */
	public static final String SCHEDULED_IMPORT_USER_FULL_NAME = UserBaseUtil.getFullName(SCHEDULED_IMPORT_USER,
			SYSTEM_DOMAIN);

	/** Circle of all users. */
	public static final String CIRCLE_EVERYONE = "everyone"; //$NON-NLS-1$

	/** Circle and group of the support. */
	public static final String SUPPORT = "support"; //$NON-NLS-1$

	/** The circles every model has; they cannot be deleted. */
	public static final Set<String> SYSTEM_CIRCLE_NAMES = Collections
			.unmodifiableSet(new LinkedHashSet<>(java.util.Arrays.asList(CIRCLE_EVERYONE, SUPPORT)));

	/** The groups every model has; they cannot be deleted. */
	public static final Set<String> SYSTEM_GROUP_NAMES = Collections.singleton(SUPPORT);

	private ExamServerSharedConstants() {
		// constants only
	}
}
