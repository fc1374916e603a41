/*
 * Runs the classification facade through ClassificationLocal with a designer session. A shared
 * fixture built once in setUp provides two dimensions, Colour with red, darkRed (based on red) and
 * blue, and Size with big. The helpers create interfaces and expressions in one package, and they
 * assign values by flipping the toBeDeleted flags of the loaded assignment before saving it back.
 * Tag searches are written as expressions mixing links and text and compared as sorted id sets.
 * The tests add their own elements but share the fixture values, so they do not depend on each
 * other's order.
 */
package de.vw.exam.server.bcf.modelling.modul.ca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.api.view.ClassificationLocal;
import de.vw.exam.server.bcf.modelling.authorization.OperationAuthorizationException;
import de.vw.exam.server.bcf.modelling.modul.EditorTestBase;
import de.vw.exam.server.shared.common.exception.IllegalOperationException;
import de.vw.exam.server.shared.common.exception.IllegalParameterException;
import de.vw.exam.server.shared.common.exception.OperationNotPossibleException;
import de.vw.exam.shared.ws1.base.ObjectTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.classification.CAAssignableValueTO;
import de.vw.exam.shared.ws1.classification.CAClassifiedElementTO;
import de.vw.exam.shared.ws1.classification.CAClassifiedElementsCTO;
import de.vw.exam.shared.ws1.classification.CAEditableExpressionTO;
import de.vw.exam.shared.ws1.classification.CATagSearchQueryTO;
import de.vw.exam.shared.ws1.classification.ClassificationMeta;
import de.vw.exam.shared.ws1.create.CreateAttachmentTO;
import de.vw.exam.shared.ws1.create.CreateClassificationExpressionTO;
import de.vw.exam.shared.ws1.create.CreateClassificationValueTO;
import de.vw.exam.shared.ws1.create.CreateElementTO;
import de.vw.exam.shared.ws1.create.CreateMeta;
import de.vw.exam.shared.ws1.types.ExamExpressionTO;
import de.vw.exam.shared.ws1.types.devel.NameUtil;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EClass;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of classification: assignments of classification values, tag search by selection
 * statements (the tag expression compiler) and the expressions of selection statements and
 * classification constraints, called through ClassificationLocal as the client does.
 */
class ClassificationSessionFacadeTest extends EditorTestBase {

	/**
	 * Designer session id used by every helper except the two-argument select. It is set once in
	 * setUp, like all the static fields below.
	 */
	static String s;
	static ClassificationLocal ca;
	static String pkg;
	static String colour;
	static String red;
	/**
	 * Based on red, so a search for red also finds elements classified darkRed.
	 */
	static String darkRed;
	static String blue;
	static String size;
	static String big;

	/**
	 * Creates a classification value inside the given dimension and returns its id. The ids in
	 * bases become the value's base values, which makes the new value match searches for those
	 * bases.
	 */
	static String value(String dimension, String name, String... bases) throws Exception {
		return create(CreateMeta.FACTORY.createCreateClassificationValueTO().eClass(), ElementKind.CLASSIFICATION_VALUE,
				dimension, name, (CreateClassificationValueTO t) -> {
					t.setDimensionId(dimension);
					t.getBaseValueIds().addAll(List.of(bases));
				});
	}

	/**
	 * Creates an interface in the test package, which is the element kind the searches look for.
	 */
	static String element(String name) throws Exception {
		return create(CreateMeta.FACTORY.createCreateInterfaceTO().eClass(), ElementKind.INTERFACE, pkg, name);
	}

	/** @return a selection statement (or classification constraint) with the expression */
	@SuppressWarnings("unchecked")
	static String expression(EClass kind, ElementKind type, String name, String text) throws Exception {
		// The cast through Consumer<?> lets a lambda typed for CreateClassificationExpressionTO be
		// passed as a Consumer<CreateElementTO>.
		return create(kind, type, pkg, name, (Consumer<CreateElementTO>) (Consumer<?>) (CreateClassificationExpressionTO t) -> {
			// The "txt" file type marks text content. loadExpression refuses the "bin" attachment
			// later in this class.
			t.setFileType("txt");
			t.setExpression(text);
		});
	}

	/** @return an expression of links and plain text: "@id@" parts are links */
	static ExamExpressionTO tagExpr(String... parts) {
		ExamExpressionTO e = expr("");
		// expr("") already holds fragments, so they are cleared to leave only the given parts.
		e.getFragments().clear();
		for (String part : parts) {
			if (part.startsWith("@")) {
				// The id is the part without its leading "@". The full part is passed as the
				// fourth argument. For example, tagExpr("@" + blue, " or ", "@" + big) becomes
				// link, text, link, which is stored as "@blue@ or @big@".
				NameUtil.addReference(e.getFragments(), part.substring(1), ElementKind.CLASSIFICATION_VALUE, part, true);
			} else {
				e.getFragments().add(NameUtil.createTextPlainTO(part));
			}
		}
		return e;
	}

	static Set<String> select(ExamExpressionTO expression, int limit) throws Exception {
		return select(s, expression, limit);
	}

	static Set<String> select(String session, ExamExpressionTO expression, int limit) throws Exception {
		CATagSearchQueryTO q = ClassificationMeta.FACTORY.createCATagSearchQueryTO();
		q.setExpression(expression);
		// Only interfaces are searched, which matches the elements created by element().
		q.getSearchTypes().add(ElementKind.INTERFACE);
		q.setLimit(limit);
		// The ids go into a TreeSet, so results compare regardless of order. The limit caps how
		// many elements come back.
		return ca.bySelectionStatement(session, q).stream().map(ObjectTO::getId).collect(Collectors.toCollection(TreeSet::new));
	}

	/** @return the values assigned to the element, as the assignment dialog shows them */
	static Set<String> assigned(String element) throws Exception {
		CAClassifiedElementsCTO cto = (CAClassifiedElementsCTO) ca.loadAssignment(s, list(element)).getContextResident();
		// The loaded element lists every assignable value with a toBeDeleted flag. Only the
		// unflagged ones are assigned, so a new element yields an empty set.
		return cto.getElements().get(0).getValues().stream().filter(v -> !v.isToBeDeleted()).map(v -> v.getRef().getId())
				.collect(Collectors.toCollection(TreeSet::new));
	}

	/** assigns and removes values of an element as the assignment dialog does */
	static void assign(String element, List<String> add, List<String> remove) throws Exception {
		CAClassifiedElementsCTO cto = (CAClassifiedElementsCTO) ca.loadAssignment(s, list(element)).getContextResident();
		CAClassifiedElementTO e = cto.getElements().get(0);
		// A value in neither list keeps the flag it was loaded with. An id that is not among the
		// assignable values is ignored.
		for (CAAssignableValueTO v : e.getValues()) {
			if (add.contains(v.getRef().getId())) {
				v.setToBeDeleted(false);
			} else if (remove.contains(v.getRef().getId())) {
				v.setToBeDeleted(true);
			}
		}
		// The element is saved back with all its flags, not just the changed ones.
		ca.saveAssignment(s, list(e));
	}

	@BeforeAll
	static void setUp() throws Exception {
		s = designer();
		ca = facade(ClassificationLocal.class, "ClassificationSessionFacade");
		pkg = newPackage("classification");
		colour = create(CreateMeta.FACTORY.createCreateClassificationDimensionTO().eClass(),
				ElementKind.CLASSIFICATION_DIMENSION, pkg, "Colour");
		// red must exist before darkRed, because darkRed names red's id as its base.
		red = value(colour, "red");
		darkRed = value(colour, "darkRed", red);
		blue = value(colour, "blue");
		size = create(CreateMeta.FACTORY.createCreateClassificationDimensionTO().eClass(),
				ElementKind.CLASSIFICATION_DIMENSION, pkg, "Size");
		big = value(size, "big");
	}

	@Test
	void assignmentSavedAndLoaded() throws Exception {
		String e = element("Assigned");
		CAClassifiedElementsCTO cto = (CAClassifiedElementsCTO) ca.loadAssignment(s, list(e)).getContextResident();
		Set<String> dimensions = idSet(cto.getDimensions());
		// containsAll rather than equals, because the loaded dimensions may include more than the
		// two created here.
		assertTrue(dimensions.containsAll(List.of(colour, size)), dimensions.toString());
		assertTrue(assigned(e).isEmpty());
		assign(e, list(red, big), list());
		assertEquals(new TreeSet<>(List.of(red, big)), assigned(e));
		// saving the same assignment again adds nothing, removing one keeps the other
		assign(e, list(blue, big), list(red));
		assertEquals(new TreeSet<>(List.of(blue, big)), assigned(e));
	}

	@Test
	void selectionStatementsSelectTheClassifiedElements() throws Exception {
		String e1 = element("TagRed");
		String e2 = element("TagDarkRedBig");
		String e3 = element("TagBlue");
		// Fixture: e1 has red, e2 has darkRed and big, e3 has blue.
		assign(e1, list(red), list());
		assign(e2, list(darkRed, big), list());
		assign(e3, list(blue), list());
		// a value matches the values derived from it
		assertEquals(new TreeSet<>(List.of(e1, e2)), select(tagExpr("@" + red), 100));
		// a dimension matches any of its values
		assertEquals(new TreeSet<>(List.of(e1, e3)), select(tagExpr("@" + colour, " and not ", "@" + big), 100));
		// Trace: size matches e2 through big, blue matches e3, and e1 has neither.
		assertEquals(new TreeSet<>(List.of(e2, e3)), select(tagExpr("(", "@" + size, " || ", "@" + blue, ")"), 100));
		// Trace: colour matches all three elements. Removing those with blue or big drops e3 and
		// e2, which leaves e1.
		assertEquals(new TreeSet<>(List.of(e1)), select(tagExpr("!(", "@" + blue, " | ", "@" + big, ") & ", "@" + colour), 100));
		// Both e1 and e2 match red, but the limit of 1 returns just one of them.
		assertEquals(1, select(tagExpr("@" + red), 1).size());
	}

	@Test
	void relatedExpressionsOfDimensionsAndValues() throws Exception {
		String sel = expression(CreateMeta.FACTORY.createCreateSelectionStatementTO().eClass(), ElementKind.SELECTION_STATEMENT,
				"BigOnes", "@" + big + "@");
		String con = expression(CreateMeta.FACTORY.createCreateClassificationConstraintTO().eClass(),
				ElementKind.CLASSIFICATION_CONSTRAINT, "NoBlue", "not @" + blue + "@");
		// a dimension relates the expressions of its values
		List<String> ofSize = ca.getRelatedExpressions(s, list(size)).stream().map(ObjectTO::getId)
				.collect(Collectors.toList());
		// sel links big, which belongs to size. con links only blue, which belongs to colour.
		assertTrue(ofSize.contains(sel) && !ofSize.contains(con), ofSize.toString());
		List<String> ofBlue = ca.getRelatedExpressions(s, list(blue)).stream().map(ObjectTO::getId)
				.collect(Collectors.toList());
		assertTrue(ofBlue.contains(con) && !ofBlue.contains(sel), ofBlue.toString());
		// Asking for the dimension colour also yields con through its value blue, with the
		// expression text unchanged.
		assertEquals("not @" + blue + "@", NameUtil.getDatabaseText(ca.getRelatedExpressions(s, list(colour)).stream()
				.filter(x -> x.getId().equals(con)).findFirst().get().getExpression()));
	}

	@Test
	void expressionLoadedAndSaved() throws Exception {
		String sel = expression(CreateMeta.FACTORY.createCreateSelectionStatementTO().eClass(), ElementKind.SELECTION_STATEMENT,
				"Edited", "@" + red + "@");
		CAEditableExpressionTO to = ca.loadExpression(s, sel);
		// The loaded expression yields back the text it was created with.
		assertEquals("@" + red + "@", NameUtil.getDatabaseText(to.getExpression()));
		to.setExpression(tagExpr("@" + blue, " or ", "@" + big));
		// Saving replaces the link to red with links to blue and big.
		ca.saveExpression(s, to);
		assertEquals("@" + blue + "@ or @" + big + "@", NameUtil.getDatabaseText(ca.loadExpression(s, sel).getExpression()));
		// the references follow the new expression
		assertTrue(ca.getRelatedExpressions(s, list(blue)).stream().anyMatch(x -> x.getId().equals(sel)));
		assertTrue(ca.getRelatedExpressions(s, list(red)).stream().noneMatch(x -> x.getId().equals(sel)));
	}

	@Test
	void faultsOfTheClassificationJobs() throws Exception {
		// syntax errors and links to elements that are no classification values
		assertThrows(IllegalParameterException.class, () -> select(tagExpr("@" + red, " and"), 10));
		// "maybe" is not an operator.
		assertThrows(IllegalParameterException.class, () -> select(tagExpr("@" + red, " maybe ", "@" + blue), 10));
		// A link to a package is refused because a package is not a classification value.
		assertThrows(IllegalParameterException.class, () -> select(tagExpr("@" + pkg), 10));
		// only elements can be classified
		CAClassifiedElementTO branch = ClassificationMeta.FACTORY.createCAClassifiedElementTO();
		// "B1" is not the id of an element, so both loading and saving its assignment are refused.
		branch.setId("B1");
		assertThrows(IllegalOperationException.class, () -> ca.saveAssignment(s, list(branch)));
		assertThrows(IllegalOperationException.class, () -> ca.loadAssignment(s, list("B1")));
		// the expression of an attachment with binary content
		String bin = create(CreateMeta.FACTORY.createCreateAttachmentTO().eClass(), ElementKind.ATTACHMENT, pkg, "Binary",
				(CreateAttachmentTO t) -> t.setFileType("bin"));
		// The attachment has the file type "bin", so it has no text expression to load.
		assertThrows(OperationNotPossibleException.class, () -> ca.loadExpression(s, bin));
		// the role USE does not edit classifications
		String r = reader();
		assertThrows(OperationAuthorizationException.class, () -> ca.loadAssignment(r, list(pkg)));
		assertThrows(OperationAuthorizationException.class, () -> select(r, tagExpr("@" + red), 1));
		assertThrows(OperationAuthorizationException.class, () -> ca.getRelatedExpressions(r, list(red)));
	}
}
