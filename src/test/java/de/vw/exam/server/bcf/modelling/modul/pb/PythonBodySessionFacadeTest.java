/*
 * Integration tests for the python body facade, run against a server set up by the test base.
 * setUp creates one package and one implementation class and keeps the session and class id in
 * static fields that every test shares. Each test then creates its own operations under that class
 * and loads them through the facade with a one-element id list. Some tests change the returned
 * body and save it back, then load again to check what was stored. The tests cover what a load
 * returns, stored references, stale lock versions, read-only rights, mismatched implementation
 * kinds and generated operations.
 */
package de.vw.exam.server.bcf.modelling.modul.pb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.PythonBodyLocal;
import de.vw.exam.server.bcf.modelling.ServerTestBase;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.data.design.util.XmImplementedAsKindMismatchException;
import de.vw.exam.server.shared.common.exception.OptimisticLockingException;
import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateOperationTO;
import de.vw.exam.shared.ws1.pythonbody.PBOperationCTO;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.TextReferenceTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Extends ServerTestBase, which supplies facade, designer, reader, create, root and expr.
 */
class PythonBodySessionFacadeTest extends ServerTestBase {

	/**
	 * Facade under test, looked up once in setUp and reused by every test.
	 */
	private static PythonBodyLocal pb;
	/**
	 * Designer session used for every call that is expected to succeed.
	 */
	private static String session;
	/**
	 * Id of the implementation class that newOperation creates every operation under.
	 */
	private static String cls;

	@BeforeAll
	static void setUp() throws Exception {
		pb = facade(PythonBodyLocal.class, "PythonBodySessionFacade");
		session = designer();
		String pkg = create(session, root(), ElementKind.PACKAGE, "PbPkg",
				CreateMeta.FACTORY.createCreatePackageTO());
		cls = create(session, pkg, ElementKind.IMPLEMENTATION_CLASS, "PbClass",
				CreateMeta.FACTORY.createCreateImplementationClassTO());
	}

	/**
	 * Creates an operation implementation under cls and returns its id. The type decides how
	 * pb.load treats it: PYTHON loads a body, while SD makes the load fail with a kind mismatch.
	 */
	private static String newOperation(String name, ImplementationType type) throws Exception {
		CreateOperationTO to = CreateMeta.FACTORY.createCreateOperationTO();
		to.setImplementationType(type);
		return create(session, cls, ElementKind.OPERATION_IMPLEMENTATION, name, to);
	}

	/**
	 * Wraps the id in an immutable one-element list of the form load expects, with only the id
	 * set.
	 */
	private static List<ElementVersionIdTO> ids(String id) {
		ElementVersionIdTO to = TypesMeta.FACTORY.createElementVersionIdTO();
		to.setId(id);
		return Collections.singletonList(to);
	}

	/** @return a body of the text followed by a reference to the element */
	private static ExamExpressionTO referring(String text, String element) {
		// Starts from the fragments that expr builds for the text.
		ExamExpressionTO body = expr(text);
		TextReferenceTO ref = TypesMeta.FACTORY.createTextReferenceTO();
		ref.setId(element);
		// The reference is appended after the text, so fragment 0 is the text and fragment 1 the
		// reference, which is the order saveStoresTheBodyWithItsReferences checks.
		body.getFragments().add(ref);
		return body;
	}

	@Test
	void loadGivesTheBodyOfAPythonOperation() throws Exception {
		String op = newOperation("run", ImplementationType.PYTHON);
		PBOperationCTO cto = pb.load(session, ids(op)).get(0);
		assertEquals(op, cto.getId());
		assertEquals(ImplementationType.PYTHON, cto.getImplementationType());
		// The full name joins package, class and operation with dots, for example
		// PbPkg.PbClass.run.
		assertEquals("PbPkg.PbClass.run", cto.getFullname().getDisplayText());
		assertTrue(cto.isWritable());
	}

	@Test
	void saveStoresTheBodyWithItsReferences() throws Exception {
		String op = newOperation("step", ImplementationType.PYTHON);
		PBOperationCTO cto = pb.load(session, ids(op)).get(0);
		cto.setBody(referring("return ", cls));
		LockedObjectTO saved = pb.save(session, Collections.singletonList(cto)).get(0);
		// A successful save raises the lock version by exactly one, so a body loaded at version n
		// comes back at n+1.
		assertEquals(cto.getLockVersion() + 1, saved.getLockVersion());

		ExamExpressionTO loaded = pb.load(session, ids(op)).get(0).getBody();
		// Passing the display text as the message shows the whole body if the fragment count is
		// wrong.
		assertEquals(2, loaded.getFragments().size(), loaded.getDisplayText());
		assertEquals("return ", loaded.getFragments().get(0).getDisplayText());
		// The cast relies on fragment 1 still being the reference that referring appended.
		assertEquals(cls, ((TextReferenceTO) loaded.getFragments().get(1)).getId());
	}

	@Test
	void aBodyWithAReferenceIsRefusedOnAnOutdatedLockVersion() throws Exception {
		String callee = newOperation("callee", ImplementationType.PYTHON);
		String op = newOperation("caller", ImplementationType.PYTHON);
		PBOperationCTO cto = pb.load(session, ids(op)).get(0);
		cto.setBody(referring("self.", callee));
		// This save raises the stored lock version, but cto keeps the old one, so saving the same
		// object again is stale.
		pb.save(session, Collections.singletonList(cto));
		assertThrows(OptimisticLockingException.class, () -> pb.save(session, Collections.singletonList(cto)));
	}

	@Test
	void rightsLocksAndImplementationKinds() throws Exception {
		String op = newOperation("guarded", ImplementationType.PYTHON);
		// USE opens read-only and may not save
		String user = reader();
		// A reader session gets the body, but it is marked not writable.
		PBOperationCTO cto = pb.load(user, ids(op)).get(0);
		assertFalse(cto.isWritable());
		assertThrows(OperationAuthorizationException.class, () -> pb.save(user, Collections.singletonList(cto)));
		// a save based on an outdated lock version is refused
		PBOperationCTO first = pb.load(session, ids(op)).get(0);
		// Even an unchanged body raises the lock version, so saving first a second time is
		// refused.
		pb.save(session, Collections.singletonList(first));
		assertThrows(OptimisticLockingException.class, () -> pb.save(session, Collections.singletonList(first)));
		// an operation implemented by a sequence diagram has no python body
		String sd = newOperation("diagram", ImplementationType.SD);
		assertThrows(XmImplementedAsKindMismatchException.class, () -> pb.load(session, ids(sd)));
	}

	@Test
	void artificialOperationsAreReadOnly() throws Exception {
		String pkg = create(session, root(), ElementKind.PACKAGE, "PbParams",
				CreateMeta.FACTORY.createCreatePackageTO());
		String pc = create(session, pkg, ElementKind.PARAMETER_CLASS, "Speeds",
				CreateMeta.FACTORY.createCreateParameterClassTO());
		String param = create(session, pc, ElementKind.PARAMETER, "max", CreateMeta.FACTORY.createCreateParameterTO());
		// The id is the parameter id followed by _pget. No operation was created under that id,
		// yet the facade loads it, and its body mentions the parameter name.
		PBOperationCTO cto = pb.load(session, ids(param + "_pget")).get(0);
		assertEquals(param + "_pget", cto.getId());
		assertFalse(cto.isWritable());
		assertTrue(cto.getBody().getDisplayText().contains("max"), cto.getBody().getDisplayText());
	}

}
