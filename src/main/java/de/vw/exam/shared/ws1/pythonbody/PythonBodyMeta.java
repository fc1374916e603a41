package de.vw.exam.shared.ws1.pythonbody;

/**
 * Entry point to the EMF package "pythonbody" of the transfer objects: its factory.
 */
public interface PythonBodyMeta {

	/** The factory of the package. */
	PythonBodyFactory FACTORY = PythonBodyFactory.eINSTANCE;
}
