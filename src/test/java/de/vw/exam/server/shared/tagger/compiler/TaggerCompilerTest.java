/*
 * Compiles tag expressions through CompilerFactory against an IModelAPI proxy backed by RELATIONS
 * and KINDS, then asks each compiled expression which of elements 100 to 103 it selects. selected
 * returns the chosen ids separated by spaces, and syntaxErrors counts the child statuses of the
 * InvalidSyntaxException. The static block fills both tables once, before any test, and the proxy
 * reads them on every call.
 */
package de.vw.exam.server.shared.tagger.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdRelation;
import de.vw.exam.shared.common.tagger.EvaluationException;
import de.vw.exam.shared.common.tagger.InvalidSyntaxException;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The tag expression language of selection statements, classification constraints and the tag
 * search: operators and their precedence, values derived from values, dimensions, and the errors.
 */
class TaggerCompilerTest {

	// dimension Colour 1: red 2, darkRed 3 (from red), darkerRed 4 (from darkRed), blue 5; values 6 and 7
	// derived from each other; dimension Size 10: big 11; package 20. Elements: 100 darkerRed, 101 blue
	// and big, 102 nothing, 103 value 7.
	private static final List<XmElementRelationPO> RELATIONS = new ArrayList<>();

	/**
	 * Kinds by element id; ids missing here are unknown to the proxy.
	 */
	private static final Map<Long, ElementKind> KINDS = new HashMap<>();

	static {
		KINDS.put(1L, ElementKind.CLASSIFICATION_DIMENSION);
		KINDS.put(10L, ElementKind.CLASSIFICATION_DIMENSION);
		// Values 2 to 7 belong to dimension 1, value 11 to dimension 10.
		for (long value : new long[] { 2, 3, 4, 5, 6, 7, 11 }) {
			KINDS.put(value, ElementKind.CLASSIFICATION_VALUE);
			relation(value, value == 11 ? 10 : 1, RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION);
		}
		KINDS.put(20L, ElementKind.PACKAGE);
		// 3 derives from 2 and 4 from 3; 6 and 7 derive from each other.
		relation(3, 2, RelationKind.CLASSIFICATION_VALUE_INHERITANCE);
		relation(4, 3, RelationKind.CLASSIFICATION_VALUE_INHERITANCE);
		relation(6, 7, RelationKind.CLASSIFICATION_VALUE_INHERITANCE);
		relation(7, 6, RelationKind.CLASSIFICATION_VALUE_INHERITANCE);
		// Element 100 carries 4, 101 carries 5 and 11, 103 carries 7, and 102 carries nothing.
		relation(100, 4, RelationKind.REFERS_CLASSIFICATION_VALUE);
		relation(101, 5, RelationKind.REFERS_CLASSIFICATION_VALUE);
		relation(101, 11, RelationKind.REFERS_CLASSIFICATION_VALUE);
		relation(103, 7, RelationKind.REFERS_CLASSIFICATION_VALUE);
	}

	@Test
	void operatorsPrecedenceAndDerivedValues() throws Exception {
		// 100 carries 4, which derives through 3 from 2, so a base value also selects elements
		// tagged with its derived values.
		assertEquals("100", selected("@I2@"));
		assertEquals("101", selected("@I5@"));
		// A dimension selects every element carrying any of its values: 100, 101 and 103.
		assertEquals("100 101 103", selected("@I1@"));
		// and binds tighter than or: 2 or (5 and 11) gives 100 and 101.
		assertEquals("100 101", selected("@I2@ or @I5@ and @I11@"));
		// With parentheses, (2 or 5) and 11 leaves only 101.
		assertEquals("101", selected("(@I2@ || @I5@) && @I11@"));
		// not binds tighter than and: (not 2) and 5 gives 101.
		assertEquals("101", selected("not @I2@ and @I5@"));
		// The symbolic operators work too; only 102 carries no value of either dimension.
		assertEquals("102", selected("!@I1@ & !@I10@"));
		// Keywords are case-insensitive; not (5 or 11) drops 101, and or FALSE changes nothing.
		assertEquals("100 102 103", selected("NOT (@I5@ | @I11@) Or FALSE"));
		// 103 carries 7, derived from 6, and the cycle between them does not stop the evaluation.
		assertEquals("103", selected("@I6@"));
		// An empty expression selects every element.
		assertEquals("100 101 102 103", selected(""));
		// Selecting a null version is an evaluation error.
		assertThrows(EvaluationException.class, () -> CompilerFactory.createCompiler(modelAPI(), "").select(null));
	}

	@Test
	void errorsOfExpressions() {
		// Each has a single fault: a missing operand, an unclosed parenthesis, an extra closing
		// parenthesis, or a missing operator.
		assertEquals(1, syntaxErrors("@I2@ and"));
		assertEquals(1, syntaxErrors("(@I2@"));
		assertEquals(1, syntaxErrors("@I2@ )"));
		assertEquals(1, syntaxErrors("@I2@ @I5@"));
		// each error is reported
		assertEquals(2, syntaxErrors("@I2@ # and xor @I5@"));
		InvalidSyntaxException e = assertThrows(InvalidSyntaxException.class, () -> CompilerFactory.createCompiler(
				modelAPI(), "@I2@ Maybe @I5@"));
		// The message quotes the unknown word.
		assertTrue(e.getStatus().getChildren()[0].getMessage().contains("'Maybe'"), e.getStatus().getChildren()[0]
				.getMessage());
		// Id 999 is missing from KINDS, so the proxy returns no element and compiling fails rather
		// than selecting.
		assertThrows(EvaluationException.class, () -> CompilerFactory.createCompiler(modelAPI(), "@I999@"));
		// Element 20 is a package, neither dimension nor value, and is rejected when compiling.
		assertThrows(EvaluationException.class, () -> CompilerFactory.createCompiler(modelAPI(), "@I20@"));
		// A reference with a "~PACKAGE" suffix is also rejected when compiling.
		assertThrows(EvaluationException.class, () -> CompilerFactory.createCompiler(modelAPI(), "@I2~PACKAGE@"));
	}

	private static int syntaxErrors(final String expression) {
		return assertThrows(InvalidSyntaxException.class, () -> CompilerFactory.createCompiler(modelAPI(), expression))
				.getStatus().getChildren().length;
	}

	private static String selected(final String expression) throws Exception {
		ITaggerCompiler compiler = CompilerFactory.createCompiler(modelAPI(), expression);
		StringBuilder result = new StringBuilder();
		for (long element = 100; element <= 103; element++) {
			XmElementVersionPO version = new XmElementVersionPO();
			version.setId(new IdObjBranchVersion(element, 1, 1));
			// Each element is a fresh version with branch 1 and version 1, so selection depends
			// only on its id.
			if (compiler.select(version)) {
				result.append(result.length() == 0 ? "" : " ").append(element);
			}
		}
		return result.toString();
	}

	private static void relation(final long from, final long to, final RelationKind kind) {
		RELATIONS.add(new XmElementRelationPO(new IdRelation(from, 1, 1, to, kind)));
	}

	@SuppressWarnings("unchecked")
	private static IModelAPI modelAPI() {
		return (IModelAPI) Proxy.newProxyInstance(TaggerCompilerTest.class.getClassLoader(),
				new Class<?>[] { IModelAPI.class }, (proxy, method, args) -> {
					if (method.getName().equals("findRelation")) {
						List<XmElementRelationPO> result = new ArrayList<>();
						for (XmElementRelationPO r : RELATIONS) {
							// The relation kind is compared by identity against a single kind in
							// the third argument, which the compiler must pass as a lone value.
							if (r.getId().getRelationType() == args[2]
									&& (args[0] == null || ((Collection<Long>) args[0]).contains(r.getId().getFromElementId()))
									&& (args[1] == null || ((Collection<Long>) args[1]).contains(r.getId().getToElementId()))) {
								result.add(r);
							}
						}
						return result;
					}
					// findElementsById
					Map<Long, IElement> result = new HashMap<>();
					for (Long id : (Collection<Long>) args[0]) {
						if (KINDS.containsKey(id) && ((Collection<ElementKind>) args[1]).contains(KINDS.get(id))) {
							// The element proxy answers every method with the element's kind.
							result.put(id, (IElement) Proxy.newProxyInstance(IElement.class.getClassLoader(),
									new Class<?>[] { IElement.class }, (e, getElementKind, none) -> KINDS.get(id)));
						}
					}
					return result;
				});
	}
}
