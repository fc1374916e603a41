/*
 * Formats authorization subjects as text. getFullName uses the login-with-domain form for users
 * and the plain name for groups and circles, and getSyslog builds a user's log line on top of it.
 */
package de.vw.exam.server.data.design.po.authorization.devel;

import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.shared.ws1.basetypes.devel.UserBaseUtil;

/** Names of authorization subjects for messages and logs. */
public final class UserUtil {

	private UserUtil() {
		// utility
	}

	/**
	 * @return the full name of the subject: for a user its login with domain, for a group or circle
	 *         its name
	 */
	public static String getFullName(final XmAuthUserGroupOrCirclePO subject) {
		if (subject instanceof XmAuthUserPO) {
			XmAuthUserPO user = (XmAuthUserPO) subject;
			return UserBaseUtil.getFullName(user.getName(), user.getDomain());
		}
		return subject.getName();
	}

	/** @return the user as written to the system log: login, real name and department */
	public static String getSyslog(final XmAuthUserPO user) {
		// Starts with the full name, then adds forename, last name and department, each only when
		// it is set. A user with all three gives the full name followed by "(forename lastname,
		// department)".
		StringBuilder sb = new StringBuilder(100).append(getFullName(user)).append(" (");
		if (user.getForeName() != null) {
			sb.append(user.getForeName()).append(' ');
		}
		if (user.getLastName() != null) {
			sb.append(user.getLastName());
		}
		if (user.getDepartment() != null) {
			sb.append(", ").append(user.getDepartment());
		}
		return sb.append(')').toString();
	}
}
