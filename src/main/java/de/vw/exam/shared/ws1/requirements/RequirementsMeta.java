package de.vw.exam.shared.ws1.requirements;

/**
 * Entry point to the EMF package "requirements" of the transfer objects: its factory.
 */
public interface RequirementsMeta {

	/** The factory of the package. */
	RequirementsFactory FACTORY = RequirementsFactory.eINSTANCE;
}
