/*
 * Declares the bus-mapping operations a local client calls, each taking the session id first. They
 * cover stereotype lookup by ElementKind, setting and verifying shortname tags, shortname
 * references and usage reports, and several imports of FileTO content. Each long-running operation
 * comes as a pair: a form that returns an int, and a void form with the same arguments plus an
 * IJobProgressMonitor.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.shared.ws1.base.ShortnameTO;
import de.vw.exam.shared.ws1.basetypes.BusType;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.browser.BrowserElementTO;
import de.vw.exam.shared.ws1.busmapping.BMPreferencesTO;
import de.vw.exam.shared.ws1.busmapping.BMStereotypeTO;
import de.vw.exam.shared.ws1.types.FileTO;

import java.util.List;

/**
 * Local view of {@code modul.bm.BusMappingSessionFacade}: the operations its clients call.
 */
public interface BusMappingLocal {

	List<BMStereotypeTO> getStereotypesApplicableTo(String sessionId, ElementKind elementKind);

	int setShortnameTags(String sessionId, String element);

	void setShortnameTags(String sessionId, String element, IJobProgressMonitor monitor);

	int verifyShortnameTags(String sessionId, String element);

	void verifyShortnameTags(String sessionId, String element, IJobProgressMonitor monitor);

	/**
	 * Links one attribute to a shortname, both given as strings; getDefaultShortname returns a
	 * ShortnameTO for one attribute.
	 */
	void setShortnameReference(String sessionId, String attribute, String shortname);

	List<BrowserElementTO> reportShortnameUsage(String sessionId, String shortname);

	ShortnameTO getDefaultShortname(String sessionId, String attribute);

	/**
	 * Both importBusMapping forms take the same file, vehicle project id, BusType and preferences;
	 * only the monitor form returns nothing.
	 */
	int importBusMapping(String sessionId, FileTO file, String vehicleProjectID, BusType type, BMPreferencesTO preferences);

	void importBusMapping(String sessionId, FileTO file, String vehicleProjectID, BusType type, BMPreferencesTO preferences, IJobProgressMonitor monitor);

	/**
	 * Takes a List<String> of selected busses in place of the single BusType that importBusMapping
	 * takes.
	 */
	int importAutosar(String sessionId, FileTO file, String vehicleProjectID, List<String> selectedBusses, BMPreferencesTO preferences);

	void importAutosar(String sessionId, FileTO file, String vehicleProjectID, List<String> selectedBusses, BMPreferencesTO preferences, IJobProgressMonitor monitor);

	int importSetRoutedMessages(String sessionId, String element, FileTO kMatrix, String classPrefix);

	void importSetRoutedMessages(String sessionId, String element, FileTO kMatrix, String classPrefix, IJobProgressMonitor monitor);

	/**
	 * Besides the FileTO, every argument is a String: parent package UUID, model configuration
	 * group and name, and baseline suffix.
	 */
	int importAutosarServices(String sessionId, FileTO adaptiveAutosarFiles, String parentPackageUUID, String modelConfigGroup, String modelConfigName, String baselineSuffix);

	void importAutosarServices(String sessionId, FileTO adaptiveAutosarFiles, String parentPackageUUID, String modelConfigGroup, String modelConfigName, String baselineSuffix, IJobProgressMonitor monitor);
}
