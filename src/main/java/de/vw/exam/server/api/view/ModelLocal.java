/*
 * Declares model-level operations keyed by session id. They look up stereotypes, tag definitions,
 * scripts and interface or script groups, return the basic test suite, and import and export
 * models. importModel and exportModel each pair an int-returning form with a void form that takes
 * an IJobProgressMonitor.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.ws1.base.TestSuiteTO;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.StereotypeBrowserTO;
import de.vw.exam.shared.ws1.groovy.GSScriptGroupTO;
import de.vw.exam.shared.ws1.model.ExportOptionsTO;
import de.vw.exam.shared.ws1.model.ImportOptionsTO;
import de.vw.exam.shared.ws1.model.RTPackageBrowserTO;
import de.vw.exam.shared.ws1.properties.UserTagDefinitionsCTO;
import de.vw.exam.shared.ws1.types.FileTO;
import de.vw.exam.shared.ws1.types.StereotypeViewDataTO;

import java.io.File;
import java.util.List;

/**
 * Local view of {@code modul.model.ModelSessionFacade}: the operations its clients call.
 */
public interface ModelLocal {

	List<StereotypeViewDataTO> getStereotypeViewData(String sessionId, List<String> stereotypeId);

	List<StereotypeBrowserTO> getStereotypesApplicableFor(String sessionId, ElementKind rawElementKind);

	UserTagDefinitionsCTO getTestCaseTagDefinitions(String sessionId);

	List<GSScriptGroupTO> getApplicableScripts(String sessionId, ElementKind elementType);

	List<String> getInterfaceGroups(String sessionId);

	List<String> getScriptGroups(String sessionId);

	TestSuiteTO getBasicTestSuite(String sessionId);

	/**
	 * The int form takes a FileTO; the monitor form takes a java.io.File instead.
	 */
	int importModel(String sessionId, ImportOptionsTO options, FileTO file);

	void importModel(String sessionId, ImportOptionsTO options, File file, IJobProgressMonitor monitor);

	int exportModel(String sessionId, List<String> startPoints, ExportOptionsTO options);

	int exportVersionPickers(String sessionId, List<String> pickerIds, String tmpModelConfigPrefix, ExportOptionsTO options);

	/**
	 * Its arguments combine exportModel's start points with exportVersionPickers' picker ids and
	 * prefix, so it has the parameters of both int-returning exports.
	 */
	void exportModel(String sessionId, List<String> startPoints, List<String> pickerIds, String prefix, ExportOptionsTO options, IJobProgressMonitor monitor);

	/**
	 * Takes a parent package UUID and returns RTPackageBrowserTO values.
	 */
	List<RTPackageBrowserTO> getDomainsAndPickers(String sessionId, String parentPackageUUID);
}
