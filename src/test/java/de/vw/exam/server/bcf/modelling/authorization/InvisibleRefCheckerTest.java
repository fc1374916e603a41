/*
 * Checks that saving a python operation body refuses references to elements that were deleted or
 * never existed, and keeps references to live ones. The test sets the shared facade field first;
 * the two helpers rely on it. saveReferringTo loads the operation through load, swaps in a
 * one-fragment body and saves it. The last read-back shows that a refused save leaves the stored
 * body as it was.
 */
package de.vw.exam.server.bcf.modelling.authorization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.vw.exam.server.api.view.PythonBodyLocal;
import de.vw.exam.server.api.view.RefactoringLocal;
import de.vw.exam.server.bcf.modelling.modul.EditorTestBase;
import de.vw.exam.server.shared.common.exception.NonExistentElementException;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.create.CreateOperationTO;
import de.vw.exam.shared.ws1.pythonbody.PBOperationCTO;
import de.vw.exam.shared.ws1.types.ElementVersionIdTO;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.TextReferenceTO;
import de.vw.exam.shared.ws1.types.TypesMeta;

import org.junit.jupiter.api.Test;

/**
 * References in saved serialized data must point at existing, visible elements (checked by
 * InvisibleRefChecker through the python body editor's save).
 */
class InvisibleRefCheckerTest extends EditorTestBase {

	/**
	 * Assigned at the start of the test method; load and saveReferringTo fail with a
	 * NullPointerException if they run before it.
	 */
	static PythonBodyLocal pb;

	/**
	 * Wraps the id in an element version id and asks the facade for that single operation as the
	 * designer, returning the first and only result.
	 */
	static PBOperationCTO load(String op) throws Exception {
		ElementVersionIdTO evi = TypesMeta.FACTORY.createElementVersionIdTO();
		evi.setId(op);
		return pb.load(designer(), list(evi)).get(0);
	}

	/**
	 * Replaces the whole stored body with a single text reference to target. Any earlier fragments
	 * are dropped, so every later read finds the reference at index 0.
	 */
	static void saveReferringTo(String op, String target) throws Exception {
		PBOperationCTO cto = load(op);
		ExamExpressionTO body = TypesMeta.FACTORY.createExamExpressionTO();
		TextReferenceTO ref = TypesMeta.FACTORY.createTextReferenceTO();
		ref.setId(target);
		body.getFragments().add(ref);
		cto.setBody(body);
		pb.save(designer(), list(cto));
	}

	@Test
	void referencesToDeletedOrUnknownElementsAreRefused() throws Exception {
		// Set here rather than in a @BeforeAll method, so the helpers can be used only from this
		// test.
		pb = facade(PythonBodyLocal.class, "PythonBodySessionFacade");
		String pkg = newPackage("invisible references");
		String cls = create(CreateMeta.FACTORY.createCreateImplementationClassTO().eClass(),
				ElementKind.IMPLEMENTATION_CLASS, pkg, "Caller");
		String op = create(CreateMeta.FACTORY.createCreateOperationTO().eClass(), ElementKind.OPERATION_IMPLEMENTATION,
				cls, "run", (CreateOperationTO c) -> c.setImplementationType(ImplementationType.PYTHON));
		String kept = create(CreateMeta.FACTORY.createCreateImplementationClassTO().eClass(),
				ElementKind.IMPLEMENTATION_CLASS, pkg, "Kept");
		String gone = create(CreateMeta.FACTORY.createCreateImplementationClassTO().eClass(),
				ElementKind.IMPLEMENTATION_CLASS, pkg, "Gone");
		// Waits until the delete job finishes, so "gone" is already deleted when the saves below
		// run.
		awaitJob(designer(), facade(RefactoringLocal.class, "RefactoringSessionFacade").deleteElements(designer(),
				list(gone)));

		// A reference to an existing class is accepted, and the read-back shows it was stored.
		saveReferringTo(op, kept);
		assertEquals(kept, ((TextReferenceTO) load(op).getBody().getFragments().get(0)).getId());
		// The reference to the deleted class is refused with the same exception as a reference to
		// an id that never existed.
		assertThrows(NonExistentElementException.class, () -> saveReferringTo(op, gone));
		// An id that matches no element, which the expected exception confirms.
		assertThrows(NonExistentElementException.class, () -> saveReferringTo(op, "I987654321"));
		// Still points at "kept", so neither refused save overwrote the body stored first.
		assertEquals(kept, ((TextReferenceTO) load(op).getBody().getFragments().get(0)).getId());
	}
}
