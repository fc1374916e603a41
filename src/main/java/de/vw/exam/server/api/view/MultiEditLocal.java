/*
 * Declares three multi-edit flows, AS, AP and ET. Each has a build call that returns a model CTO
 * for ids and a save call that returns an int.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedTO;
import de.vw.exam.shared.ws1.multiedit.APAssignParameterSetsModelCTO;
import de.vw.exam.shared.ws1.multiedit.APParameterSetAssignmentTO;
import de.vw.exam.shared.ws1.multiedit.APRegularParameterSetTO;
import de.vw.exam.shared.ws1.multiedit.ASAssignStereotypesModelCTO;
import de.vw.exam.shared.ws1.multiedit.ASSaveActionTO;
import de.vw.exam.shared.ws1.multiedit.ETEditTagValuesModelCTO;
import de.vw.exam.shared.ws1.multiedit.ETTagDefValueTO;

import java.util.List;

/**
 * Local view of {@code modul.me.MultiEditSessionFacade}: the operations its clients call.
 */
public interface MultiEditLocal {

	ASAssignStereotypesModelCTO buildASModel(String sessionId, List<String> elements);

	int saveASModel(String sessionId, List<ASSaveActionTO> actions);

	APAssignParameterSetsModelCTO buildAPModel(String sessionId, List<String> mainFlows);

	List<APRegularParameterSetTO> getPossibleParameterSets(String sessionId, String testFlow);

	/**
	 * saveAPModel and saveETModel take the LockedTO values of the edited items alongside the
	 * changes; saveASModel takes only ASSaveActionTO actions.
	 */
	int saveAPModel(String sessionId, List<LockedTO> compositions, List<APParameterSetAssignmentTO> assignments);

	/**
	 * maxValueWidth and maxValues are int arguments passed with the element ids.
	 */
	ETEditTagValuesModelCTO buildETModel(String sessionId, List<String> elements, int maxValueWidth, int maxValues);

	int saveETModel(String sessionId, List<LockedTO> elements, List<ETTagDefValueTO> values);
}
