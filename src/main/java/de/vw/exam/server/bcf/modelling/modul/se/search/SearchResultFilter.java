/*
 * Reduces raw search results to the ids the current user may see and, for regular-expression
 * queries, whose name matches, stopping once the limit is reached. fetchResult passes chunks of
 * 1000 to filterPartition. That method asks the authorization model once per chunk for the ids to
 * drop, then checks each result in order. Kept ids stay in input order.
 */
package de.vw.exam.server.bcf.modelling.modul.se.search;

import de.vw.exam.server.bcf.modelling.authorization.AuthModelHolder;
import de.vw.exam.server.bo.modelling.modelapi.api.se.SearchResult;
import de.vw.exam.server.bo.modelling.modelapi.api.se.SearchResultDetail;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.searchreplace.SRSearchQueryTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class SearchResultFilter {

	private final int limit;
	private final SRSearchQueryTO query;
	/**
	 * Null when the query is not a regular expression, in which case every visible result passes.
	 */
	private final Pattern namePattern;

	public SearchResultFilter(int limit, SRSearchQueryTO query) {
		this.limit = limit;
		this.query = query;
		namePattern = getPattern();
	}

	public List<String> fetchResult(Collection<SearchResult> searchResults) {
		List<List<SearchResult>> partitions = QueryUtil.partition(searchResults, 1000);
		
		// A limit of 0 yields an empty list, since filterPartition adds only while the list holds
		// fewer ids than the limit.
		List<String> collectIds = new ArrayList<String>(limit);
		for (List<SearchResult> partition : partitions) {
			filterPartition(partition, collectIds);
			if (collectIds.size() >= this.limit) {
				break;
			}
		}
		return collectIds;
	}

	private void filterPartition(Collection<SearchResult> searchResultPartition, List<String> filteredIds) {
		Set<Long> poIds = new HashSet<Long>(searchResultPartition.size());
		for (SearchResult searchResult : searchResultPartition) {
			poIds.add(IdUtil.asPO(searchResult.getId()));
		}
		Set<Long> unvisible = AuthModelHolder.getAuthModel().isVisible(poIds);

		Iterator<SearchResult> it = searchResultPartition.iterator();
		while (it.hasNext() && filteredIds.size() < limit) {
			// Each result must be a SearchResultDetail, because its name is read; any other type
			// fails with a ClassCastException.
			SearchResultDetail searchResult = (SearchResultDetail) it.next();

			if (unvisible.contains(IdUtil.asPO(searchResult.getId())))
				continue;

			if (!matchFilter(searchResult))
				continue;

			filteredIds.add(searchResult.getId());
		}
	}

	private boolean matchFilter(SearchResultDetail searchResult) {
		if (namePattern == null) {
			return true;
		}
		String name = searchResult.getName();
		// matches() needs the whole name to match: pattern "ab" accepts "ab" but not "xabx".
		return namePattern.matcher(name).matches();
	}

	private Pattern getPattern() {
		if (query.isRegularExpr()) {
			String namePatternStr = query.getNamePattern();
			// Compiled case-insensitive when the query is not case-sensitive; the value 0 means no
			// flags.
			int caseInsensitive = query.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE;
			Pattern pattern = Pattern.compile(namePatternStr, caseInsensitive);
			return pattern;
		}
		return null;
	}

}
