/*
 * Gives the editor facade tests shared helpers on top of ServerTestBase. Elements are built by
 * creating a create transfer object from its EMF class, letting an optional callback fill it, and
 * passing it to the inherited create call in the designer's session, which returns the new
 * element's id. Packages go below root(), and most tests start from newPackage. A second designer
 * session is made lazily and cached for the JVM, so soft locks can be taken by a client other than
 * the one under test.
 */
package de.vw.exam.server.bcf.modelling.modul;

import de.vw.exam.server.api.view.SoftlockLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.emf.ecore.EClass;

/**
 * Shared setup of the editor facade tests: the designer's session in another client process,
 * elements created as the designer through ModelerLocal.createElements as a client does.
 */
public abstract class EditorTestBase extends ServerTestBase {

	/**
	 * A session id cached across every test class in the same JVM, because the field is static; it
	 * stays null until otherClient() is first called.
	 */
	private static String otherClient;

	/** @return a session of the designer in another client process */
	protected static synchronized String otherClient() throws Exception {
		// The first caller logs in once, and every later call returns the same session;
		// synchronized stops two concurrent first calls from logging in twice.
		if (otherClient == null) {
			otherClient = login("designer", "SYSTEM").getSessionId();
		}
		return otherClient;
	}

	/** Soft-locks the elements in the designer's other client. */
	protected static void lockElsewhere(String... ids) throws Exception {
		// Locks are taken in the cached second session, so the designer's main session sees the
		// elements as locked by someone else.
		facade(SoftlockLocal.class, "SoftlockSessionFacade").acquire(otherClient(), list(ids));
	}

	/** @return the XML id of the designer's model configuration */
	protected static String config() throws Exception {
		// Asks designerLogin() for the login each time and reads the model configuration id from
		// it.
		return designerLogin().getModelConfig().getId();
	}

	/**
	 * Creates one element as the designer.
	 *
	 * @return its XML id
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends CreateElementTO> String create(EClass createClass, ElementKind kind, String parentId,
			String name, Consumer<T> init) throws Exception {
		// An unchecked cast: T must match the instance class of createClass, or the callback
		// throws ClassCastException when it runs.
		T to = (T) CreateMeta.FACTORY.create(createClass);
		// A null callback leaves the transfer object with its factory defaults; the four-argument
		// overload depends on this.
		if (init != null) {
			init.accept(to);
		}
		// Name, kind and parent go to the inherited create together with the filled transfer
		// object, always in the designer's session.
		return create(designer(), parentId, kind, name, to);
	}

	/**
	 * For element kinds that need nothing beyond name and parent.
	 */
	protected static String create(EClass createClass, ElementKind kind, String parentId, String name) throws Exception {
		return create(createClass, kind, parentId, name, null);
	}

	/** @return a new package below the root package */
	protected static String newPackage(String name) throws Exception {
		// Each call adds a new package below root(), so tests that create their elements inside it
		// do not touch one another's.
		return create(CreateMeta.FACTORY.createCreatePackageTO().eClass(), ElementKind.PACKAGE, root(), name);
	}

	/** @return a one-element modifiable list */
	@SafeVarargs
	protected static <T> List<T> list(T... items) {
		// Copies every given item, in order, into a new ArrayList, so callers may add to or clear
		// the result; with no arguments it is empty.
		List<T> result = new ArrayList<>();
		Collections.addAll(result, items);
		return result;
	}
}
