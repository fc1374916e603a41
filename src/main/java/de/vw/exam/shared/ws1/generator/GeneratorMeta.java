package de.vw.exam.shared.ws1.generator;

/**
 * Entry point to the EMF package "generator" of the transfer objects: its factory.
 */
public interface GeneratorMeta {

	/** The factory of the package. */
	GeneratorFactory FACTORY = GeneratorFactory.eINSTANCE;
}
