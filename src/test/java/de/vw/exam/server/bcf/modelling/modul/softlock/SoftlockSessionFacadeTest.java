/*
 * Checks the soft lock facade with sessions that sessions() creates once. a and a2 are two logins
 * of the same SYSTEM user and b is another SYSTEM user. c is a TEST user whose user record session
 * a creates through the authorization facade before c logs in. Each test locks a package of its
 * own under the root, so locks left by one test do not affect another. state reads the lock of one
 * element with isLocked, and heldBy tells whether the asking session holds it.
 */
package de.vw.exam.server.bcf.modelling.modul.softlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.AuthorizationLocal;
import de.vw.exam.server.api.view.RefactoringLocal;
import de.vw.exam.server.api.view.SoftlockLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.SoftLockException;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.authorization.AuthorizationMeta;
import de.vw.exam.shared.ws1.authorization.CreateAUUserTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateMeta;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Soft locks on model elements: users a and b (system users, may write everything) and c (may only
 * read the model) lock, refresh, check and release a package of their own.
 */
class SoftlockSessionFacadeTest extends ServerTestBase {

	static SoftlockLocal locks;
	/**
	 * a2 is a second session of lock_a, so it shows that a lock belongs to the session rather than
	 * to the user.
	 */
	static String a, a2, b, c;

	@BeforeAll
	static void sessions() throws Exception {
		locks = facade(SoftlockLocal.class, "SoftlockSessionFacade");
		a = login("lock_a", "SYSTEM").getSessionId();
		a2 = login("lock_a", "SYSTEM").getSessionId();
		b = login("lock_b", "SYSTEM").getSessionId();
		CreateAUUserTO reader = AuthorizationMeta.FACTORY.createCreateAUUserTO();
		reader.setUserId("lock_c");
		reader.setDomain("TEST");
		// The user record for lock_c must exist before c can log in.
		facade(AuthorizationLocal.class, "AuthorizationSessionFacade").createAUSubjects(a, List.of(reader));
		c = login("lock_c", "TEST").getSessionId();
	}

	static String newPackage(String name) throws Exception {
		return create(a, root(), ElementKind.PACKAGE, name, CreateMeta.FACTORY.createCreatePackageTO());
	}

	static LockedObjectTO state(String session, String id) {
		return locks.isLocked(session, List.of(id)).get(0);
	}

	static boolean heldBy(LockedObjectTO to) {
		// The asking session holds the lock only while its own expiry lies in the future; a free
		// element or one held by another session gives no such time.
		return to.getLockedByThisSessionUntil() > System.currentTimeMillis();
	}

	@Test
	void acquireLocksForTheSessionOnly() throws Exception {
		String id = newPackage("lock acquire");
		LockedObjectTO mine = locks.acquire(a, List.of(id)).get(0);
		assertEquals(id, mine.getId());
		assertTrue(heldBy(mine));
		// The holder is shown as domain, backslash and user id: SYSTEM and lock_a give
		// SYSTEM\lock_a.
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
		String id = newPackage("lock refresh");
		long until = locks.acquire(a, List.of(id)).get(0).getLockedByThisSessionUntil();
		Thread.sleep(20);
		// The 20 ms pause makes the extended expiry strictly greater than the first one.
		assertTrue(locks.refresh(a, List.of(id)).get(0).getLockedByThisSessionUntil() > until);
		// refreshing a lock not held acquires it, one held by another stays his
		String free = newPackage("lock refresh free");
		assertTrue(heldBy(locks.refresh(b, List.of(free)).get(0)));
		assertFalse(heldBy(locks.refresh(b, List.of(id)).get(0)));
		assertEquals("SYSTEM\\lock_a", state(b, id).getLockedBy());
	}

	@Test
	void isLockedReportsWithoutChangingAnything() throws Exception {
		String id = newPackage("lock isLocked");
		LockedObjectTO free = state(a, id);
		assertEquals(ElementKind.PACKAGE, free.getType());
		// A free element may report null or an empty holder, and both count as no holder here.
		assertEquals("", free.getLockedBy() == null ? "" : free.getLockedBy());
		assertFalse(heldBy(free));
		assertTrue(free.isWritable());
		// still free for b
		assertTrue(heldBy(locks.acquire(b, List.of(id)).get(0)));
		assertEquals("SYSTEM\\lock_b", state(a, id).getLockedBy());
	}

	@Test
	void releaseFreesTheElementForOthers() throws Exception {
		String id = newPackage("lock release");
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
		String id = newPackage("lock expired");
		locks.acquire(a, List.of(id));
		// Moving EXTENDEDAT back 31 minutes (1,860,000 ms) lets the lock expire; ELEMENTID is the
		// element id without its first character, and exactly one row must match.
		assertEquals(1, update("UPDATE XMSOFTLOCK SET EXTENDEDAT = ? WHERE ELEMENTID = ?",
				System.currentTimeMillis() - 31L * 60 * 1000, Long.parseLong(id.substring(1))));
		assertFalse(heldBy(state(a, id)));
		assertTrue(heldBy(locks.acquire(b, List.of(id)).get(0)));
	}

	@Test
	void onlyVisibleElementsAndOnlyWritableOnesAreLocked() throws Exception {
		String id = newPackage("lock readers");
		// a reader sees the element but may not write it: no lock
		LockedObjectTO reader = locks.acquire(c, List.of(id)).get(0);
		assertFalse(heldBy(reader));
		assertFalse(reader.isWritable());
		assertTrue(heldBy(locks.acquire(a, List.of(id)).get(0)));
		// unknown elements are refused for all of the request
		String other = newPackage("lock untouched");
		// One unknown id fails the whole request, and the valid package in the same request stays
		// unlocked.
		assertThrows(ServerFaultException.class, () -> locks.acquire(a, List.of(other, "I999999999")));
		assertFalse(heldBy(state(a, other)));
	}

	@Test
	void lockedElementsAreNotDeleted() throws Exception {
		String id = newPackage("lock locked delete");
		locks.acquire(a, List.of(id));
		RefactoringLocal refactoring = facade(RefactoringLocal.class, "RefactoringSessionFacade");
		// deleteElements runs as a job, so the SoftLockException comes from awaitJob; the package
		// then still exists and keeps a's lock.
		int job = refactoring.deleteElements(b, List.of(id));
		assertThrows(SoftLockException.class, () -> awaitJob(b, job));
		assertEquals(ElementKind.PACKAGE, state(b, id).getType());
		assertEquals("SYSTEM\\lock_a", state(b, id).getLockedBy());
	}
}
