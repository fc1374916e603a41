/*
 * Sets each AuthRight alone, first as assigned and then as inherited, on a fresh AUUserRightTO,
 * and checks that no other flag of either kind changes, so no two rights share storage. The last
 * part checks that ADMIN assigned makes isManage true and VISIBLE inherited makes isViewInherited
 * true.
 */
package de.vw.exam.shared.ws1.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.shared.ws1.basetypes.AuthRight;

import org.junit.jupiter.api.Test;

/**
 * Each data right of a subject's rights TO is kept in a flag of its own, assigned and inherited
 * apart, as the rights editor reads and writes them.
 */
class AuthorizationRulesTest {

	@Test
	void everyRightHasItsOwnFlags() {
		for (AuthRight right : AuthRight.VALUES) {
			AUUserRightTO to = AuthorizationMeta.FACTORY.createAUUserRightTO();
			to.setRightAssigned(right, true);
			for (AuthRight other : AuthRight.VALUES) {
				assertEquals(other == right, to.isRightAssigned(other), right + " " + other);
				assertEquals(false, to.isRightInherited(other), right + " " + other);
			}
			to.setRightInherited(right, true);
			// The assigned flag is cleared after inherited is set, so the next loop must find
			// inherited set alone.
			to.setRightAssigned(right, false);
			for (AuthRight other : AuthRight.VALUES) {
				assertEquals(other == right, to.isRightInherited(other), right + " " + other);
				assertEquals(false, to.isRightAssigned(other), right + " " + other);
			}
		}
		AUUserRightTO to = AuthorizationMeta.FACTORY.createAUUserRightTO();
		to.setRightAssigned(AuthRight.ADMIN, true);
		to.setRightInherited(AuthRight.VISIBLE, true);
		assertEquals(true, to.isManage());
		assertEquals(true, to.isViewInherited());
	}
}
