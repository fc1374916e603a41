/*
 * Holds the parameters of a full-text search: the pattern, a case flag and optional implementation
 * types, on top of the kinds and packages of the base class.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.se;

import de.vw.exam.shared.ws1.basetypes.ImplementationType;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Search for elements whose texts (names, descriptions, implementations, diagrams) contain a
 * string.
 */
public class StringSearchCriteria extends BaseSearchCriteria {

	private String searchPattern;
	/**
	 * Defaults to false until set.
	 */
	private boolean caseSensitive;
	/**
	 * Empty until types are added, and an empty set places no restriction on implementation types.
	 */
	private final Set<ImplementationType> implementedAsKinds = EnumSet.noneOf(ImplementationType.class);

	public String getSearchPattern() {
		return searchPattern;
	}

	public void setSearchPattern(String searchPattern) {
		this.searchPattern = searchPattern;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	/**
	 * Restricts operations to those implemented in one of the types (none given: all).
	 */
	public void addImplementedAsKinds(Collection<ImplementationType> kinds) {
		// Accumulates across calls; a null collection is ignored and repeated types are stored
		// once.
		if (kinds != null) {
			implementedAsKinds.addAll(kinds);
		}
	}

	public Set<ImplementationType> getImplementedAsKinds() {
		return implementedAsKinds;
	}
}
