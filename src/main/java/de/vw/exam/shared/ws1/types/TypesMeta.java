package de.vw.exam.shared.ws1.types;

/**
 * Entry point to the EMF package "types" of the transfer objects: its factory.
 */
public interface TypesMeta {

	/** The factory of the package. */
	TypesFactory FACTORY = TypesFactory.eINSTANCE;
}
