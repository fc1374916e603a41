package de.vw.exam.shared.ws1.testcampaign;

/**
 * Entry point to the EMF package "testcampaign" of the transfer objects: its factory.
 */
public interface TestCampaignMeta {

	/** The factory of the package. */
	TestCampaignFactory FACTORY = TestCampaignFactory.eINSTANCE;
}
