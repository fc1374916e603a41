/*
 * Public entry point for compiling tag expressions. Its one method forwards to the package-private
 * TaggerCompiler, which tokenizes the expression, parses it into a tree of boolean nodes and
 * resolves its links against the model. It then returns an object that tests element versions.
 */
package de.vw.exam.server.shared.tagger.compiler;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.shared.common.tagger.EvaluationException;
import de.vw.exam.shared.common.tagger.InvalidSyntaxException;

/**
 * Compiles tag expressions.
 * <p>
 * A tag expression is a text in database form (see
 * {@code de.vw.exam.shared.common.util.TextWithLinksUtil}): links (<code>@xmlId@</code>) to
 * classification values or dimensions, combined with <code>and</code> (<code>&amp;</code>,
 * <code>&amp;&amp;</code>), <code>or</code> (<code>|</code>, <code>||</code>), <code>not</code>
 * (<code>!</code>), parentheses and the constants <code>true</code> and <code>false</code>
 * (keywords in any case; <code>not</code> binds strongest, then <code>and</code>, then
 * <code>or</code>). A link to a value holds for an element tagged with the value or with a value
 * derived from it; a link to a dimension holds for an element tagged with any value of the
 * dimension. An empty expression holds for every element.
 */
public final class CompilerFactory {

	private CompilerFactory() {
		// static access only
	}

	/**
	 * @param modelAPI
	 *            model API of the current call
	 * @param expression
	 *            the tag expression in database form
	 * @return the compiled expression
	 * @throws InvalidSyntaxException
	 *             if the expression is not well formed (the status lists each error)
	 * @throws EvaluationException
	 *             if a link does not refer to an existing classification value or dimension
	 */
	public static ITaggerCompiler createCompiler(final IModelAPI modelAPI, final String expression)
			throws InvalidSyntaxException, EvaluationException {
		// Syntax is checked in full first, so an expression with syntax errors triggers no model
		// lookup; links are resolved once here, not on each select call.
		return TaggerCompiler.compile(modelAPI, expression);
	}
}
