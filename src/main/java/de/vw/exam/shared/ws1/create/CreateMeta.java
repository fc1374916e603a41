package de.vw.exam.shared.ws1.create;

/**
 * Entry point to the EMF package "create" of the transfer objects: its factory.
 */
public interface CreateMeta {

	/** The factory of the package. */
	CreateFactory FACTORY = CreateFactory.eINSTANCE;
}
