/*
 * Collects the numeric ids out of authorization objects. Users, groups and circles are keyed by
 * Integer ids, while model domains and elements are keyed by Long. The set methods loop over a
 * collection and add one id per object. As a result duplicates collapse and order is not kept, an
 * empty collection gives an empty set, and a null collection fails with a NullPointerException.
 */
package de.vw.exam.server.data.design.po;

import de.vw.exam.server.data.design.po.authorization.XmAuthRelAdmin2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2ElementPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Ids of authorization objects: users, groups, circles and their relations. */
public final class IdUtilAuthPO {

	private IdUtilAuthPO() {
		// utility
	}

	/** @return the id of the user, group or circle */
	public static Integer asPO(final XmAuthUserGroupOrCirclePO subject) {
		// Boxes the primitive id so it can go into sets and maps keyed by Integer.
		return Integer.valueOf(subject.getId());
	}

	/** @return the XML id of the user, group or circle */
	public static String asXML(final XmAuthUserGroupOrCirclePO subject) {
		// The XML id is made by IdUtilAuth rather than the element IdUtil, as these ids are
		// Integers.
		return IdUtilAuth.asXML(Integer.valueOf(subject.getId()));
	}

	/** @return the ids of the users, groups or circles */
	public static Set<Integer> idAsPOSet1(final Collection<? extends XmAuthUserGroupOrCirclePO> subjects) {
		Set<Integer> result = new HashSet<>();
		for (XmAuthUserGroupOrCirclePO subject : subjects) {
			// Reuses asPO, so every entry of the set is the boxed id.
			result.add(asPO(subject));
		}
		return result;
	}

	/** @return the member (user or group) of the membership */
	public static Integer fromAsPO(final XmAuthRelUser2GroupPO membership) {
		// The membership's composite key holds both ends; the "from" end is the member.
		return Integer.valueOf(membership.getId().getFromId());
	}

	/** @return the group or circle of the membership */
	public static Integer toAsPO(final XmAuthRelUser2GroupPO membership) {
		// The "to" end of the same key is the group or circle that was joined.
		return Integer.valueOf(membership.getId().getToId());
	}

	/** @return the administrating user or group */
	public static Integer fromAsPO(final XmAuthRelAdmin2GroupPO administration) {
		// In an administration relation the "from" end is the user or group that administers.
		return Integer.valueOf(administration.getId().getFromId());
	}

	/** @return the members of the memberships */
	public static Set<Integer> fromIdAsPOSet1(final Collection<XmAuthRelUser2GroupPO> memberships) {
		Set<Integer> result = new HashSet<>();
		for (XmAuthRelUser2GroupPO membership : memberships) {
			// A member with memberships in several groups is added once.
			result.add(fromAsPO(membership));
		}
		return result;
	}

	/** @return the groups and circles of the memberships */
	public static Set<Integer> toIdAsPOSet1(final Collection<XmAuthRelUser2GroupPO> memberships) {
		Set<Integer> result = new HashSet<>();
		for (XmAuthRelUser2GroupPO membership : memberships) {
			result.add(toAsPO(membership));
		}
		return result;
	}

	/** @return the administrated groups and circles */
	public static Set<Integer> adminRelToIdAsPOSet1(final Collection<XmAuthRelAdmin2GroupPO> administrations) {
		Set<Integer> result = new HashSet<>();
		for (XmAuthRelAdmin2GroupPO administration : administrations) {
			// The administrated group is the "to" end, read directly because there is no toAsPO
			// overload for this relation.
			result.add(Integer.valueOf(administration.getId().getToId()));
		}
		return result;
	}

	/** @return the model domains of the assignments */
	public static Set<Long> domRelFromIdAsPOSet1(final Collection<XmAuthRelDomain2CirclePO> assignments) {
		Set<Long> result = new HashSet<>();
		for (XmAuthRelDomain2CirclePO assignment : assignments) {
			// The domain end is boxed to Long, unlike the Integer circle ids below.
			result.add(Long.valueOf(assignment.getId().getFromId()));
		}
		return result;
	}

	/** @return the circles of the assignments */
	public static Set<Integer> domRelToIdAsPOSet1(final Collection<XmAuthRelDomain2CirclePO> assignments) {
		Set<Integer> result = new HashSet<>();
		for (XmAuthRelDomain2CirclePO assignment : assignments) {
			result.add(Integer.valueOf(assignment.getId().getToId()));
		}
		return result;
	}

	/** @return the elements the rights are on */
	public static Set<Long> rightToIdAsPOSet1(final Collection<XmAuthRelUser2ElementPO> rights) {
		Set<Long> result = new HashSet<>();
		for (XmAuthRelUser2ElementPO right : rights) {
			// Only the element end of each right is kept, so rights of different users on one
			// element give one id.
			result.add(Long.valueOf(right.getId().getElementId()));
		}
		return result;
	}
}
