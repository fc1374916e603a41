package de.vw.exam.shared.ws1.evtmapping;

/**
 * Entry point to the EMF package "evtmapping" of the transfer objects: its factory.
 */
public interface EvtMappingMeta {

	/** The factory of the package. */
	EvtMappingFactory FACTORY = EvtMappingFactory.eINSTANCE;
}
