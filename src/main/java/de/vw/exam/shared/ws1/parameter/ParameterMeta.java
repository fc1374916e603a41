package de.vw.exam.shared.ws1.parameter;

/**
 * Entry point to the EMF package "parameter" of the transfer objects: its factory.
 */
public interface ParameterMeta {

	/** The factory of the package. */
	ParameterFactory FACTORY = ParameterFactory.eINSTANCE;

	/** The package with its meta data (classes, features). */
	ParameterPackage PACKAGE = ParameterPackage.eINSTANCE;
}
