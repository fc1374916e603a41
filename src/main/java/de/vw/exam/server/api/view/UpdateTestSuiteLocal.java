/*
 * Declares the steps for updating test suites: reading suites, structure and system
 * configurations, then refactoring with explicit data or with defaults, both given a selStmtId.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.updatetestsuite.UTSystemConfigTO;
import de.vw.exam.shared.ws1.updatetestsuite.UTUpdateTestSuiteCTO;

import java.util.List;

/**
 * Local view of {@code modul.ut.UpdateTestSuiteSessionFacade}: the operations its clients call.
 */
public interface UpdateTestSuiteLocal {

	int refactor(String sessionId, List<UTUpdateTestSuiteCTO> updatetestsuite, String selStmtId);

	List<RefContextTO> getTestSuite(String sessionId, List<String> testSuiteId);

	List<RefContextTO> getStructure(String sessionId, String selStmtId, List<String> packageId);

	/**
	 * Takes description and beschreibung as separate strings and two BooleanOrNull options, and
	 * returns an int like refactor.
	 */
	int refactorDefaults(String sessionId, BooleanOrNull sortAlphabetically, String packageId, String description, String beschreibung, String selStmtId, BooleanOrNull removeReferences);

	List<UTSystemConfigTO> getSystemConfiguration(String sessionId, List<String> sysconfigId);
}
