/*
 * Exercises the script facade end to end against the server that ServerTestBase provides. setUp
 * runs once, opens a designer session and creates one package, and every test creates its own
 * script in that package. The tests then load, save or list that script through the facade. The
 * static fields are shared by all tests, so each test uses a distinct script name to stay
 * independent of the others and of their order. The last test switches to a reader session to
 * check that rights reach both the writable flag and save, and it also checks the errors for a
 * missing id and for an element of another kind.
 */
package de.vw.exam.server.bcf.modelling.modul.gs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.GroovyScriptLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.shared.common.exception.ElementKindMismatchException;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.groovy.GSGroovyScriptCTO;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GroovyScriptSessionFacadeTest extends ServerTestBase {

	private static GroovyScriptLocal gs;
	private static String session;
	private static String pkg;

	@BeforeAll
	static void setUp() throws Exception {
		// The facade is looked up by its local interface and its name. The assertions on
		// isWritable and save further down rely on the session from designer() having write
		// rights.
		gs = facade(GroovyScriptLocal.class, "GroovyScriptSessionFacade");
		session = designer();
		pkg = create(session, root(), ElementKind.PACKAGE, "GsPkg", CreateMeta.FACTORY.createCreatePackageTO());
	}

	private static String newScript(String name) throws Exception {
		// Every script goes into the shared package, which is why the body of a loaded script
		// begins with that package's name.
		return create(session, pkg, ElementKind.SCRIPT, name, CreateMeta.FACTORY.createCreateScriptTO());
	}

	@Test
	void loadGivesTheTemplateOfANewScript() throws Exception {
		String id = newScript("Hello");
		GSGroovyScriptCTO cto = gs.load(session, Collections.singletonList(id)).get(0);
		assertEquals(id, cto.getId());
		// The template of a new script begins with a package line that ends in CRLF and declares a
		// class named after the script. The body is passed as the assertion message, so a mismatch
		// shows the whole text.
		assertTrue(cto.getBody().startsWith("package GsPkg\r\n"), cto.getBody());
		assertTrue(cto.getBody().contains("public class Hello {"));
		assertEquals("GsPkg", cto.getPackageFullname().getDisplayText());
		assertTrue(cto.isWritable());
	}

	@Test
	void saveStoresTheBodyThatLoadReturns() throws Exception {
		String id = newScript("Saved");
		GSGroovyScriptCTO cto = gs.load(session, Collections.singletonList(id)).get(0);
		cto.setBody("println 'changed'");
		LockedObjectTO saved = gs.save(session, Collections.singletonList(cto)).get(0);
		assertEquals(id, saved.getId());
		// Save returns a lock version above the one that was loaded, so after the save the version
		// held by the loaded CTO is behind the stored one.
		assertTrue(saved.getLockVersion() > cto.getLockVersion());
		assertEquals("println 'changed'", gs.load(session, Collections.singletonList(id)).get(0).getBody());
	}

	@Test
	void loadAllListsTheScriptsOfTheModel() throws Exception {
		String id = newScript("Listed");
		List<GSGroovyScriptCTO> all = gs.loadAll(session);
		assertTrue(all.stream().anyMatch(s -> s.getId().equals(id) && s.getName().getDisplayText().equals("Listed")));
	}

	@Test
	void rightsAndWrongIds() throws Exception {
		String id = newScript("Guarded");
		// USE opens scripts read-only and may not save them
		String user = reader();
		// The reader loads the same script, but the facade marks it read-only. Saving the
		// unchanged CTO then fails with an authorization error.
		GSGroovyScriptCTO cto = gs.load(user, Collections.singletonList(id)).get(0);
		assertFalse(cto.isWritable());
		assertFalse(gs.loadAll(user).stream().anyMatch(GSGroovyScriptCTO::isWritable));
		assertThrows(OperationAuthorizationException.class, () -> gs.save(user, Collections.singletonList(cto)));
		// an unknown id and an element of another kind
		assertThrows(NonExistentElementException.class, () -> gs.load(session, Collections.singletonList("I999999")));
		// pkg is an existing id of a package, so this case reaches the kind check instead of the
		// existence check used just above.
		assertThrows(ElementKindMismatchException.class, () -> gs.load(session, Collections.singletonList(pkg)));
	}
}
