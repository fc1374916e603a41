package de.vw.exam.shared.ws1.browser;

/**
 * Entry point to the EMF package "browser" of the transfer objects: its factory.
 */
public interface BrowserMeta {

	/** The factory of the package. */
	BrowserFactory FACTORY = BrowserFactory.eINSTANCE;
}
