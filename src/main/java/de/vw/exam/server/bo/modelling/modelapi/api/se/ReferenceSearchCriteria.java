/*
 * Holds the xml id of the target element and an optional set of implementation types for a
 * reference search, on top of the kinds and packages of the base class.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.se;

import de.vw.exam.shared.ws1.basetypes.ImplementationType;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Search for elements referring to one element (by relation or inside their serialized content).
 */
public class ReferenceSearchCriteria extends BaseSearchCriteria {

	private String elementId;
	/**
	 * An EnumSet that starts empty; as long as it stays empty, implementation types are not
	 * restricted.
	 */
	private final Set<ImplementationType> implementedAsKinds = EnumSet.noneOf(ImplementationType.class);

	/**
	 * @return xml id of the element referred to
	 */
	public String getElementId() {
		return elementId;
	}

	public void setElementId(String elementId) {
		this.elementId = elementId;
	}

	/**
	 * Restricts operations to those implemented in one of the types (none given: all).
	 */
	public void addImplementedAsKinds(Collection<ImplementationType> kinds) {
		// Only adds: repeated calls accumulate types, repeated types are stored once, and null is
		// ignored.
		if (kinds != null) {
			implementedAsKinds.addAll(kinds);
		}
	}

	public Set<ImplementationType> getImplementedAsKinds() {
		return implementedAsKinds;
	}
}
