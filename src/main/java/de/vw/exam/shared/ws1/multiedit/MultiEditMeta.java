package de.vw.exam.shared.ws1.multiedit;

/**
 * Entry point to the EMF package "multiedit" of the transfer objects: its factory.
 */
public interface MultiEditMeta {

	/** The factory of the package. */
	MultiEditFactory FACTORY = MultiEditFactory.eINSTANCE;
}
