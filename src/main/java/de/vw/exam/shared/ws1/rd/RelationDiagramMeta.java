package de.vw.exam.shared.ws1.rd;

/**
 * Entry point to the EMF package "rd" of the transfer objects: its factory.
 */
public interface RelationDiagramMeta {

	/** The factory of the package. */
	RelationDiagramFactory FACTORY = RelationDiagramFactory.eINSTANCE;
}
