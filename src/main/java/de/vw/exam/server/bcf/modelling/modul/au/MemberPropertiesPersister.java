/*
 * Applies an edited member or manager list to one user group or circle. It compares the requested
 * ids with the stored ones, then adds and removes relation records through an AuthChange shared
 * with MembershipPOCreator. Each public save method first calls checkSave, which fills the cached
 * target fields that every helper below reads, so the helpers only work after that call. Changes
 * are flushed before the follow-up checks. These reject the save when a newly added manager group
 * is empty, when a managing group is left without members, or when admin rights on the groups
 * touched no longer hold.
 */
package de.vw.exam.server.bcf.modelling.modul.au;

import de.vw.exam.server.bcf.modelling.authorization.FunctionalRightsChecker;
import de.vw.exam.server.bo.authorization.create.AuthorizationPOFactory;
import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.data.design.po.IdUtilAuthPO;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelAdmin2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelDomain2CirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthRelUser2GroupPO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserGroupOrCirclePO;
import de.vw.exam.server.data.design.po.authorization.XmAuthUserPO;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.RejectedOperation;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.shared.ws1.authorization.AUCrowdCTO;
import de.vw.exam.shared.ws1.authorization.AUMemberPropertiesTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilAuth;
import de.vw.exam.shared.ws1.browser.AdminBrowserTO;
import de.vw.exam.shared.ws1.browser.UserGroupBrowserTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemberPropertiesPersister extends MembershipPOCreator {
	private final String sessionId;

	private final IModelAPI modelAPI;

	private final IVersionConfigAPI versionConfigAPI;

	// cache
	private Integer groupOrCircleId;
	/**
	 * Filled by checkSave and read by every helper below. It describes the target of the current
	 * save call, so an instance works on one target at a time.
	 */
	private XmAuthUserGroupOrCirclePO groupOrCircle;
	private boolean isCircleMembership;

	/**
	 * Beim Entfernen eines Nutzers aus dem Kreis können deine Groups ungueltig
	 * werden: die Gruppe ist nicht mehr Manager der anderen Gruppe. Die Gruppe
	 * ist keine Gruppe Mitglied dieser anderen Gruppen mehr.
	 */
	private final Set<Integer> potentialInvalidGroupsOrCircles;

	/**
	 * The AuthChange built here goes to the superclass, so the membership and manager helpers
	 * there write into the same change set that this class flushes and checks.
	 */
	public MemberPropertiesPersister(String sessionId, IModelAPI modelAPI,
			IVersionConfigAPI vcAPI) {
		super(new AuthChange(sessionId, new ParentHierarchy(), vcAPI));
		this.sessionId = sessionId;
		this.modelAPI = modelAPI;
		this.versionConfigAPI = vcAPI;
		potentialInvalidGroupsOrCircles = new HashSet<Integer>();
	}

	/**
	 * Builds one name fetcher per domain id, each bound to the same modelAPI, for use by
	 * checkDomainRights. An empty id set gives an empty map.
	 */
	protected Map<Long, IFullNameFetcher> createFetcherMap(
			Set<Long> domainIds) {
		Map<Long, IFullNameFetcher> fnFetcherMap = new HashMap<Long, IFullNameFetcher>(
				domainIds.size());
		for (Long domainId : domainIds) {
			fnFetcherMap.put(domainId, new FullNameModelAPIFetcher(modelAPI,
					domainId));
		}

		return fnFetcherMap;
	}

	/**
	 * The checks run in this order: the functional right for the target kind, then no system group
	 * or circle, then the caller must administer the target. Any failure throws
	 * OperationNotPossibleException before anything is written.
	 */
	private void checkSave(String id, ElementKind type) {
		groupOrCircleId = IdUtilAuth.asPO(id);
		// The target is added before the checks, so it is included in the final
		// checkGroupOrCircleAdmin call. Nothing clears this set, so ids accumulate across calls on
		// the same instance.
		potentialInvalidGroupsOrCircles.add(groupOrCircleId);

		groupOrCircle = authChange.getAuthorized(groupOrCircleId);
		isCircleMembership = groupOrCircle.isUserCircle();

		FunctionalRight right = isCircleMembership ? FunctionalRight.EDIT_USER_CIRCLE
				: FunctionalRight.EDIT_USER_GROUP;
		FunctionalRightsChecker.checkRights(right);

		if (authChange.isSystemUserOrGroupOrCircle(groupOrCircle)) {
			throw new OperationNotPossibleException(RejectedOperation.SAVE,
					UserUtil.getFullName(groupOrCircle),
					"It is not allowed to modify a system group or circle");
		}

		if (!authChange.isGroupOrCircleAdmin(IdUtilAuthPO.asPO(groupOrCircle))) {
			throw new OperationNotPossibleException(RejectedOperation.SAVE,
					UserUtil.getFullName(groupOrCircle),
					"You are not allowed to change the members of the "
							+ EnumPresentationUtil.getEnglishText(type));
		}
	}

	/**
	 * Ids in the request but not stored become new admin relations. Stored ids missing from the
	 * request are removed, and ids present in both are left as they are.
	 */
	public void saveAdmins(AUMemberPropertiesTO properties) {
		checkSave(properties.getId(), properties.getType());

		// Ermittle existierende Manager
		List<Integer> existingManagerIds = authChange
				.findMemberManagers(groupOrCircleId);

		List<XmAuthRelAdmin2GroupPO> addManagers = new ArrayList<XmAuthRelAdmin2GroupPO>();
		Set<Integer> managerGroupIds = new HashSet<Integer>();
		// Every requested id is recorded here, including ones already stored, so the removal loop
		// below keeps them.
		Map<Integer, AdminBrowserTO> memberToMap = new HashMap<Integer, AdminBrowserTO>();
		for (AdminBrowserTO memberTO : properties.getMembers()) {
			memberToMap.put(IdUtilAuth.asPO(memberTO.getId()), memberTO);
			Integer userOrGroupId = IdUtilAuth.asPO(memberTO.getId());

			// Einfuege neuen Nutzer
			if (existingManagerIds.contains(userOrGroupId)) {
				continue;
			}

			// Manager hinzufuegen
			XmAuthRelAdmin2GroupPO createPO = AuthorizationPOFactory
					.createXmAuthRelAdmin2GroupPO(
							IdUtilAuth.asVAL(userOrGroupId),
							IdUtilAuth.asVAL(groupOrCircleId));
			addManagers.add(createPO);

			// Only newly added groups are collected, so a group that was already a manager is not
			// checked for emptiness again.
			if (memberTO instanceof UserGroupBrowserTO) {
				managerGroupIds.add(userOrGroupId);
			}
		}

		List<Integer> removeManagers = new ArrayList<Integer>();
		// remove users
		for (Integer existingManagerId : existingManagerIds) {
			if (!memberToMap.containsKey(existingManagerId)) {
				removeManagers.add(existingManagerId);
			}
		}

		// Adds run before removals. The flush inside means the queries below see the written
		// state.
		doSaveManagers(addManagers, removeManagers);

		// Rejects the save if a newly added manager group has no relations returned by
		// findAuthorizedRelationsFrom. This is thrown after the flush, so the relations were
		// already written when the exception occurs.
		for (Integer managerGroupId : managerGroupIds) {
			if (authChange.findAuthorizedRelationsFrom(managerGroupId)
					.isEmpty()) {
				throw new OperationNotPossibleException(
						RejectedOperation.SAVE,
						UserUtil.getFullName(authChange
								.getAuthorized(groupOrCircleId)),
						"Cannot add the emtpy Group \""
								+ UserUtil.getFullName(authChange
										.getAuthorized(managerGroupId))
								+ "\" as a Manager.");
			}
		}

		// ensure admin on potentially modified group
		authChange.checkGroupOrCircleAdmin(potentialInvalidGroupsOrCircles);
	}

	/**
	 * Uses the same comparison as saveAdmins, but over the member users of the target. For
	 * example, stored {5,6} and requested {6,7} adds 7 and removes 5.
	 */
	public void saveMembers(AUCrowdCTO properties) {
		checkSave(properties.getId(), properties.getType());

		// Ermittle existierende Mitglieder der Gruppe oder des Kreises
		List<XmAuthUserPO> memberUsers = authChange.findMemberUsers(groupOrCircleId);
		Set<Integer> existingMemberIds = IdUtilAuthPO.idAsPOSet1(memberUsers);

		List<XmAuthRelUser2GroupPO> addMembers = new ArrayList<XmAuthRelUser2GroupPO>();
		Map<Integer, AdminBrowserTO> memberToMap = new HashMap<Integer, AdminBrowserTO>();
		for (AdminBrowserTO memberTO : properties.getMembers()) {
			memberToMap.put(IdUtilAuth.asPO(memberTO.getId()), memberTO);
			Integer userId = IdUtilAuth.asPO(memberTO.getId());

			// Einfuege neuen Nutzer
			if (existingMemberIds.contains(userId)) {
				continue;
			}

			// Mitglied hinzufuegen
			XmAuthRelUser2GroupPO createPO = AuthorizationPOFactory
					.createXmAuthRelUser2GroupPO(IdUtilAuth.asVAL(userId),
							IdUtilAuth.asVAL(groupOrCircleId));
			addMembers.add(createPO);
		}

		List<Integer> removeMembers = new ArrayList<Integer>();
		// remove users
		for (Integer existingMemberId : existingMemberIds) {
			if (!memberToMap.containsKey(existingMemberId)) {
				removeMembers.add(existingMemberId);
			}
		}

		doSaveMembers(addMembers, removeMembers);

		// Cleanup runs only when users leave a circle. Each removed user loses element rights in
		// those circle domains it does not also hold through its own domain relations, and then
		// the domain rights of the circle are checked as a whole.
		if (isCircleMembership && !removeMembers.isEmpty()) {

			List<XmAuthRelDomain2CirclePO> domainsOfCircle = authChange
					.findModelDomainsOfCircle(groupOrCircleId);
			Set<Long> domainIdsOfCircle = IdUtilAuthPO
					.domRelFromIdAsPOSet1(domainsOfCircle);

			// The same domainIdsOfCircle set is passed for every removed user, which is why
			// deleteIndividualRights copies it before changing it.
			for (Integer userId : removeMembers) {
				deleteIndividualRights(userId, domainIdsOfCircle);
			}

			// Flushes the deleted rights so checkDomainRights evaluates the updated state.
			authChange.flush();

			Map<Long, IFullNameFetcher> domainsWithNames = createFetcherMap(domainIdsOfCircle);
			authChange.checkDomainRights(domainsWithNames,
					RejectedOperation.EDIT_ASSIGNED_RIGHTS,
					UserUtil.getFullName(groupOrCircle));

		}

		// Rejects the save when the target manages other groups or circles but has no members left.
		// Per the message, a group that manages others must not be left empty.
		if (!authChange.findAdministrationRelationsTo(groupOrCircleId)
				.isEmpty()
				&& authChange.findAuthorizedRelationsFrom(groupOrCircleId)
						.isEmpty()) {
			throw new OperationNotPossibleException(RejectedOperation.SAVE,
					UserUtil.getFullName(authChange
							.getAuthorized(groupOrCircleId)),
					"A Group which manages other Groups or Circles cannot be empty");
		}

		// ensure admin on potentially modified group
		authChange.checkGroupOrCircleAdmin(potentialInvalidGroupsOrCircles);
	}

	/**
	 * Example: circle domains {1,2,3} and user domain relations {2} leave {1,3}, so the user's
	 * element rights are deleted in domains 1 and 3. If the user's own relations cover every
	 * circle domain, nothing is deleted.
	 */
	private void deleteIndividualRights(Integer userId,
			Set<Long> domainIdsOfCircle) {
		Set<Long> userExcludedOfModelDomains = new HashSet<Long>(
				domainIdsOfCircle);
		Set<XmAuthRelDomain2CirclePO> modelDomainsOfUser = authChange
				.findModelDomainsOfUserOrGroup(userId);
		Set<Long> domainIds = IdUtilAuthPO.domRelFromIdAsPOSet1(modelDomainsOfUser);
		userExcludedOfModelDomains.removeAll(domainIds);

		if (userExcludedOfModelDomains.isEmpty()) {
			return;
		}
		for (Long domainId : userExcludedOfModelDomains) {
			authChange.deleteElementRightsOfUserInDomain(userId, domainId);
		}
	}

	/**
	 * fuegt Manager hinzu und entfernt Manager.
	 *
	 * @param addManagers
	 * @param removeManagers
	 */
	private void doSaveManagers(List<XmAuthRelAdmin2GroupPO> addManagers,
			List<Integer> removeManagers) {

		// Manager hinzufuegen
		addManagers(addManagers);

		removeManagers(removeManagers);

		authChange.flush();
	}

	/**
	 * fuegt Mitglieder hinzu und entfernt Mitglieder.
	 *
	 * @param addMembers
	 * @param removeMembers
	 */
	private void doSaveMembers(List<XmAuthRelUser2GroupPO> addMembers,
			List<Integer> removeMembers) {

		// Mitglied hinzufuegen
		addMembers(addMembers);

		// Mitglied entfernen
		removeMembers(removeMembers);

		authChange.flush();
	}

	private void addManagers(List<XmAuthRelAdmin2GroupPO> addManagers) {
		for (XmAuthRelAdmin2GroupPO manager : addManagers) {
			// A manager of a group (not a circle) is created with isGroupMembership true, which
			// makes checkDelegateManage require EDIT_USER_GROUP.
			createManager(manager, !isCircleMembership);
		}
	}

	private void removeManagers(List<Integer> removeManagers) {
		for (Integer managerId : removeManagers) {
			// find relation
			XmAuthRelAdmin2GroupPO adminRelation = authChange
					.findAdministrationRelation(managerId, groupOrCircleId);
			// An id with no stored admin relation to the target is skipped instead of causing a
			// failure.
			if (adminRelation == null) {
				continue;
			}

			authChange.removeManager(adminRelation,
					isCircleMembership ? SyslogCode.MODIFY_CIRCLE
							: SyslogCode.MODIFY_GROUP);

		}
	}

	private void addMembers(List<XmAuthRelUser2GroupPO> addMembers) {
		for (XmAuthRelUser2GroupPO member : addMembers) {
			// For a group target, createMembership rejects a user who is not already a member of
			// the group's circle.
			createMembership(member, !isCircleMembership);
		}
	}

	private void removeMembers(List<Integer> removeMembers) {
		for (Integer userId : removeMembers) {
			XmAuthRelUser2GroupPO memberOfCirclePO = authChange
					.findAuthorizedRelation(userId, groupOrCircleId);

			// When a user leaves a circle, the user's memberships in groups of that circle are
			// removed as well, so no group keeps a member from outside its circle.
			if (isCircleMembership) {
				// remove user from GROUPS in this circle
				Set<Integer> candidates = authChange.findMembership(userId);
				Set<Integer> circleMembers = authChange
						.findMembers(groupOrCircleId);

				// Example: memberships of user 7 are {7,10,20,30} and target circle 10 has members
				// {7,20}. Removing 7 and 10 and keeping only circle members leaves {20}, so only
				// group 20 is changed.
				candidates.remove(userId);
				candidates.remove(groupOrCircleId);
				candidates.retainAll(circleMembers);

				// only groups in this circle
				for (Integer candidate : candidates) {
					XmAuthRelUser2GroupPO memberOfGroupPO = authChange.findAuthorizedRelation(userId,
							candidate);

					if (memberOfGroupPO != null) {
						// Each group changed here is queued for the admin check at the end of the
						// save method.
						potentialInvalidGroupsOrCircles.add(candidate);
						authChange.removeMember(memberOfGroupPO,
								SyslogCode.MODIFY_CIRCLE);
					}
				}
			}

			// The membership in the target itself is removed last, after the group memberships
			// that depend on it.
			authChange
					.removeMember(
							memberOfCirclePO,
							isCircleMembership ? SyslogCode.MODIFY_CIRCLE
									: SyslogCode.MODIFY_GROUP);
		}
	}

}
