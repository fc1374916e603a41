/*
 * Shared base of the search criteria, holding the searched element kinds and the start packages;
 * both lists are created once and live as long as the object.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.se;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.ArrayList;
import java.util.List;

/**
 * What all searches share: the element kinds searched (none given: all searchable kinds) and the
 * packages below which is searched (none given: the whole model).
 */
public abstract class BaseSearchCriteria {

	private final List<ElementKind> types = new ArrayList<>();
	private final List<String> startPackages = new ArrayList<>();

	/**
	 * @return the element kinds searched (modifiable)
	 */
	public List<ElementKind> getTypes() {
		// Returns the live list, so callers add kinds to it directly; there is no setter.
		return types;
	}

	/**
	 * @return xml ids of the packages searched in
	 */
	public List<String> getStartPackages() {
		return startPackages;
	}

	public void setStartPackages(List<String> packageIds) {
		// Replaces the contents rather than the list itself, so a list obtained earlier from
		// getStartPackages sees the change; passing null just clears it.
		startPackages.clear();
		if (packageIds != null) {
			startPackages.addAll(packageIds);
		}
	}
}
