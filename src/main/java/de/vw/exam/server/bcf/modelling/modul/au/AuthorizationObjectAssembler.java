/*
 * Static helpers that turn user, group and circle persistence objects into browser transfer
 * objects for the authorization module and map them to their ElementKind or edit right. Each
 * dispatching method tests isUser, then isUserGroup, then isUserCircle, and the first match
 * decides. Group and circle objects carry member and canMaintain flags, either looked up by id in
 * the given sets or passed in directly; user objects carry no such flags. Every transfer object is
 * created through BrowserMeta.FACTORY.
 */
package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthGroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.AdminBrowserTO;
import de.vw.exam.shared.ws1.browser.BrowserMeta;
import de.vw.exam.shared.ws1.browser.UserBrowserTO;
import de.vw.exam.shared.ws1.browser.UserCircleBrowserTO;
import de.vw.exam.shared.ws1.browser.UserGroupBrowserTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.Set;

/**
 * Assembles the {@link AdminBrowserTO}s structures that displays the elements in the Authorization module
 */
public class AuthorizationObjectAssembler {

	/**
	 * Private so the class is used only through its static methods.
	 */
	private AuthorizationObjectAssembler() {

	}

	/**
	 * Returns null for a null subject or one that matches none of the three kinds.
	 */
	public static ElementKind getAUObjectKindForPO( XmAuthUserGroupOrCirclePO userGroupOrCirclePO) {
		if ( userGroupOrCirclePO != null) {
			if ( userGroupOrCirclePO.isUser())
				return ElementKind.USER;
			else if ( userGroupOrCirclePO.isUserGroup())
				return ElementKind.USER_GROUP;
			else if ( userGroupOrCirclePO.isUserCircle())
				return ElementKind.USER_CIRCLE;
		}
		return null;
	}

	/**
	 * Gives the edit right for the subject's kind, or null when the subject is null or of no known
	 * kind.
	 */
	public static FunctionalRight getFunctionalRightEdit( XmAuthUserGroupOrCirclePO userGroupOrCirclePO) {
		if ( userGroupOrCirclePO != null) {
			if ( userGroupOrCirclePO.isUser())
				return FunctionalRight.EDIT_USER;
			else if ( userGroupOrCirclePO.isUserGroup())
				return FunctionalRight.EDIT_USER_GROUP;
			else if ( userGroupOrCirclePO.isUserCircle())
				return FunctionalRight.EDIT_USER_CIRCLE;
		}
		return null;
	}

	/**
	 * A null subject or an unknown kind gives null, which callers must handle.
	 */
	public static AdminBrowserTO assembleAUUserGroupOrCircleTO( XmAuthUserGroupOrCirclePO userGroupOrCirclePO, Set<Integer> member, Set<Integer> canMaintain) {
		if ( userGroupOrCirclePO != null) {
			if ( userGroupOrCirclePO.isUser())
				return assembleAUUserTO( (XmAuthUserPO) userGroupOrCirclePO);
			else if ( userGroupOrCirclePO.isUserGroup())
				return assembleAUUserGroupTO( (XmAuthGroupPO) userGroupOrCirclePO, member, canMaintain);
			else if ( userGroupOrCirclePO.isUserCircle())
				return assembleAUUserCircleTO( (XmAuthCirclePO) userGroupOrCirclePO, member, canMaintain);
		}
		return null;
	}

	public static UserBrowserTO assembleAUUserTO( XmAuthUserPO userPO) {
		final UserBrowserTO userTO = BrowserMeta.FACTORY.createUserBrowserTO();
		assembleAUUserTO( userPO, userTO);
		return userTO;
	}

	/**
	 * The login name fills both name and userId, and the emergency flag is true only when the
	 * user's roles contain EMERGENCY_USER.
	 */
	private static void assembleAUUserTO( XmAuthUserPO userPO, UserBrowserTO userTO) {
		userTO.setId( IdUtilAuthPO.asXML( userPO));
		userTO.setType( ElementKind.USER);
		userTO.setName( userPO.getName());
		userTO.setUserId( userPO.getName());
		userTO.setLastname( userPO.getLastName());
		userTO.setFirstname( userPO.getForeName());
		userTO.setCompany( userPO.getCompany());
		userTO.setDepartment( userPO.getDepartment());
		userTO.setDescription( userPO.getDescription());
		userTO.setDomain( userPO.getDomain());
		userTO.setMail( userPO.getEmail());
		userTO.setEmergencyUser( userPO.getRoles().contains( AuthRole.EMERGENCY_USER));
	}

	/**
	 * Unlike assembleAUUserGroupOrCircleTO this does not check for null, and group and circle
	 * objects always get member and canMaintain false.
	 */
	public static AdminBrowserTO assembleAUSubjectTO( XmAuthUserGroupOrCirclePO subjPO) {
		if ( subjPO.isUser())
			return assembleAUUserTO( (XmAuthUserPO) subjPO);
		else if ( subjPO.isUserGroup())
			return assembleAUUserGroupTO( (XmAuthGroupPO) subjPO, false, false);
		else if ( subjPO.isUserCircle())
			return assembleAUUserCircleTO( (XmAuthCirclePO) subjPO, false, false);
		else
			return null;
	}

	/**
	 * For example, with id 5, member {5} and canMaintain {} the group is marked as member but not
	 * maintainable.
	 */
	public static UserGroupBrowserTO assembleAUUserGroupTO( XmAuthGroupPO groupPO, Set<Integer> member, Set<Integer> canMaintain) {
		final Integer id = IdUtilAuthPO.asPO( groupPO);
		boolean isMember = member.contains( id);
		boolean isCanMaintain = canMaintain.contains( id);
		return assembleAUUserGroupTO( groupPO, isMember, isCanMaintain);
	}

	/**
	 * The id is written in its XML string form via IdUtilAuthPO.asXML, and the type is fixed to
	 * USER_GROUP.
	 */
	public static UserGroupBrowserTO assembleAUUserGroupTO( XmAuthGroupPO groupPO, boolean isMember, boolean canMaintain) {
		final UserGroupBrowserTO groupTO = BrowserMeta.FACTORY.createUserGroupBrowserTO();
		groupTO.setId( IdUtilAuthPO.asXML( groupPO));
		groupTO.setType( ElementKind.USER_GROUP);
		groupTO.setName( groupPO.getName());
		groupTO.setDescription( groupPO.getDescription());
		groupTO.setMember( isMember);
		groupTO.setCanMaintain( canMaintain);
		return groupTO;
	}

	/**
	 * Same lookup as for groups: the circle's id is checked in each set separately.
	 */
	public static UserCircleBrowserTO assembleAUUserCircleTO( XmAuthCirclePO circlePO, Set<Integer> member, Set<Integer> canMaintain) {
		final Integer id = IdUtilAuthPO.asPO( circlePO);
		boolean isMember = member.contains( id);
		boolean isCanMaintain = canMaintain.contains( id);
		return assembleAUUserCircleTO( circlePO, isMember, isCanMaintain);
	}

	/**
	 * Fills the same fields as the group variant, with the type fixed to USER_CIRCLE.
	 */
	public static UserCircleBrowserTO assembleAUUserCircleTO( XmAuthCirclePO circlePO, boolean isMember, boolean canMaintain) {
		final UserCircleBrowserTO circleTO = BrowserMeta.FACTORY.createUserCircleBrowserTO();
		circleTO.setId( IdUtilAuthPO.asXML( circlePO));
		circleTO.setType( ElementKind.USER_CIRCLE);
		circleTO.setName( circlePO.getName());
		circleTO.setDescription( circlePO.getDescription());
		circleTO.setMember( isMember);
		circleTO.setCanMaintain( canMaintain);
		return circleTO;
	}

}
