package de.vw.exam.shared.ws1.authorization;

/**
 * Entry point to the EMF package "authorization" of the transfer objects: its factory.
 */
public interface AuthorizationMeta {

	/** The factory of the package. */
	AuthorizationFactory FACTORY = AuthorizationFactory.eINSTANCE;
}
