package de.vw.exam.shared.ws1.testgroup;

/**
 * Entry point to the EMF package "testgroup" of the transfer objects: its factory.
 */
public interface TestGroupMeta {

	/** The factory of the package. */
	TestGroupFactory FACTORY = TestGroupFactory.eINSTANCE;
}
