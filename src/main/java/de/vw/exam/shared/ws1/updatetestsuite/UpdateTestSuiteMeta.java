package de.vw.exam.shared.ws1.updatetestsuite;

/**
 * Entry point to the EMF package "updatetestsuite" of the transfer objects: its factory.
 */
public interface UpdateTestSuiteMeta {

	/** The factory of the package. */
	UpdateTestSuiteFactory FACTORY = UpdateTestSuiteFactory.eINSTANCE;
}
