package de.vw.exam.shared.ws1.ad;

/**
 * Entry point to the EMF package "ad" of the transfer objects: its factory.
 */
public interface ActivityDiagramMeta {

	/** The factory of the package. */
	ActivityDiagramFactory FACTORY = ActivityDiagramFactory.eINSTANCE;
}
