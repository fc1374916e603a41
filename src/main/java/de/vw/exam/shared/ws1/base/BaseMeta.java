package de.vw.exam.shared.ws1.base;

/**
 * Entry point to the EMF package "base" of the transfer objects: its factory.
 */
public interface BaseMeta {

	/** The factory of the package. */
	BaseFactory FACTORY = BaseFactory.eINSTANCE;
}
