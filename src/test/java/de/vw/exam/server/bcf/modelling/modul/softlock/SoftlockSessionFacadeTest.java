package de.vw.exam.server.bcf.modelling.modul.softlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.AuthorizationLocal;
import de.vw.exam.server.api.view.JobLocal;
import de.vw.exam.server.api.view.ModelerLocal;
import de.vw.exam.server.api.view.RefactoringLocal;
import de.vw.exam.server.api.view.SessionLocal;
import de.vw.exam.server.api.view.SoftlockLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.common.em.ExamModelSettings;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.SoftLockException;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.authorization.AuthorizationMeta;
import de.vw.exam.shared.ws1.authorization.CreateAUUserTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.types.JobTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Soft locks on model elements: users a and b (system users, may write everything) and c (may only
 * read the model) lock, refresh, check and release a package of their own.
 */
class SoftlockSessionFacadeTest extends ServerTestBase {

	static SoftlockLocal locks;
	static String a, a2, b, c, rootId;

	@BeforeAll
	static void sessions() throws Exception {
		locks = facade(SoftlockLocal.class, "SoftlockSessionFacade");
		a = login("lock_a", "SYSTEM");
		a2 = login("lock_a", "SYSTEM");
		b = login("lock_b", "SYSTEM");
		CreateAUUserTO reader = AuthorizationMeta.FACTORY.createCreateAUUserTO();
		reader.setUserId("lock_c");
		reader.setDomain("TEST");
		facade(AuthorizationLocal.class, "AuthorizationSessionFacade").createAUSubjects(a, List.of(reader));
		c = login("lock_c", "TEST");
	}

	static String login(String user, String domain) throws Exception {
		SessionLocal session = facade(SessionLocal.class, "SessionSessionFacade");
		var to = session.login(MODEL, user, domain, "de_DE", UUID.randomUUID().toString(), null);
		rootId = to.getModels().get(0).getRootElement().getId();
		return to.getSessionId();
	}

	static String newPackage(String name) throws Exception {
		CreateElementTO p = CreateMeta.FACTORY.createCreatePackageTO();
		p.setType(ElementKind.PACKAGE);
		p.setName(NameUtil.createSimpleNameTO(name));
		p.setContainerElementId(rootId);
		return facade(ModelerLocal.class, "ModelerSessionFacade").createElements(a, List.of(p)).get(0).getId();
	}

	static LockedObjectTO state(String session, String id) {
		return locks.isLocked(session, List.of(id)).get(0);
	}

	static boolean heldBy(LockedObjectTO to) {
		return to.getLockedByThisSessionUntil() > System.currentTimeMillis();
	}

	@Test
	void acquireLocksForTheSessionOnly() throws Exception {
		String id = newPackage("i1 acquire");
		LockedObjectTO mine = locks.acquire(a, List.of(id)).get(0);
		assertEquals(id, mine.getId());
		assertTrue(heldBy(mine));
		assertEquals("SYSTEM\\lock_a", mine.getLockedBy());
		// another user, and the same user in another client process, see the lock but do not get it
		for (String other : List.of(b, a2)) {
			LockedObjectTO theirs = locks.acquire(other, List.of(id)).get(0);
			assertFalse(heldBy(theirs));
			assertEquals("SYSTEM\\lock_a", theirs.getLockedBy());
		}
		assertTrue(heldBy(state(a, id)));
	}

	@Test
	void refreshExtendsTheLock() throws Exception {
		String id = newPackage("i1 refresh");
		long until = locks.acquire(a, List.of(id)).get(0).getLockedByThisSessionUntil();
		Thread.sleep(20);
		assertTrue(locks.refresh(a, List.of(id)).get(0).getLockedByThisSessionUntil() > until);
		// refreshing a lock not held acquires it, one held by another stays his
		String free = newPackage("i1 refresh free");
		assertTrue(heldBy(locks.refresh(b, List.of(free)).get(0)));
		assertFalse(heldBy(locks.refresh(b, List.of(id)).get(0)));
		assertEquals("SYSTEM\\lock_a", state(b, id).getLockedBy());
	}

	@Test
	void isLockedReportsWithoutChangingAnything() throws Exception {
		String id = newPackage("i1 isLocked");
		LockedObjectTO free = state(a, id);
		assertEquals(ElementKind.PACKAGE, free.getType());
		assertEquals("", free.getLockedBy() == null ? "" : free.getLockedBy());
		assertFalse(heldBy(free));
		assertTrue(free.isWritable());
		// still free for b
		assertTrue(heldBy(locks.acquire(b, List.of(id)).get(0)));
		assertEquals("SYSTEM\\lock_b", state(a, id).getLockedBy());
	}

	@Test
	void releaseFreesTheElementForOthers() throws Exception {
		String id = newPackage("i1 release");
		locks.acquire(a, List.of(id));
		// another user cannot release it: he is told who holds it
		assertEquals("SYSTEM\\lock_a", locks.release(b, List.of(id)).get(0).getLockedBy());
		assertTrue(heldBy(state(a, id)));
		LockedObjectTO released = locks.release(a, List.of(id)).get(0);
		assertFalse(heldBy(released));
		assertTrue(heldBy(locks.acquire(b, List.of(id)).get(0)));
	}

	@Test
	void expiredLocksPassToOthers() throws Exception {
		String id = newPackage("i1 expired");
		locks.acquire(a, List.of(id));
		try (Connection con = DriverManager.getConnection(ExamModelSettings.getUrl(MODEL),
				ExamModelSettings.getUser(MODEL), ExamModelSettings.getPassword(MODEL));
				PreparedStatement st = con.prepareStatement("UPDATE XMSOFTLOCK SET EXTENDEDAT = ? WHERE ELEMENTID = ?")) {
			st.setLong(1, System.currentTimeMillis() - 31L * 60 * 1000);
			st.setLong(2, Long.parseLong(id.substring(1)));
			assertEquals(1, st.executeUpdate());
		}
		assertFalse(heldBy(state(a, id)));
		assertTrue(heldBy(locks.acquire(b, List.of(id)).get(0)));
	}

	@Test
	void onlyVisibleElementsAndOnlyWritableOnesAreLocked() throws Exception {
		String id = newPackage("i1 readers");
		// a reader sees the element but may not write it: no lock
		LockedObjectTO reader = locks.acquire(c, List.of(id)).get(0);
		assertFalse(heldBy(reader));
		assertFalse(reader.isWritable());
		assertTrue(heldBy(locks.acquire(a, List.of(id)).get(0)));
		// unknown elements are refused for all of the request
		String other = newPackage("i1 untouched");
		assertThrows(ServerFaultException.class, () -> locks.acquire(a, List.of(other, "I999999999")));
		assertFalse(heldBy(state(a, other)));
	}

	@Test
	void lockedElementsAreNotDeleted() throws Exception {
		String id = newPackage("i1 locked delete");
		locks.acquire(a, List.of(id));
		RefactoringLocal refactoring = facade(RefactoringLocal.class, "RefactoringSessionFacade");
		JobLocal jobs = facade(JobLocal.class, "JobSessionFacade");
		int job = refactoring.deleteElements(b, List.of(id));
		assertThrows(SoftLockException.class, () -> {
			for (int i = 0; i < 600; i++) {
				JobTO p = jobs.getProgress(b, List.of(job)).get(0);
				if (p.getTaskCount() >= 0 && p.getProgress() >= p.getTaskCount()) {
					return;
				}
				Thread.sleep(50);
			}
		});
		assertEquals(ElementKind.PACKAGE, state(b, id).getType());
		assertEquals("SYSTEM\\lock_a", state(b, id).getLockedBy());
	}
}
