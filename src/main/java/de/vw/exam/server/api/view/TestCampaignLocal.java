/*
 * Declares loading and saving test campaigns and reading the test suite and system configurations
 * they use.
 */
package de.vw.exam.server.api.view;

import de.vw.exam.shared.ws1.anyeditor.LockedObjectTO;
import de.vw.exam.shared.ws1.anyeditor.RefContextTO;
import de.vw.exam.shared.ws1.browser.SystemConfigurationBrowserTO;
import de.vw.exam.shared.ws1.testcampaign.TPContextTO;
import de.vw.exam.shared.ws1.testcampaign.TPTestCampaignCTO;

import java.util.List;

/**
 * Local view of {@code modul.tp.TestCampaignSessionFacade}: the operations its clients call.
 */
public interface TestCampaignLocal {

	List<TPContextTO> load(String sessionId, List<String> campaigns);

	/**
	 * Takes a list of test suite ids but returns a single RefContextTO.
	 */
	RefContextTO getTestSuite(String sessionId, List<String> testSuiteIds);

	List<LockedObjectTO> save(String sessionId, List<TPTestCampaignCTO> campaigns);

	/**
	 * Takes one configuration id and returns SystemConfigurationBrowserTO values.
	 */
	List<SystemConfigurationBrowserTO> getSystemConfigs(String sessionId, String configId);
}
