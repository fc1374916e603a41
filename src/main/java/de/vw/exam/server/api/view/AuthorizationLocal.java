/*
 * Declares the operations on authorization subjects that a local client calls, each taking the
 * session id first. They cover browsing subjects and users, creating, deleting and renaming
 * subjects, and assigning and revoking emergency users. The interface also declares paired load
 * and save calls for general, detail, role, member and admin properties. In each pair, the type
 * that load returns is the type that save takes and returns.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.ws1.authorization.AUCrowdCTO;
import de.vw.exam.shared.ws1.authorization.AUDetailPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AUGeneralPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AUMemberPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AURoleTO;
import de.vw.exam.shared.ws1.authorization.AUSearchQueryTO;
import de.vw.exam.shared.ws1.authorization.AUUserRolesPropertiesTO;
import de.vw.exam.shared.ws1.authorization.CreateAUSubjectTO;
import de.vw.exam.shared.ws1.base.AdminObjectTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.AdminBrowserTO;
import de.vw.exam.shared.ws1.browser.UserBrowserTO;

import java.util.List;
import java.util.Set;

/**
 * Local view of {@code modul.au.AuthorizationSessionFacade}: the operations its clients call.
 */
public interface AuthorizationLocal {

	/**
	 * Takes a parent object id plus a list of ElementKind values; getAUObjects takes the same list
	 * without a parent.
	 */
	List<AdminObjectTO> getAUChildren(String sessionId, String objectId, List<ElementKind> includedTypes);

	List<AdminObjectTO> getAUObjects(String sessionId, List<ElementKind> includedTypes);

	List<UserBrowserTO> lookupUser(String sessionId, AUSearchQueryTO query);

	List<UserBrowserTO> getCircleUsers(String sessionId, List<String> circles);

	List<AdminBrowserTO> getAuthorizableSubjects(String sessionId, String elementId);

	List<UserBrowserTO> getAllUsers(String sessionId);

	List<AdminBrowserTO> getPotentialMembers(String sessionId, String objectId);

	List<AdminBrowserTO> getCircleSubjects(String sessionId, List<String> circles);

	List<AdminObjectTO> createAUSubjects(String sessionId, List<CreateAUSubjectTO> newSubjects);

	/**
	 * Of the two deleteAUSubjects overloads, this one takes String ids and returns an int. The
	 * other takes Integer ids in a Set plus an IJobProgressMonitor and returns nothing.
	 */
	int deleteAUSubjects(String sessionId, java.util.List<String> subjectIds);

	void deleteAUSubjects(String sessionId, Set<Integer> subjectIds, IJobProgressMonitor monitor);

	/**
	 * Takes a single user id and a reason string, while revokeEmergencyUser takes a list of user
	 * ids.
	 */
	void assignEmergencyUser(String sessionId, String userId, String reason);

	List<UserBrowserTO> getEmergencyUsers(String sessionId);

	void revokeEmergencyUser(String sessionId, List<String> userId);

	AUGeneralPropertiesTO loadGeneralProperties(String sessionId, String objectId);

	AUGeneralPropertiesTO saveGeneralProperties(String sessionId, AUGeneralPropertiesTO properties);

	AUDetailPropertiesTO loadDetailProperties(String sessionId, String objectId);

	AUDetailPropertiesTO saveDetailProperties(String sessionId, AUDetailPropertiesTO properties);

	List<AURoleTO> getUserRoles(String sessionId);

	AUUserRolesPropertiesTO loadRoleProperties(String sessionId, String objectId);

	AUUserRolesPropertiesTO saveRoleProperties(String sessionId, AUUserRolesPropertiesTO properties);

	/**
	 * Members use AUCrowdCTO for both load and save, whereas loadAdmins and saveAdmins use
	 * AUMemberPropertiesTO.
	 */
	AUCrowdCTO loadMembers(String sessionId, String objectId);

	AUCrowdCTO saveMembers(String sessionId, AUCrowdCTO properties);

	/**
	 * The expected ElementKind of the parent is passed alongside the subject id.
	 */
	AdminObjectTO getAUParent(String sessionId, String subject, ElementKind expectedType);

	/**
	 * Argument order is the new name first, then toRename; the result is a String.
	 */
	String renameAUSubject(String sessionId, String newName, String toRename);

	AUMemberPropertiesTO loadAdmins(String sessionId, String element);

	AUMemberPropertiesTO saveAdmins(String sessionId, AUMemberPropertiesTO properties);

	List<AdminBrowserTO> getPotentialAdmins(String sessionId, String objectId);
}
