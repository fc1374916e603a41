/*
 * Declares searching and replacing in the model: search by criteria, text or reference, a usage
 * report for one id, replacement of names, strings and references, and quick searches over four
 * areas. The replace methods return an int, and the searches return browser objects, locations or
 * a reference result.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.browser.BrowserObjectTO;
import de.vw.exam.shared.ws1.searchreplace.SRImplLocationTO;
import de.vw.exam.shared.ws1.searchreplace.SRMappedArgumentTO;
import de.vw.exam.shared.ws1.searchreplace.SRReferenceSearchQueryTO;
import de.vw.exam.shared.ws1.searchreplace.SRReferenceSearchResultTO;
import de.vw.exam.shared.ws1.searchreplace.SRReplaceNameTO;
import de.vw.exam.shared.ws1.searchreplace.SRSearchQueryTO;
import de.vw.exam.shared.ws1.searchreplace.SRSearchResultLocationTO;
import de.vw.exam.shared.ws1.searchreplace.SRStringSearchQueryTO;

import java.util.List;

/**
 * Local view of {@code modul.se.SearchSessionFacade}: the operations its clients call.
 */
public interface SearchLocal {

	List<BrowserElementTO> byCriteria(String sessionId, SRSearchQueryTO to);

	List<BrowserObjectTO> reportUsage(String sessionId, String xmlId);

	List<SRSearchResultLocationTO> text(String sessionId, SRStringSearchQueryTO query);

	/**
	 * Returns one SRReferenceSearchResultTO, while text returns a list of
	 * SRSearchResultLocationTO.
	 */
	SRReferenceSearchResultTO reference(String sessionId, SRReferenceSearchQueryTO query);

	int replaceName(String sessionId, SRReplaceNameTO replaceNameTO);

	/**
	 * isCaseSensitive is a BooleanOrNull, and the replacement is restricted to the listed
	 * SRImplLocationTO locations.
	 */
	int replaceString(String sessionId, String stringPattern, String newValue, BooleanOrNull isCaseSensitive, List<SRImplLocationTO> location);

	/**
	 * Besides the two element ids, takes SRMappedArgumentTO values and the same kind of location
	 * list as replaceString.
	 */
	int replaceReference(String sessionId, String oldElementId, String newElementId, List<SRMappedArgumentTO> args, List<SRImplLocationTO> location);

	/**
	 * The four quick searches share one signature, a query string, an int limit lim and the
	 * ElementKind values to include, and differ only by name: model, config, admin and
	 * unversioned.
	 */
	List<BrowserObjectTO> quickSearchModel(String sessionId, String query, int lim, List<ElementKind> types);

	List<BrowserObjectTO> quickSearchConfig(String sessionId, String query, int lim, List<ElementKind> types);

	List<BrowserObjectTO> quickSearchAdmin(String sessionId, String query, int lim, List<ElementKind> types);

	List<BrowserObjectTO> quickSearchUnversioned(String sessionId, String query, int lim, List<ElementKind> types);
}
