package de.vw.exam.shared.ws1.model;

/**
 * Entry point to the EMF package "model" of the transfer objects: its factory.
 */
public interface ModelMeta {

	/** The factory of the package. */
	ModelFactory FACTORY = ModelFactory.eINSTANCE;
}
