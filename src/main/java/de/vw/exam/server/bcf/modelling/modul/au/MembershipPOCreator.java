/*
 * Creates membership and manager relations on a shared AuthChange, checking a rule before each
 * record is added. A group membership requires the new member to already belong to the group's
 * circle. A user added as manager must hold the functional right for editing groups or circles,
 * while groups added as managers skip that check. The int overloads only build the relation record
 * and delegate to the record overloads.
 */
package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bo.authorization.create.AuthorizationPOFactory;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelAdmin2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.Set;

public class MembershipPOCreator {
	protected AuthChange authChange;

	public MembershipPOCreator(AuthChange authChange) {
		this.authChange = authChange;
	}

	/**
	 * Legt die Mitgliedschaft eines Nutzers oder einer Gruppe in einer Gruppe
	 * oder einem Kreis an.
	 */
	public void createMembership(int userOrGroupId, int groupOrCircleId,
			boolean isGroupMembership) {
		XmAuthRelUser2GroupPO createPO = AuthorizationPOFactory
				.createXmAuthRelUser2GroupPO(userOrGroupId, groupOrCircleId);
		createMembership(createPO, isGroupMembership);
	}

	/**
	 * @param membership
	 * @param isGroupMembership
	 *            ist der Nutzer Mitglied einer Gruppe (= muss auch gleichzeitig
	 *            Mitglied im Nutzerkreis sein)
	 */
	public void createMembership(XmAuthRelUser2GroupPO membership,
			boolean isGroupMembership) {
		// With isGroupMembership true, the target is treated as a group. Its single relation from
		// findAuthorizedRelationsTo supplies the circle id, and if the member has no relation to
		// that circle, OperationNotPossibleException is thrown with CREATE.
		if (isGroupMembership) {
		// ensure that a user can only become a member of a group if
		// she is also a member of the circle
			Integer toId = IdUtilAuthPO.toAsPO(membership);
			Set<XmAuthRelUser2GroupPO> relationsTo = authChange
					.findAuthorizedRelationsTo(toId);
			// The assert is only evaluated when Java assertions are enabled; it expects exactly
			// one relation for the group.
			assert relationsTo.size() == 1 : "Die Gruppe kann nur Mitglied in einem Nutzerkreis sein";

			Integer fromId = IdUtilAuthPO.fromAsPO(membership);
			Integer circleId = IdUtilAuthPO.toAsPO(relationsTo.iterator()
					.next());
			if (authChange.findAuthorizedRelation(fromId, circleId) == null) {
				XmAuthUserGroupOrCirclePO userPO = authChange.getAuthorized(fromId);
				throw new OperationNotPossibleException(RejectedOperation.CREATE,
						UserUtil.getFullName(userPO),
						"The User is not a Member of the Circle");
			}
		}
			// The syslog code is MODIFY_GROUP for group memberships and MODIFY_CIRCLE otherwise.
			// This line is not reached if the circle check threw.
			authChange.addMember(membership,
					isGroupMembership ? SyslogCode.MODIFY_GROUP
							: SyslogCode.MODIFY_CIRCLE);
	}

	/**
	 * Legt die Managerberechtigung eines Nutzers oder einer Gruppe fuer eine
	 * Gruppe oder einen Kreis an.
	 */
	public void createManager(int userOrGroupId, int groupOrCircleId,
			boolean isGroupMembership) {
		XmAuthRelAdmin2GroupPO createPO = AuthorizationPOFactory
				.createXmAuthRelAdmin2GroupPO(userOrGroupId, groupOrCircleId);
		createManager(createPO, isGroupMembership);
	}

	public void createManager(XmAuthRelAdmin2GroupPO manager,
			boolean isGroupMembership) {
		// --- ManagerBerechtigung anlegen ---

		Integer userOrGroupId = IdUtilAuthPO.fromAsPO(manager);
		// The check applies to the new manager (the from side), not to the target, and runs before
		// addManager, so a rejected user leaves no record.
		checkDelegateManage(userOrGroupId, isGroupMembership);
		authChange.addManager(manager,
				isGroupMembership ? SyslogCode.MODIFY_GROUP
						: SyslogCode.MODIFY_CIRCLE);
	}

	/**
	 * Returns early when findAuthorized does not give an XmAuthUserPO, so groups and a null result
	 * pass. A user who lacks EDIT_USER_GROUP (group target) or EDIT_USER_CIRCLE (circle target) is
	 * rejected with SAVE.
	 */
	protected void checkDelegateManage(Integer userId, boolean isGroupMembership) {
		FunctionalRight right = isGroupMembership ? FunctionalRight.EDIT_USER_GROUP
				: FunctionalRight.EDIT_USER_CIRCLE;

		XmAuthUserGroupOrCirclePO userPO = authChange.findAuthorized(userId);
		if (!(userPO instanceof XmAuthUserPO)) {
			// kein Nutzer = Gruppe
			return;
		}
		if (!FunctionalRightsChecker.hasRights((XmAuthUserPO) userPO, right)) {
			throw new OperationNotPossibleException(RejectedOperation.SAVE,
					UserUtil.getFullName(userPO),
					"The User has insufficient functional rights. The User is not allowed to execute the following Operation: "
							+ right.getName());
		}

	}

}
