package de.vw.exam.shared.ws1.groovy;

/**
 * Entry point to the EMF package "groovy" of the transfer objects: its factory.
 */
public interface GroovyMeta {

	/** The factory of the package. */
	GroovyFactory FACTORY = GroovyFactory.eINSTANCE;
}
