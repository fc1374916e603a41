package de.vw.exam.shared.ws1.composition;

/**
 * Entry point to the EMF package "composition" of the transfer objects: its factory.
 */
public interface CompositionMeta {

	/** The factory of the package. */
	CompositionFactory FACTORY = CompositionFactory.eINSTANCE;
}
