/*
 * Gives the assemblers the session id and the model API, and resolves element names and parent ids
 * by looking each element up through the model API. Every call makes a fresh single-element query;
 * nothing is cached.
 */
package de.vw.exam.server.shared.modelapi.util;

import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.so.devel.NameFetcher;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;

import java.util.Collections;
import java.util.Map;

/**
 * Base of the assemblers that read the model through the model API within a session.
 */
public class ModelAPIAssembler implements NameFetcher {

	/** session id with model */
	protected final String sessionId;

	/** the model API */
	protected final IModelAPI modelAPI;

	/**
	 * @param aSessionId
	 *            session id with model
	 * @param aModelAPI
	 *            the model API
	 */
	public ModelAPIAssembler(final String aSessionId, final IModelAPI aModelAPI) {
		this.sessionId = aSessionId;
		this.modelAPI = aModelAPI;
	}

	/**
	 * @return the name of the element, <code>null</code> if it does not exist
	 */
	@Override
	public String getName(final Long elementId) {
		final IElement element = findElement(elementId);
		return element == null ? null : element.getName();
	}

	/**
	 * @return the id of the element's parent, <code>null</code> if the element does not exist or
	 *         has no parent
	 */
	public Long getParentId(final Long elementId) {
		final IElement element = findElement(elementId);
		return element == null ? null : element.getParentId();
	}

	private IElement findElement(final Long elementId) {
		// A null id returns null without querying the model API.
		if (elementId == null) {
			return null;
		}
		// The lookup covers all persistent element kinds; an id that is missing from the returned
		// map gives null, which getName and getParentId pass on.
		final Map<Long, IElement> elements = this.modelAPI.findElementsById(Collections.singleton(elementId),
				ElementKindUtil.ELEMENT_ALL_PERSISTENT, false);
		return elements.get(elementId);
	}
}
