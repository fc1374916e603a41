package de.vw.exam.shared.ws1.varmapping;

/**
 * Entry point to the EMF package "varmapping" of the transfer objects: its factory.
 */
public interface VarMappingMeta {

	/** The factory of the package. */
	VarMappingFactory FACTORY = VarMappingFactory.eINSTANCE;
}
