/*
 * Fills a parent hierarchy on demand. Each lookup first asks the model API to add the requested
 * element to this same object, then answers from the superclass's data. Each id is requested at
 * most once, so a miss is not repeated.
 */
package de.vw.exam.server.bo.authorization;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A parent hierarchy that loads what it does not know yet from the model API (the element with all
 * elements above it, as the caller's configuration shows them).
 */
public class ModelAPIParentHierarchy extends ParentHierarchy {

	private final transient IModelAPI modelAPI;

	/**
	 * Ids already handed to the model API; an id stays here even when the load added nothing for
	 * it.
	 */
	private final Set<Long> requested = new HashSet<>();

	/**
	 * @param modelAPI the model API to load from
	 */
	public ModelAPIParentHierarchy(final IModelAPI modelAPI) {
		this.modelAPI = modelAPI;
	}

	private void ensureLoaded(final Long id) {
		// The set add comes last, so an id is recorded only when a request is really sent. A null
		// id or a missing API leaves the lookup to the data already held.
		if (id != null && modelAPI != null && !contains(id) && requested.add(id)) {
			modelAPI.addParentHierarchy(Collections.singleton(id), this, false);
		}
	}

	@Override
	public Long getParentId(final Long id) {
		ensureLoaded(id);
		return super.getParentId(id);
	}

	@Override
	public String getName(final Long id) {
		ensureLoaded(id);
		return super.getName(id);
	}

	@Override
	public ElementKind getElementKind(final Long id) {
		ensureLoaded(id);
		return super.getElementKind(id);
	}

	@Override
	public boolean isDeleted(final Long id) {
		ensureLoaded(id);
		return super.isDeleted(id);
	}

	@Override
	public Long getDomainId(final Long id) {
		ensureLoaded(id);
		return super.getDomainId(id);
	}

	@Override
	public boolean isModelDomain(final Long id) {
		ensureLoaded(id);
		return super.isModelDomain(id);
	}
}
