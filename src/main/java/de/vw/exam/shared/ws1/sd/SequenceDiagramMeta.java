package de.vw.exam.shared.ws1.sd;

/**
 * Entry point to the EMF package "sd" of the transfer objects: its factory.
 */
public interface SequenceDiagramMeta {

	/** The factory of the package. */
	SequenceDiagramFactory FACTORY = SequenceDiagramFactory.eINSTANCE;
}
