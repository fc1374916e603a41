package de.vw.exam.shared.ws1.properties;

/**
 * Entry point to the EMF package "properties" of the transfer objects: its factory.
 */
public interface PropertiesMeta {

	/** The factory of the package. */
	PropertiesFactory FACTORY = PropertiesFactory.eINSTANCE;
}
