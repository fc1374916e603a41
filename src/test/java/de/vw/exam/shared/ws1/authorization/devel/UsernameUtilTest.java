package de.vw.exam.shared.ws1.authorization.devel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The names of users shown in rights and properties.
 */
class UsernameUtilTest {

	@Test
	void shownNamesOfUsers() {
		assertEquals("Miller, John (K-EFT)", UsernameUtil.getFullName(" Miller ", "John", "K-EFT", "jm", "DOM"));
		assertEquals("Miller (K-EFT)", UsernameUtil.getFullName("Miller", " ", "K-EFT", "jm", "DOM"));
		assertEquals("John", UsernameUtil.getFullName(null, "John", "", "jm", "DOM"));
		// Without a name the department is ignored.
		assertEquals("DOM\\jm", UsernameUtil.getFullName(null, null, "K-EFT", "jm", "DOM"));
		assertEquals("jm", UsernameUtil.getFullName("", "", null, "jm", null));
		assertEquals("", UsernameUtil.getFullName(null, null, null, null, null));
	}
}
