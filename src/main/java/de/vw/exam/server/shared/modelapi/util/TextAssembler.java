/*
 * Splits a text in database form into plain parts and link ids and passes them, in text order, to
 * the subclass's addTextFragment, which builds the target form. The model API and session id are
 * only stored for subclasses; addTextFragments itself never uses them.
 */
package de.vw.exam.server.shared.modelapi.util;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.shared.common.util.TextWithLinksUtil;

import java.util.List;

/**
 * Turns a text in database form (plain text with links <code>@xmlId@</code> to model elements, see
 * {@link TextWithLinksUtil}) into another form: the subclass receives the text's parts in order,
 * plain texts and the XML ids of the linked elements.
 */
public abstract class TextAssembler {

	/** the model API */
	protected final IModelAPI modelAPI;

	/** session id with model */
	protected final String sessionId;

	/**
	 * @param aModelAPI
	 *            the model API
	 * @param aSessionId
	 *            session id with model
	 */
	protected TextAssembler(final IModelAPI aModelAPI, final String aSessionId) {
		this.modelAPI = aModelAPI;
		this.sessionId = aSessionId;
	}

	/**
	 * Hands the parts of a text to {@link #addTextFragment(String, boolean)}; empty plain parts
	 * are left out.
	 *
	 * @param text
	 *            the text in database form; <code>null</code> counts as empty
	 */
	public void addTextFragments(final String text) {
		// Odd indexes are taken as link ids and even ones as plain text, so a text that starts
		// with a link yields an empty plain part first.
		final List<String> parts = TextWithLinksUtil.splitPythonCodeAtTypedIds(text);
		for (int i = 0; i < parts.size(); i++) {
			final boolean isReference = i % 2 == 1;
			final String part = parts.get(i);
			// Links are passed even when their id is empty; only empty plain parts are dropped, so
			// a subclass never receives an empty plain fragment.
			if (isReference || !part.isEmpty()) {
				addTextFragment(part, isReference);
			}
		}
	}

	/**
	 * Receives one part of a text.
	 *
	 * @param fragment
	 *            plain text, or the XML id of a linked element
	 * @param isReference
	 *            whether the fragment is a link
	 */
	public abstract void addTextFragment(String fragment, boolean isReference);
}
