package de.vw.exam.shared.ws1.anyeditor;

/**
 * Entry point to the EMF package "anyeditor" of the transfer objects: its factory.
 */
public interface AnyEditorMeta {

	/** The factory of the package. */
	AnyEditorFactory FACTORY = AnyEditorFactory.eINSTANCE;
}
