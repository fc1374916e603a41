package de.vw.exam.shared.ws1.busmapping;

/**
 * Entry point to the EMF package "busmapping" of the transfer objects: its factory.
 */
public interface BusmappingMeta {

	/** The factory of the package. */
	BusmappingFactory FACTORY = BusmappingFactory.eINSTANCE;
}
