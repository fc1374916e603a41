/*
 * Tests the authorization facade on users, circles, groups, roles, memberships, managers and LDAP
 * lookups. Two @BeforeAll methods prepare shared state: subjects logs in the sessions, hands out
 * roles through the system session and builds the shared circle, group and model domain;
 * directoryUsers fills the test directory when LDAP is on. Tests act through a session id (sys,
 * admin, plain) on element ids (adminId, plainId, circle, group, domain). Tests that change things
 * make their own uniquely named subjects, so the shared fixture keeps the membership every test
 * expects.
 */
package de.vw.exam.server.bcf.modelling.modul.au;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.vw.exam.server.api.view.AuthorizationLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.shared.common.ExamServerSharedConstants;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.exception.LdapException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.server.shared.common.exception.OptimisticLockingException;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.shared.ws1.authorization.AUCrowdCTO;
import de.vw.exam.shared.ws1.authorization.AUGeneralPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AUGroupDetailPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AUMemberPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AUMemberRefTO;
import de.vw.exam.shared.ws1.authorization.AURoleTO;
import de.vw.exam.shared.ws1.authorization.AUSearchQueryTO;
import de.vw.exam.shared.ws1.authorization.AUUserDetailPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AUUserRightTO;
import de.vw.exam.shared.ws1.authorization.AUUserRolesPropertiesTO;
import de.vw.exam.shared.ws1.authorization.AuthorizationMeta;
import de.vw.exam.shared.ws1.authorization.CreateAUSubjectTO;
import de.vw.exam.shared.ws1.authorization.CreateAUUserCircleTO;
import de.vw.exam.shared.ws1.authorization.CreateAUUserGroupTO;
import de.vw.exam.shared.ws1.authorization.CreateAUUserTO;
import de.vw.exam.shared.ws1.base.AdminObjectTO;
import de.vw.exam.shared.ws1.basetypes.AuthRole;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.AuthRoleUtil;
import de.vw.exam.shared.ws1.browser.AdminBrowserTO;
import de.vw.exam.shared.ws1.browser.BrowserMeta;
import de.vw.exam.shared.ws1.browser.UserBrowserTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateModelDomainTO;
import de.vw.exam.shared.ws1.model.XmLoginSessionTO;
import de.vw.exam.shared.ws1.types.FunctionalRight;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Users, groups, circles, roles and memberships through the authorization facade. A system user
 * (domain SYSTEM, all functional rights) gives the test's administrator (all regular roles) and
 * plain user (role USE) their roles; the administrator creates circle au_circle (members plain and
 * admin), group au_group in it (member plain) and a model domain of circle au_circle.
 */
class AuthorizationSessionFacadeTest extends ServerTestBase {

	/**
	 * Shared by every test; it is set at the start of subjects.
	 */
	static AuthorizationLocal au;
	/**
	 * sys, admin and plain are session ids used to make calls; adminId and plainId are the user
	 * element ids those calls take as targets.
	 */
	static String sys, admin, plain, adminId, plainId, circle, group, domain;

	@BeforeAll
	static void subjects() throws Exception {
		au = facade(AuthorizationLocal.class, "AuthorizationSessionFacade");
		// A login under domain SYSTEM; later steps use this session to give out roles.
		sys = login("au_sys", "SYSTEM").getSessionId();
		// the first user of a model gets all roles: the test's users come later, as in a shared model
		login("au_first", "TEST");
		XmLoginSessionTO a = login("au_admin", "TEST");
		admin = a.getSessionId();
		adminId = a.getUser().getId();
		XmLoginSessionTO p = login("au_plain", "TEST");
		plain = p.getSessionId();
		plainId = p.getUser().getId();
		// Roles come before any creation, because the admin's createAUSubjects calls below need
		// them.
		setRoles(sys, adminId, AuthRoleUtil.REGULAR_ROLES);
		setRoles(sys, plainId, EnumSet.of(AuthRole.USE));
		// The circle comes first: a group needs its circle's id, and its members must already
		// belong to that circle.
		circle = au.createAUSubjects(admin, List.of(circleTO("au_circle", plainId, adminId))).get(0).getId();
		group = au.createAUSubjects(admin, List.of(groupTO("au_group", circle, plainId))).get(0).getId();

		// The model domain below gives getAUChildren, getPotentialMembers and
		// getAuthorizableSubjects a target with one assigned circle.
		CreateModelDomainTO d = CreateMeta.FACTORY.createCreateModelDomainTO();
		d.setType(ElementKind.TEST_LOGIC);
		d.setName(name("au domain"));
		// The domain is placed under the root element of the first model in the admin's login.
		d.setContainerElementId(a.getModels().get(0).getRootElement().getId());
		d.getUserCircles().add(circle);
		AUUserRightTO right = AuthorizationMeta.FACTORY.createAUUserRightTO();
		UserBrowserTO subject = BrowserMeta.FACTORY.createUserBrowserTO();
		subject.setId(adminId);
		right.setSubject(subject);
		right.setView(true);
		right.setRead(true);
		right.setWrite(true);
		// The admin gets view, read, write and manage on the domain, so getAuthorizableSubjects
		// later offers only plain and the group.
		right.setManage(true);
		d.getAssignedRights().add(right);
		// Created through the modeler facade, not the authorization facade, and returns the
		// domain's element id.
		domain = modeler().createModelDomains(admin, List.of(d)).get(0).getId();
	}

	/**
	 * Every loaded role is set to assigned or not, so roles missing from the set are removed. The
	 * save carries the lock version that was loaded, so nothing else may change the user's roles
	 * between the load and the save.
	 */
	static void setRoles(String session, String userId, Set<AuthRole> roles) {
		AUUserRolesPropertiesTO p = au.loadRoleProperties(session, userId);
		for (AURoleTO r : p.getRoles()) {
			r.setAssigned(roles.contains(r.getRole()));
		}
		au.saveRoleProperties(session, p);
	}

	/**
	 * canManage true makes the member a manager of the group as well;
	 * losingAllGroupEditRolesEndsGroupManagement relies on it.
	 */
	static AUMemberRefTO member(String id, boolean canManage) {
		AUMemberRefTO m = AuthorizationMeta.FACTORY.createAUMemberRefTO();
		m.setId(id);
		m.setCanManage(canManage);
		return m;
	}

	/**
	 * The description is always the name followed by " description", which
	 * generalPropertiesAreSavedAndLoaded reads back; all members are added without manage rights.
	 */
	static CreateAUUserCircleTO circleTO(String name, String... members) {
		CreateAUUserCircleTO c = AuthorizationMeta.FACTORY.createCreateAUUserCircleTO();
		c.setName(name);
		c.setDescription(name + " description");
		for (String m : members) {
			c.getMembers().add(member(m, false));
		}
		return c;
	}

	/**
	 * inCircle is the element id of the circle the group belongs to.
	 */
	static CreateAUUserGroupTO groupTO(String name, String inCircle, String... members) {
		CreateAUUserGroupTO g = AuthorizationMeta.FACTORY.createCreateAUUserGroupTO();
		g.setName(name);
		g.setUserCircle(inCircle);
		for (String m : members) {
			g.getMembers().add(member(m, false));
		}
		return g;
	}

	/**
	 * The domain is sent in lower case; createAUSubjectsCreatesUsersCirclesAndGroups reads "TEST"
	 * back. The first name "First " plus the id and the last name "Last " plus the id are checked
	 * by later tests, for example "Last au_general, First au_general".
	 */
	static CreateAUUserTO userTO(String userId, AuthRole... roles) {
		CreateAUUserTO u = AuthorizationMeta.FACTORY.createCreateAUUserTO();
		u.setUserId(userId);
		u.setDomain("test");
		u.setFirstname("First " + userId);
		u.setLastname("Last " + userId);
		u.getRoles().addAll(Arrays.asList(roles));
		return u;
	}

	/**
	 * A set, so duplicate names collapse and order is ignored in assertions.
	 */
	static Set<String> names(Collection<? extends AdminObjectTO> tos) {
		return tos.stream().map(AdminObjectTO::getName).collect(Collectors.toSet());
	}

	/**
	 * Returns the first match; if there is none, the error lists every name that was found, to
	 * show what the server returned.
	 */
	static <T extends AdminObjectTO> T byName(Collection<T> tos, String name) {
		return tos.stream().filter(t -> name.equals(t.getName())).findFirst()
				.orElseThrow(() -> new AssertionError(name + " not in " + names(tos)));
	}

	/**
	 * Creates the user as admin with no roles asked for; such a user still ends up with USE.
	 */
	static String createUser(String userId) {
		return au.createAUSubjects(admin, List.of(userTO(userId))).get(0).getId();
	}

	@Test
	void createAUSubjectsCreatesUsersCirclesAndGroups() throws Exception {
		// One call may mix kinds; the results come back in request order, the user at index 0 and
		// the circle at index 1.
		List<AdminObjectTO> created = au.createAUSubjects(admin, List.of(userTO("au_created", AuthRole.DESIGN),
				circleTO("au created circle", plainId)));
		UserBrowserTO user = (UserBrowserTO) created.get(0);
		assertEquals(ElementKind.USER, user.getType());
		assertEquals("au_created", user.getUserId());
		assertEquals("TEST", user.getDomain());
		AdminObjectTO newCircle = created.get(1);
		assertEquals(ElementKind.USER_CIRCLE, newCircle.getType());
		// The group needs its own call, because it needs the new circle's id.
		AdminObjectTO newGroup = au.createAUSubjects(admin, List.of(groupTO("au created group", newCircle.getId(),
				plainId))).get(0);
		assertEquals(ElementKind.USER_GROUP, newGroup.getType());

		// read back: the new user has the default role plus the asked one, is member of everyone;
		// the circle holds its member and the group, the group its member and belongs to the circle
		Set<AuthRole> roles = au.loadRoleProperties(admin, user.getId()).getRoles().stream()
				.filter(AURoleTO::isAssigned).map(AURoleTO::getRole).collect(Collectors.toSet());
		// Only DESIGN was asked for, and USE comes in addition.
		assertEquals(EnumSet.of(AuthRole.USE, AuthRole.DESIGN), roles);
		assertTrue(names(au.getAUChildren(admin, user.getId(), List.of())).contains("everyone"));
		// A circle's children mix its user members and its groups.
		assertEquals(Set.of(plainId, newGroup.getId()), idSet(au.getAUChildren(admin, newCircle.getId(), List.of())));
		assertEquals(Set.of("au_plain", "au created circle"),
				names(au.getAUChildren(admin, newGroup.getId(), List.of())));
		AUGroupDetailPropertiesTO detail = (AUGroupDetailPropertiesTO) au.loadDetailProperties(admin, newGroup.getId());
		assertEquals(newCircle.getId(), detail.getUserCircle().getId());
		// the creator manages what he created
		assertEquals(Set.of(adminId), idSet(au.loadAdmins(admin, newCircle.getId()).getMembers()));
		// getAllUsers lists the new user right away, with the first name from userTO.
		assertEquals("First au_created", byName(au.getAllUsers(admin), "au_created").getFirstname());
	}

	@Test
	void getAUObjectsListsTheAskedKinds() {
		List<AdminObjectTO> circles = au.getAUObjects(admin, List.of(ElementKind.USER_CIRCLE));
		// everyone and support are present besides the test's own circle.
		assertTrue(names(circles).containsAll(Set.of("everyone", "support", "au_circle")));
		assertTrue(circles.stream().allMatch(c -> c.getType() == ElementKind.USER_CIRCLE));
		// The admin can maintain au_circle and is a member of it, because he created it with
		// himself as a member.
		assertTrue(((AdminBrowserTO) byName(circles, "au_circle")).isCanMaintain());
		assertTrue(((AdminBrowserTO) byName(circles, "au_circle")).isMember());
		// An empty kinds list means all kinds, but users of the SYSTEM domain, such as au_sys, are
		// left out.
		List<AdminObjectTO> all = au.getAUObjects(admin, List.of());
		assertTrue(names(all).containsAll(Set.of("au_circle", "au_group", "au_plain", "au_admin")));
		assertFalse(names(all).contains("au_sys"));
	}

	@Test
	void getAUChildrenShowsMembersMembershipsAndDomainCircles() {
		// A circle lists both its users and its group; the kind filter narrows this to groups.
		assertEquals(Set.of(plainId, adminId, group), idSet(au.getAUChildren(admin, circle, List.of())));
		assertEquals(Set.of(group), idSet(au.getAUChildren(admin, circle, List.of(ElementKind.USER_GROUP))));
		// For a user, the children are the circles and groups he belongs to, including everyone.
		assertEquals(Set.of("everyone", "au_circle", "au_group"), names(au.getAUChildren(admin, plainId, List.of())));
		// For a model domain, the children are its assigned circles.
		assertEquals(Set.of(circle), idSet(au.getAUChildren(admin, domain, List.of())));
	}

	@Test
	void getCircleUsersAndSubjectsListTheMembers() {
		// getCircleUsers accepts a group as well and gives only user members, while
		// getCircleSubjects also gives the group.
		assertEquals(Set.of(plainId, adminId), idSet(au.getCircleUsers(admin, List.of(circle))));
		assertEquals(Set.of(plainId), idSet(au.getCircleUsers(admin, List.of(group))));
		assertEquals(Set.of(plainId, adminId, group), idSet(au.getCircleSubjects(admin, List.of(circle))));
	}

	@Test
	void getAllUsersLeavesOutSystemUsers() {
		List<UserBrowserTO> users = au.getAllUsers(admin);
		assertTrue(idSet(users).containsAll(Set.of(plainId, adminId)));
		assertFalse(names(users).contains("au_sys"));
	}

	@Test
	void getPotentialMembersOffersWhoIsNotYetMember() {
		// Current members, the circle itself and its own group are never offered.
		Set<String> forCircle = idSet(au.getPotentialMembers(admin, circle));
		assertFalse(forCircle.contains(plainId) || forCircle.contains(circle) || forCircle.contains(group));
		assertTrue(names(au.getPotentialMembers(admin, circle)).contains("support"));
		// a group gets members of its circle only, never groups
		assertEquals(Set.of(adminId), idSet(au.getPotentialMembers(admin, group)));
		// a model domain gets the circles not yet assigned to it
		Set<String> forDomain = names(au.getPotentialMembers(admin, domain));
		assertTrue(forDomain.contains("everyone"));
		assertFalse(forDomain.contains("au_circle"));
	}

	@Test
	void getAuthorizableSubjectsOffersTheDomainCirclesMembers() {
		assertTrue(names(au.getAuthorizableSubjects(admin, null)).containsAll(Set.of("everyone", "au_circle")));
		// members of the domain's circles without rights there yet (admin has them)
		assertEquals(Set.of(plainId, group), idSet(au.getAuthorizableSubjects(admin, domain)));
	}

	@Test
	void membersAreSavedAndLoaded() {
		// A circle and group of its own, so that replacing members does not disturb the shared
		// fixture.
		String c = au.createAUSubjects(admin, List.of(circleTO("au members", plainId))).get(0).getId();
		String g = au.createAUSubjects(admin, List.of(groupTO("au members group", c, plainId))).get(0).getId();
		String other = createUser("au_member");
		// The creator gets the crowd as writable, which saveMembers requires.
		AUCrowdCTO crowd = au.loadMembers(admin, c);
		assertEquals(Set.of(plainId), idSet(crowd.getMembers()));
		assertTrue(crowd.isWritable());
		// replace plain by the other user
		crowd.getMembers().clear();
		UserBrowserTO o = BrowserMeta.FACTORY.createUserBrowserTO();
		o.setId(other);
		crowd.getMembers().add(o);
		// The save returns the stored crowd, which the test compares with getCircleUsers.
		assertEquals(Set.of(other), idSet(au.saveMembers(admin, crowd).getMembers()));
		assertEquals(Set.of(other), idSet(au.getCircleUsers(admin, List.of(c))));
		// leaving the circle also left its group
		assertEquals(Set.of(), idSet(au.getCircleUsers(admin, List.of(g))));
	}

	@Test
	void adminsAreSavedAndLoaded() {
		String c = au.createAUSubjects(admin, List.of(circleTO("au admins", plainId))).get(0).getId();
		// The creator is the circle's only manager at the start.
		AUMemberPropertiesTO admins = au.loadAdmins(admin, c);
		assertEquals(Set.of(adminId), idSet(admins.getMembers()));
		Set<String> potential = idSet(au.getPotentialAdmins(admin, c));
		// A group from another circle may still be offered as a manager, while current managers
		// and the circle itself are not.
		assertTrue(potential.contains(plainId) && potential.contains(group));
		assertFalse(potential.contains(adminId) || potential.contains(c));
		// add group au_group as a second manager
		AdminBrowserTO g = BrowserMeta.FACTORY.createUserGroupBrowserTO();
		g.setId(group);
		admins.getMembers().add(g);
		// Both the save result and a fresh load show the group next to the creator, and the group
		// is then no longer offered.
		assertEquals(Set.of(adminId, group), idSet(au.saveAdmins(admin, admins).getMembers()));
		assertEquals(Set.of(adminId, group), idSet(au.loadAdmins(admin, c).getMembers()));
		assertFalse(idSet(au.getPotentialAdmins(admin, c)).contains(group));
	}

	@Test
	void generalPropertiesAreSavedAndLoaded() {
		String c = au.createAUSubjects(admin, List.of(circleTO("au general"))).get(0).getId();
		AUGeneralPropertiesTO p = au.loadGeneralProperties(admin, c);
		assertEquals("au general", p.getName());
		assertEquals("au general description", p.getDescription());
		// Each save raises the lock version by one, for example from 3 to 4, and returns the new
		// value.
		int lock = p.getLockVersion();
		p.setDescription("changed");
		assertEquals(lock + 1, au.saveGeneralProperties(admin, p).getLockVersion());
		assertEquals("changed", au.loadGeneralProperties(admin, c).getDescription());
		// a user's general name is his full name
		assertEquals("Last au_general, First au_general", au.loadGeneralProperties(admin, createUser("au_general"))
				.getName());
	}

	@Test
	void detailPropertiesAreSavedAndLoaded() {
		String u = createUser("au_detail");
		// The cast holds because the id is a user's; groups and circles give other detail types.
		AUUserDetailPropertiesTO p = (AUUserDetailPropertiesTO) au.loadDetailProperties(admin, u);
		assertEquals("au_detail", p.getUserId());
		assertEquals("First au_detail", p.getFirstname());
		p.setCompany("ACME");
		p.setMail("d@example.com");
		// The saved company also shows in getAllUsers, not only in the detail properties.
		au.saveDetailProperties(admin, p);
		AUUserDetailPropertiesTO back = (AUUserDetailPropertiesTO) au.loadDetailProperties(admin, u);
		assertEquals("ACME", back.getCompany());
		assertEquals("d@example.com", back.getMail());
		assertEquals("ACME", byName(au.getAllUsers(admin), "au_detail").getCompany());
	}

	@Test
	void rolesAreSavedAndGrantFunctionalRights() throws Exception {
		String u = createUser("au_roles");
		List<AURoleTO> editable = au.getUserRoles(admin);
		// One editable entry for each regular role.
		assertEquals(AuthRoleUtil.REGULAR_ROLES.size(), editable.size());
		AUUserRolesPropertiesTO p = au.loadRoleProperties(admin, u);
		AURoleTO design = p.getRoles().stream().filter(r -> r.getRole() == AuthRole.DESIGN).findFirst().get();
		// A user created without roles has only USE, so DESIGN starts unassigned but can be
		// changed by the admin.
		assertFalse(design.isAssigned());
		assertTrue(design.isWritable());
		design.setAssigned(true);
		AUUserRolesPropertiesTO saved = au.saveRoleProperties(admin, p);
		// p still holds the old lock version, which is why the second save with p below is
		// refused.
		assertEquals(p.getLockVersion() + 1, saved.getLockVersion());
		// Functional rights are worked out at login, so a fresh login shows what the new role
		// grants.
		XmLoginSessionTO session = login("au_roles", "TEST");
		assertTrue(session.getFunctionalRights().contains(FunctionalRight.CREATE_PACKAGE));
		// a stale lock version is refused when roles change
		p.getRoles().stream().filter(r -> r.getRole() == AuthRole.TEST).findFirst().get().setAssigned(true);
		assertThrows(OptimisticLockingException.class, () -> au.saveRoleProperties(admin, p));
		// a user may read his own roles but not those of others
		assertEquals(u, au.loadRoleProperties(session.getSessionId(), u).getId());
		assertThrows(OperationAuthorizationException.class, () -> au.loadRoleProperties(session.getSessionId(), adminId));
		// the role SUPPORT makes its user member of the support circle and group
		assertFalse(names(au.getAUChildren(admin, u, List.of())).contains("support"));
		// setRoles replaces the whole set, so USE and DESIGN are listed again to keep them.
		setRoles(admin, u, EnumSet.of(AuthRole.USE, AuthRole.DESIGN, AuthRole.SUPPORT));
		assertEquals(Set.of("everyone", "support"), names(au.getAUChildren(admin, u, List.of(ElementKind.USER_CIRCLE))));
		assertEquals(Set.of("support"), names(au.getAUChildren(admin, u, List.of(ElementKind.USER_GROUP))));
	}

	@Test
	void renameAUSubjectRenamesGroupsAndCircles() {
		String c = au.createAUSubjects(admin, List.of(circleTO("au rename"))).get(0).getId();
		// The rename returns the name that was stored.
		assertEquals("au renamed", au.renameAUSubject(admin, "au renamed", c));
		assertEquals("au renamed", au.loadGeneralProperties(admin, c).getName());
		// names stay unique: among circles, and among the groups of one circle
		assertThrows(IllegalParameterException.class, () -> au.renameAUSubject(admin, "au_circle", c));
		// The group sits in au_circle, where au_group already exists, so the second rename is
		// refused.
		String g = au.createAUSubjects(admin, List.of(groupTO("au rename group", circle))).get(0).getId();
		assertThrows(IllegalParameterException.class, () -> au.renameAUSubject(admin, "au_group", g));
		// users are not renamed here
		assertThrows(OperationNotPossibleException.class, () -> au.renameAUSubject(admin, "x", plainId));
	}

	@Test
	void emergencyRoleIsAssignedListedAndRevoked() throws Exception {
		String u = createUser("au_emergency");
		// The system session grants OPERATE, and with it the user appears in getEmergencyUsers;
		// plain, with only USE, does not.
		setRoles(sys, u, EnumSet.of(AuthRole.USE, AuthRole.OPERATE));
		assertTrue(idSet(au.getEmergencyUsers(admin)).contains(u));
		assertFalse(idSet(au.getEmergencyUsers(admin)).contains(plainId));
		// The reason text is required; the empty reason below is refused as a parameter error.
		au.assignEmergencyUser(admin, u, "incident 42");
		XmLoginSessionTO session = login("au_emergency", "TEST");
		// Both the emergency flag and the extra DELETE_USER right appear only in a session logged
		// in after the assignment.
		assertTrue(session.getUser().isEmergencyUser());
		assertTrue(session.getFunctionalRights().contains(FunctionalRight.DELETE_USER));
		au.revokeEmergencyUser(admin, List.of(u));
		// After the revocation, a new login no longer carries the flag.
		assertFalse(login("au_emergency", "TEST").getUser().isEmergencyUser());

		// a reason is needed, nobody makes himself emergency user, and only who may become one
		assertThrows(IllegalParameterException.class, () -> au.assignEmergencyUser(admin, u, ""));
		// The admin cannot assign himself, and plain cannot be assigned because he is not among
		// the emergency users.
		assertThrows(OperationAuthorizationException.class, () -> au.assignEmergencyUser(admin, adminId, "me"));
		assertThrows(OperationAuthorizationException.class, () -> au.assignEmergencyUser(admin, plainId, "him"));
	}

	@Test
	void deleteAUSubjectsRunsAsJob() throws Exception {
		String u = createUser("au_delete");
		String c = au.createAUSubjects(admin, List.of(circleTO("au delete", u))).get(0).getId();
		String g = au.createAUSubjects(admin, List.of(groupTO("au delete group", c, u))).get(0).getId();
		// Deleting runs as a job; awaitJob blocks until it ends, so the assertions see the
		// finished result.
		awaitJob(admin, au.deleteAUSubjects(admin, List.of(u)));
		assertFalse(idSet(au.getAllUsers(admin)).contains(u));
		// the group and the circle lost their only member and went with him
		assertFalse(idSet(au.getAUObjects(admin, List.of())).contains(c));
		assertFalse(idSet(au.getAUObjects(admin, List.of())).contains(g));

		String c2 = au.createAUSubjects(admin, List.of(circleTO("au delete 2", plainId))).get(0).getId();
		// Deleting a circle leaves its members in place, as plain shows.
		awaitJob(admin, au.deleteAUSubjects(admin, List.of(c2)));
		assertFalse(idSet(au.getAUObjects(admin, List.of())).contains(c2));
		assertTrue(idSet(au.getAllUsers(admin)).contains(plainId));
	}

	@Test
	void deleteAUSubjectsRefusesSystemSubjectsAndLastManagers() throws Exception {
		// everyone is looked up by name because the fixture only knows its name.
		String everyone = byName(au.getAUObjects(admin, List.of(ElementKind.USER_CIRCLE)), "everyone").getId();
		// The refusal comes through awaitJob, and everyone is still listed afterwards.
		assertThrows(IllegalParameterException.class, () -> awaitJob(admin, au.deleteAUSubjects(admin, List.of(everyone))));
		assertTrue(idSet(au.getAUObjects(admin, List.of())).contains(everyone));
		// a user that is the only manager of a circle stays, and so does the whole job's work
		String u = createUser("au_manager");
		// The MODEL role lets this user create a circle of his own, which makes him its only
		// manager.
		setRoles(sys, u, EnumSet.of(AuthRole.USE, AuthRole.MODEL));
		String managerSession = login("au_manager", "TEST").getSessionId();
		String managed = au.createAUSubjects(managerSession, List.of(circleTO("au managed"))).get(0).getId();
		String bystander = createUser("au_bystander");
		// The bystander in the same request is not deleted either: one refused subject fails the
		// whole job.
		ServerFaultException e = assertThrows(OperationNotPossibleException.class,
				() -> awaitJob(admin, au.deleteAUSubjects(admin, List.of(bystander, u))));
		assertNotNull(e.getMessage());
		assertTrue(idSet(au.getAllUsers(admin)).containsAll(Set.of(u, bystander)));
		assertTrue(idSet(au.getAUObjects(admin, List.of())).contains(managed));
		// nobody deletes himself, unknown ids are refused before a job starts
		assertThrows(OperationNotPossibleException.class, () -> awaitJob(admin, au.deleteAUSubjects(admin, List.of(adminId))));
		// An id that matches no user fails in deleteAUSubjects itself, without awaitJob.
		assertThrows(InvalidUserException.class, () -> au.deleteAUSubjects(admin, List.of("A999999")));
	}

	@Test
	void plainUsersMayNotAdministrate() {
		// Without an administrative role, plain is refused with an authorization error on every
		// call, before any subject is looked at.
		assertThrows(OperationAuthorizationException.class, () -> au.getAUObjects(plain, List.of()));
		assertThrows(OperationAuthorizationException.class, () -> au.getAllUsers(plain));
		assertThrows(OperationAuthorizationException.class,
				() -> au.createAUSubjects(plain, List.of((CreateAUSubjectTO) circleTO("au refused"))));
		assertThrows(OperationAuthorizationException.class, () -> au.deleteAUSubjects(plain, List.of(group)));
		assertThrows(OperationAuthorizationException.class, () -> au.getCircleUsers(plain, List.of(circle)));
		assertThrows(OperationAuthorizationException.class, () -> au.renameAUSubject(plain, "x", circle));
		// The members are loaded with the admin session, so only the save is made as plain.
		assertThrows(OperationAuthorizationException.class, () -> au.saveMembers(plain, au.loadMembers(admin, circle)));
		assertThrows(OperationAuthorizationException.class, () -> au.getUserRoles(plain));
		// The refused create left no circle behind.
		assertFalse(names(au.getAUObjects(admin, List.of())).contains("au refused"));
	}

	@Test
	void systemSubjectsAndForeignCirclesAreProtected() throws Exception {
		String everyone = byName(au.getAUObjects(admin, List.of(ElementKind.USER_CIRCLE)), "everyone").getId();
		// System subjects are refused with OperationNotPossibleException, not with an
		// authorization error; the properties come back read-only, and saving them anyway is
		// refused.
		assertThrows(OperationNotPossibleException.class, () -> au.renameAUSubject(admin, "all", everyone));
		AUGeneralPropertiesTO p = au.loadGeneralProperties(admin, everyone);
		assertFalse(p.isWritable());
		p.setDescription("x");
		assertThrows(OperationNotPossibleException.class, () -> au.saveGeneralProperties(admin, p));
		assertThrows(OperationNotPossibleException.class, () -> au.saveMembers(admin, au.loadMembers(admin, everyone)));
		// a circle the caller does not manage
		String u = createUser("au_foreign");
		// The MODEL role passes the authorization check, so the refusals below come from not
		// managing au_circle.
		setRoles(sys, u, EnumSet.of(AuthRole.USE, AuthRole.MODEL));
		String foreign = login("au_foreign", "TEST").getSessionId();
		assertFalse(au.loadMembers(foreign, circle).isWritable());
		assertThrows(OperationNotPossibleException.class, () -> au.renameAUSubject(foreign, "stolen", circle));
		assertThrows(OperationNotPossibleException.class, () -> au.saveMembers(foreign, au.loadMembers(foreign, circle)));
	}

	@Test
	void membershipRulesAreChecked() {
		// names are unique
		assertThrows(IllegalParameterException.class, () -> au.createAUSubjects(admin, List.of(circleTO("au_circle"))));
		assertThrows(IllegalParameterException.class,
				() -> au.createAUSubjects(admin, List.of(groupTO("au_group", circle))));
		assertThrows(IllegalParameterException.class, () -> au.createAUSubjects(admin, List.of(userTO("au_plain"))));
		// a group member must be member of the group's circle
		String outsider = createUser("au_outsider");
		// The outsider is not in au_circle, so the group is refused, and the next line shows that
		// nothing was created.
		assertThrows(OperationNotPossibleException.class,
				() -> au.createAUSubjects(admin, List.of(groupTO("au outsiders", circle, outsider))));
		assertFalse(names(au.getAUObjects(admin, List.of())).contains("au outsiders"));
		// unknown or non-circle ids
		assertThrows(InvalidUserException.class, () -> au.getCircleUsers(admin, List.of("A999999")));
		// A user's id in place of a circle is refused like an unknown id.
		assertThrows(InvalidUserException.class, () -> au.getCircleUsers(admin, List.of(plainId)));
	}

	@Test
	void groupNamesAreUniqueInACircleWithoutGroups() {
		String c = au.createAUSubjects(admin, List.of(circleTO("au no groups yet"))).get(0).getId();
		// Both groups are in one request, and the circle has no groups yet, so the duplicate is
		// caught inside the request itself.
		assertThrows(IllegalParameterException.class,
				() -> au.createAUSubjects(admin, List.of(groupTO("au twin", c), groupTO("au twin", c))));
	}

	@Test
	void losingAllGroupEditRolesEndsGroupManagement() {
		String u = createUser("au_group_manager");
		// DOMAIN and RIGHTS let this user manage groups; with only USE he may not.
		setRoles(sys, u, EnumSet.of(AuthRole.USE, AuthRole.DOMAIN, AuthRole.RIGHTS));
		String c = au.createAUSubjects(admin, List.of(circleTO("au group managers", u))).get(0).getId();
		CreateAUUserGroupTO managed = groupTO("au managed group", c);
		managed.getMembers().add(member(u, true));
		// The member added with canManage true becomes a manager next to the creator.
		String g = au.createAUSubjects(admin, List.of(managed)).get(0).getId();
		assertEquals(Set.of(adminId, u), idSet(au.loadAdmins(admin, g).getMembers()));
		// Taking away the roles alone removes him from the group's managers; the group is not
		// saved again.
		setRoles(sys, u, EnumSet.of(AuthRole.USE));
		assertEquals(Set.of(adminId), idSet(au.loadAdmins(admin, g).getMembers()));
	}

	// ------------------------------------------------------------------------------------------
	// LDAP: the test's users in the container's directory (ServerTestBase), which the container binds
	// as exam/ldapcfg through LDAPConfigFactory from the directory settings.

	@BeforeAll
	static void directoryUsers() throws Exception {
		// The container, and with it the test directory, must be up before entries can be added;
		// without LDAP no entries are added.
		container();
		if (ExamServerSharedConstants.USE_LDAP) {
			// The second user's last name also starts with "Dapp", and the third entry is not a
			// user but has a matching last name, so a lookup must skip it.
			directory.add("dn: cn=ldapuser,dc=example,dc=com", "objectClass: user", "cn: ldapuser", "givenName: Lena",
					"sn: Dapper", "mail: lena@example.com", "department: QA",
					"distinguishedName: CN=ldapuser,OU=Staff,DC=corp,DC=example,DC=com");
			directory.add("dn: cn=ldapother,dc=example,dc=com", "objectClass: user", "cn: ldapother", "givenName: Otto",
					"sn: Dappling", "department: Dev");
			directory.add("dn: cn=notauser,dc=example,dc=com", "objectClass: device", "cn: notauser", "sn: Dapper");
		}
	}

	@Test
	void lookupUserSearchesTheDirectory() throws Exception {
		assumeTrue(ExamServerSharedConstants.USE_LDAP, "the test JVM runs without -Dexam.useLdap=true");
		AUSearchQueryTO q = AuthorizationMeta.FACTORY.createAUSearchQueryTO();
		// This part of the last name matches both users and, by its object class, not the device.
		q.setLastnamePattern("Dapp");
		List<UserBrowserTO> found = au.lookupUser(admin, q);
		assertEquals(Set.of("ldapuser", "ldapother"), found.stream().map(UserBrowserTO::getUserId).collect(Collectors.toSet()));
		UserBrowserTO lena = found.stream().filter(u -> "ldapuser".equals(u.getUserId())).findFirst().get();
		assertEquals("Lena", lena.getFirstname());
		assertEquals("lena@example.com", lena.getMail());
		// The expected domain corp.example is made of the first two DC parts of the entry's
		// distinguishedName.
		assertEquals("corp.example", lena.getDomain());
		// the user id matches exactly, the other patterns in part
		q.setUseridPattern("ldapuse");
		assertTrue(au.lookupUser(admin, q).isEmpty());
		q.setUseridPattern(null);
		// The last name pattern is still set and the department pattern is added; only the entry
		// whose department contains "De" matches.
		q.setDepartmentPattern("De");
		assertEquals(List.of("ldapother"), au.lookupUser(admin, q).stream().map(UserBrowserTO::getUserId)
				.collect(Collectors.toList()));
		assertThrows(OperationAuthorizationException.class, () -> au.lookupUser(plain, q));
		// a directory that does not answer is reported as such
		directory.shutDown("ldap", true);
		try {
			assertThrows(LdapException.class, () -> au.lookupUser(admin, q));
		} finally {
			directory.startListening();
		}
	}

	@Test
	void loginOfANewUserTakesHisDataFromTheDirectory() throws Exception {
		assumeTrue(ExamServerSharedConstants.USE_LDAP, "the test JVM runs without -Dexam.useLdap=true");
		// Logging in as LDAPUSER gives the lower-case user id "ldapuser", together with the names
		// and department from the directory entry.
		UserBrowserTO user = login("LDAPUSER", "corp").getUser();
		assertEquals("ldapuser", user.getUserId());
		assertEquals("Lena", user.getFirstname());
		assertEquals("Dapper", user.getLastname());
		assertEquals("QA", user.getDepartment());
		// a user the directory does not know is still created
		String firstname = login("nobody_in_ldap", "corp").getUser().getFirstname();
		assertTrue(firstname == null || firstname.isEmpty());
	}
}
