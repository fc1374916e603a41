package de.vw.exam.shared.ws1.scripting;

/**
 * Entry point to the EMF package "scripting" of the transfer objects: its factory.
 */
public interface ScriptingMeta {

	/** The factory of the package. */
	ScriptingFactory FACTORY = ScriptingFactory.eINSTANCE;
}
