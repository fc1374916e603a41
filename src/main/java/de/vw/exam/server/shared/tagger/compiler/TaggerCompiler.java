/*
 * Compiles a tag expression in three steps and then evaluates it per element. tokenize turns the
 * split text into tokens, and Parser builds a tree of Node lambdas by recursive descent while
 * collecting every syntax error in one MultiStatus. resolve then maps each distinct link to the
 * set of classification value ids it matches, and compile binds those sets into the RefNode
 * objects. select reads the classification values an element is tagged with and evaluates the tree
 * against that set; it changes no state of the compiled object.
 */
package de.vw.exam.server.shared.tagger.compiler;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementRelationPO;
import de.vw.exam.shared.common.tagger.EvaluationException;
import de.vw.exam.shared.common.tagger.InvalidSyntaxException;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * The compiler of tag expressions (see {@link CompilerFactory}) and the compiled expression.
 */
final class TaggerCompiler implements ITaggerCompiler {

	/**
	 * Plugin id put into every error status built here.
	 */
	private static final String PLUGIN_ID = "de.vw.exam.server.shared.tagger"; //$NON-NLS-1$

	/** Token kinds. */
	private enum Kind {
		/**
		 * END is appended after the last real token, so the parser can always call current()
		 * without running past the list.
		 */
		AND, OR, NOT, OPEN, CLOSE, TRUE, FALSE, REF, END
	}

	/** A token and its position (index of the part, offset in the part). */
	private static final class Token {

		final Kind kind;

		/**
		 * Link id as written between the @ signs; null for every other kind.
		 */
		final String ref;

		final String where;

		Token(final Kind aKind, final String aRef, final String aWhere) {
			this.kind = aKind;
			this.ref = aRef;
			this.where = aWhere;
		}
	}

	/** A node of the compiled expression. */
	private interface Node {

		/**
		 * values holds the ids of the classification values the element is tagged with directly;
		 * derivations and dimensions are already folded into the RefNode sets.
		 */
		boolean eval(Set<Long> values);
	}

	/**
	 * Kept for select, which looks up each element's classification relations through it.
	 */
	private final IModelAPI modelAPI;

	private final Node root;

	private TaggerCompiler(final IModelAPI aModelAPI, final Node aRoot) {
		this.modelAPI = aModelAPI;
		this.root = aRoot;
	}

	static ITaggerCompiler compile(final IModelAPI modelAPI, final String expression)
			throws InvalidSyntaxException, EvaluationException {
		final MultiStatus errors = new MultiStatus(PLUGIN_ID, 0, "Syntax errors in the tag expression", null); //$NON-NLS-1$
		final List<Token> tokens = tokenize(expression, errors);
		final Parser parser = new Parser(tokens, errors);
		// A list holding only END means the text had no tokens (empty or only whitespace), so the
		// expression holds for every element. Unknown words add no token and can also give size 1,
		// but their errors still throw below.
		final Node node = tokens.size() == 1 ? values -> true : parser.parseExpression();
		// parseExpression stops at the first token it cannot continue with, for example the ')' in
		// "@a@ )"; anything left before END is reported as unexpected.
		if (tokens.size() > 1 && parser.current().kind != Kind.END) {
			parser.error("unexpected " + describe(parser.current())); //$NON-NLS-1$
		}
		// All scanning and parsing errors are thrown together, before any model lookup.
		if (!errors.isOK()) {
			throw new InvalidSyntaxException(errors);
		}
		// parser.refs holds each link once, so a link used several times is resolved once and its
		// set is shared by all of its RefNodes.
		final Map<String, Set<Long>> matching = resolve(modelAPI, parser.refs);
		for (final RefNode ref : parser.refNodes) {
			ref.matching = matching.getOrDefault(ref.ref, Collections.<Long> emptySet());
		}
		return new TaggerCompiler(modelAPI, node);
	}

	@Override
	public boolean select(final IElementVersionPO element) throws EvaluationException {
		if (element == null || element.getId() == null) {
			throw new EvaluationException("No element to evaluate the tag expression for"); //$NON-NLS-1$
		}
		// Only the element id part of the version id is used for the relation lookup.
		final Long elementId = Long.valueOf(element.getId().getElementId());
		final Set<Long> values = new HashSet<>();
		try {
			// Collects the target of every classification value relation that starts at the
			// element.
			for (final XmElementRelationPO relation : this.modelAPI.findRelation(Collections.singleton(elementId), null,
					RelationKind.REFERS_CLASSIFICATION_VALUE)) {
				values.add(Long.valueOf(relation.getId().getToElementId()));
			}
		} catch (final RuntimeException e) {
			throw new EvaluationException("Cannot read the classification of element " + IdUtil.asXML(elementId), e); //$NON-NLS-1$
		}
		return this.root.eval(values);
	}

	// ---------------------------------------------------------------------------------------
	// scanning

	private static List<Token> tokenize(final String expression, final MultiStatus errors) {
		final List<Token> tokens = new ArrayList<>();
		// Odd parts are link ids and even parts plain text, the same split TextAssembler relies
		// on.
		final List<String> parts = TextWithLinksUtil.splitPythonCodeAtTypedIds(expression);
		for (int p = 0; p < parts.size(); p++) {
			final String part = parts.get(p);
			if (p % 2 == 1) {
				tokens.add(new Token(Kind.REF, part, "link @" + part + "@")); //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			int i = 0;
			while (i < part.length()) {
				final char c = part.charAt(i);
				final String where = "text \"" + part + "\" at " + i; //$NON-NLS-1$ //$NON-NLS-2$
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '(') {
					tokens.add(new Token(Kind.OPEN, null, where));
					i++;
				} else if (c == ')') {
					tokens.add(new Token(Kind.CLOSE, null, where));
					i++;
				} else if (c == '!') {
					tokens.add(new Token(Kind.NOT, null, where));
					i++;
				} else if (c == '&' || c == '|') {
					tokens.add(new Token(c == '&' ? Kind.AND : Kind.OR, null, where));
					// A doubled operator is one token: "&&" moves i by 2. For "&&&" the first step
					// takes two characters and the second takes one, so two AND tokens follow each
					// other and the parser reports a missing operand.
					i += i + 1 < part.length() && part.charAt(i + 1) == c ? 2 : 1;
				} else if (Character.isLetter(c)) {
					int end = i;
					// Words run over letters and digits, so "and2" is one unknown word rather than
					// the keyword followed by a number.
					while (end < part.length() && Character.isLetterOrDigit(part.charAt(end))) {
						end++;
					}
					// Locale.ROOT keeps case folding independent of the default locale, so "AND"
					// and "And" both match "and".
					final String word = part.substring(i, end).toLowerCase(Locale.ROOT);
					switch (word) {
					case "and": //$NON-NLS-1$
						tokens.add(new Token(Kind.AND, null, where));
						break;
					case "or": //$NON-NLS-1$
						tokens.add(new Token(Kind.OR, null, where));
						break;
					case "not": //$NON-NLS-1$
						tokens.add(new Token(Kind.NOT, null, where));
						break;
					case "true": //$NON-NLS-1$
						tokens.add(new Token(Kind.TRUE, null, where));
						break;
					case "false": //$NON-NLS-1$
						tokens.add(new Token(Kind.FALSE, null, where));
						break;
					default:
						// An unknown word is reported but adds no token, so scanning goes on and
						// later errors are collected too.
						errors.add(new Status(IStatus.ERROR, PLUGIN_ID, "Unknown word '" + part.substring(i, end) + "' in " //$NON-NLS-1$ //$NON-NLS-2$
								+ where));
					}
					i = end;
				} else {
					errors.add(new Status(IStatus.ERROR, PLUGIN_ID, "Unexpected character '" + c + "' in " + where)); //$NON-NLS-1$ //$NON-NLS-2$
					i++;
				}
			}
		}
		tokens.add(new Token(Kind.END, null, "end of expression")); //$NON-NLS-1$
		return tokens;
	}

	private static String describe(final Token token) {
		// END is described by its position text alone; other tokens give kind and position, e.g.
		// or (text " or " at 1).
		return token.kind == Kind.END ? token.where : token.kind.name().toLowerCase(Locale.ROOT) + " (" + token.where + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ---------------------------------------------------------------------------------------
	// parsing

	/** Recursive descent parser; records errors instead of stopping at the first one. */
	private static final class Parser {

		final List<Token> tokens;

		final MultiStatus errors;

		/**
		 * Distinct link ids in order of first use, handed to resolve.
		 */
		final Set<String> refs = new LinkedHashSet<>();

		/**
		 * Every link occurrence, so each one can be bound to its resolved set after parsing.
		 */
		final List<RefNode> refNodes = new ArrayList<>();

		/**
		 * Index of the current token; it never passes END, because parsePrimary does not step over
		 * END and the operator loops only advance past their own operators.
		 */
		int pos;

		Parser(final List<Token> someTokens, final MultiStatus someErrors) {
			this.tokens = someTokens;
			this.errors = someErrors;
		}

		Token current() {
			return this.tokens.get(this.pos);
		}

		void error(final String message) {
			this.errors.add(new Status(IStatus.ERROR, PLUGIN_ID, message));
		}

		Node parseExpression() {
			Node left = parseAnd();
			while (current().kind == Kind.OR) {
				this.pos++;
				// left is reassigned in the loop, so the lambda captures the current subtree
				// through a final copy.
				final Node l = left;
				final Node r = parseAnd();
				left = values -> l.eval(values) || r.eval(values);
			}
			return left;
		}

		Node parseAnd() {
			Node left = parseNot();
			while (current().kind == Kind.AND) {
				this.pos++;
				final Node l = left;
				final Node r = parseNot();
				left = values -> l.eval(values) && r.eval(values);
			}
			return left;
		}

		Node parseNot() {
			if (current().kind == Kind.NOT) {
				this.pos++;
				final Node operand = parseNot();
				return values -> !operand.eval(values);
			}
			return parsePrimary();
		}

		Node parsePrimary() {
			final Token token = current();
			switch (token.kind) {
			case OPEN: {
				this.pos++;
				final Node inner = parseExpression();
				// A missing ')' is only recorded; the inner tree is still returned, so parsing
				// goes on and more errors can be found.
				if (current().kind == Kind.CLOSE) {
					this.pos++;
				} else {
					error("')' expected instead of " + describe(current())); //$NON-NLS-1$
				}
				return inner;
			}
			case TRUE:
				this.pos++;
				return values -> true;
			case FALSE:
				this.pos++;
				return values -> false;
			case REF:
				this.pos++;
				this.refs.add(token.ref);
				final RefNode node = new RefNode(token.ref);
				this.refNodes.add(node);
				return node;
			default:
				// Steps over the bad token so the parser keeps making progress, except at END,
				// which must stay current for the callers' checks. The constant-false node only
				// keeps the tree complete; compile throws because an error was recorded.
				error("operand expected instead of " + describe(token)); //$NON-NLS-1$
				if (token.kind != Kind.END) {
					this.pos++;
				}
				return values -> false;
			}
		}
	}

	/** A link, bound to the values it matches after resolving. */
	private static final class RefNode implements Node {

		final String ref;

		/**
		 * Empty until compile assigns the resolved set, so an unbound node matches nothing.
		 */
		Set<Long> matching = Collections.emptySet();

		RefNode(final String aRef) {
			this.ref = aRef;
		}

		@Override
		public boolean eval(final Set<Long> values) {
			// True if any tagged value lies in the resolved set; the cost grows with the number of
			// tags on the element.
			for (final Long value : values) {
				if (this.matching.contains(value)) {
					return true;
				}
			}
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------
	// resolving the links

	private static Map<String, Set<Long>> resolve(final IModelAPI modelAPI, final Set<String> refs)
			throws EvaluationException {
		final Map<String, Set<Long>> result = new HashMap<>();
		// With no links there is no model call.
		if (refs.isEmpty()) {
			return result;
		}
		final Map<String, Long> ids = new HashMap<>();
		for (final String ref : refs) {
			// A link that is not a model element id fails with EvaluationException, not a syntax
			// error, since the text itself was well formed.
			if (!IdUtil.isPOId(ref)) {
				throw new EvaluationException("The link @" + ref + "@ does not refer to a model element"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			ids.put(ref, IdUtil.asPO(ref));
		}
		// All link targets are loaded in one call, restricted to classification values and
		// dimensions.
		final Map<Long, IElement> elements = modelAPI.findElementsById(new HashSet<>(ids.values()),
				java.util.EnumSet.of(ElementKind.CLASSIFICATION_VALUE, ElementKind.CLASSIFICATION_DIMENSION), false);
		for (final Map.Entry<String, Long> entry : ids.entrySet()) {
			final IElement element = elements.get(entry.getValue());
			// No element came back for this id from the lookup restricted to the two kinds.
			if (element == null) {
				throw new EvaluationException("The link @" + entry.getKey() //$NON-NLS-1$
						+ "@ does not refer to an existing classification value or dimension"); //$NON-NLS-1$
			}
			final Set<Long> matching = new HashSet<>();
			if (element.getElementKind() == ElementKind.CLASSIFICATION_DIMENSION) {
				// For a dimension, the values linked to it by a value-of-dimension relation form
				// the starting set; the dimension id itself is not added.
				for (final XmElementRelationPO r : modelAPI.findRelation(null, Collections.singleton(entry.getValue()),
						RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION)) {
					matching.add(Long.valueOf(r.getId().getFromElementId()));
				}
			} else {
				matching.add(entry.getValue());
			}
			// values derived from a matching value match as well
			Set<Long> next = new HashSet<>(matching);
			// Walks derivations level by level. With B derived from A and C from B, a link to A
			// yields {A}, then {A, B}, then {A, B, C}, and the next, empty level stops the loop;
			// matching.add returns false for known ids, so cycles end too.
			while (!next.isEmpty()) {
				final Set<Long> derived = new HashSet<>();
				for (final XmElementRelationPO r : modelAPI.findRelation(null, next,
						RelationKind.CLASSIFICATION_VALUE_INHERITANCE)) {
					final Long from = Long.valueOf(r.getId().getFromElementId());
					if (matching.add(from)) {
						derived.add(from);
					}
				}
				next = derived;
			}
			result.put(entry.getKey(), matching);
		}
		return result;
	}
}
