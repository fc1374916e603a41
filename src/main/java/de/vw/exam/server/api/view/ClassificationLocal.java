/*
 * Declares classification operations keyed by session id. They save and load assignments, search
 * with a CATagSearchQueryTO, find related expressions, and load and save one editable expression.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.classification.CAClassificationExpressionTO;
import de.vw.exam.shared.ws1.classification.CAClassifiedElementTO;
import de.vw.exam.shared.ws1.classification.CAEditableExpressionTO;
import de.vw.exam.shared.ws1.classification.CATagSearchQueryTO;

import java.util.List;

/**
 * Local view of {@code modul.ca.ClassificationSessionFacade}: the operations its clients call.
 */
public interface ClassificationLocal {

	List<LockedObjectTO> saveAssignment(String sessionId, List<CAClassifiedElementTO> element);

	/**
	 * Returns one RefContextTO for a list of element ids, while saveAssignment returns a list of
	 * LockedObjectTO values.
	 */
	RefContextTO loadAssignment(String sessionId, List<String> element);

	List<BrowserElementTO> bySelectionStatement(String sessionId, CATagSearchQueryTO query);

	List<CAClassificationExpressionTO> getRelatedExpressions(String sessionId, List<String> dimOrValues);

	CAEditableExpressionTO loadExpression(String sessionId, String expressionId);

	/**
	 * Single-item save: one CAEditableExpressionTO in, one LockedObjectTO out.
	 */
	LockedObjectTO saveExpression(String sessionId, CAEditableExpressionTO expression);
}
