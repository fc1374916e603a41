package de.vw.exam.shared.ws1.vcontrol;

/**
 * Entry point to the EMF package "vcontrol" of the transfer objects: its factory.
 */
public interface VersionControlMeta {

	/** The factory of the package. */
	VersionControlFactory FACTORY = VersionControlFactory.eINSTANCE;
}
