package de.vw.exam.shared.ws1.classification;

/**
 * Entry point to the EMF package "classification" of the transfer objects: its factory.
 */
public interface ClassificationMeta {

	/** The factory of the package. */
	ClassificationFactory FACTORY = ClassificationFactory.eINSTANCE;
}
