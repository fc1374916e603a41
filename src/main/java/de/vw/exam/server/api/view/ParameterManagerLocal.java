/*
 * Declares parameter operations keyed by session id. They complete, load and save parameter sets
 * and walk their parent and child sets and parameterized test flows. They also load and save
 * parameter-managed elements and parameter tables, run toolbox lookups and convert legacy main
 * flows. Loads return RefContextTO values. saveParameterManagedElement returns ModelElementTO
 * values, where the other saves return LockedObjectTO values.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.base.ComposableTestFlowTO;
import de.vw.exam.shared.ws1.base.MainFlowTO;
import de.vw.exam.shared.ws1.base.ModelElementTO;
import de.vw.exam.shared.ws1.basetypes.BooleanOrNull;
import de.vw.exam.shared.ws1.parameter.PMLoadedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PMParameterManagedElementCTO;
import de.vw.exam.shared.ws1.parameter.PMParameterTO;
import de.vw.exam.shared.ws1.parameter.PMRelatedParameterSetTO;
import de.vw.exam.shared.ws1.parameter.PTClassificationDimensionTO;
import de.vw.exam.shared.ws1.parameter.PTParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.PTParameterTableCTO;
import de.vw.exam.shared.ws1.parameter.ToolboxParameterContainerTO;
import de.vw.exam.shared.ws1.parameter.ToolboxParameterGroupTO;
import de.vw.exam.shared.ws1.types.NameTO;

import java.util.List;

/**
 * Local view of {@code modul.pm.ParameterManagerSessionFacade}: the operations its clients call.
 */
public interface ParameterManagerLocal {

	/**
	 * Takes test flow ids and returns RefContextTO values, the same result type as the load
	 * methods.
	 */
	List<RefContextTO> completeParameterSet(String sessionId, List<String> testFlow);

	/**
	 * getChildParameterSets and getParentParameterSets both return PMRelatedParameterSetTO values
	 * for one id.
	 */
	List<PMRelatedParameterSetTO> getChildParameterSets(String sessionId, String elementID);

	List<PMParameterTO> getParameter(String sessionId, List<String> parameterId);

	List<ComposableTestFlowTO> getParameterizedTestFlows(String sessionId, String psID);

	List<PMRelatedParameterSetTO> getParentParameterSets(String sessionId, String psID);

	List<RefContextTO> loadParameterManagedElement(String sessionId, List<String> element);

	List<ModelElementTO> saveParameterManagedElement(String sessionId, List<PMParameterManagedElementCTO> element);

	List<RefContextTO> loadParameterSet(String sessionId, List<String> parameterSetIds);

	List<LockedObjectTO> saveParameterSet(String sessionId, List<PMLoadedParameterSetTO> elements);

	List<ToolboxParameterContainerTO> getParametersForTestFlow(String sessionId, String testflowId);

	List<RefContextTO> loadParameterTable(String sessionId, List<String> ptContainerElementIds);

	List<LockedObjectTO> saveParameterTable(String sessionId, List<PTParameterTableCTO> parameterTableCTOs);

	List<PTParameterContainerTO> getParameterContainer(String sessionId, List<String> parameterIds);

	List<PTClassificationDimensionTO> getClassificationDimension(String sessionId, List<String> classificationDimOrValueIds);

	/**
	 * Takes legacy main flow ids, a NameTO, a parent package id and a BooleanOrNull merge flag,
	 * and returns MainFlowTO values.
	 */
	List<MainFlowTO> convertLegacyMainFlowToMainFlow(String sessionId , List<String> legacyMainFlowIds , NameTO name , String parentPackageId, BooleanOrNull merge);

	/**
	 * knownParameterIds is passed with one main flow id; the result type matches
	 * getParameterContainer's.
	 */
	List<PTParameterContainerTO> getMissingParameters(String sessionId, String mainFlowId, List<String> knownParameterIds);

	/**
	 * Takes one table id and returns groups, whereas getParametersForTestFlow takes one test flow
	 * id and returns containers.
	 */
	List<ToolboxParameterGroupTO> getParametersForTableToolbox(String sessionId, String tableId);
}
